// Stand-in for the outside com.syrolix.simpleAPI library: builds the query of a call.
package com.syrolix.simpleAPI.query;

public interface QueryBuilder {
    Query build();
}
