// Stand-in for the outside com.syrolix.simpleAPI library: a query that answers a list.
package com.syrolix.simpleAPI.query;

import java.util.Map;

public class ListQuery extends Query {
    public ListQuery(String sparql, Map<String, String> columns) {
        super(sparql, columns);
    }
}
