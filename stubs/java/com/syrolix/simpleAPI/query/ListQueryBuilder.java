// Stand-in for the outside com.syrolix.simpleAPI library: builds a list query.
package com.syrolix.simpleAPI.query;

public interface ListQueryBuilder extends QueryBuilder {
    ListQueryBuilder sort(String name, boolean ascending);
}
