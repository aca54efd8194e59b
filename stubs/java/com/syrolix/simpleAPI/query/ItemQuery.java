// Stand-in for the outside com.syrolix.simpleAPI library: a query that answers one item.
package com.syrolix.simpleAPI.query;

import java.util.Map;

public class ItemQuery extends Query {
    public ItemQuery(String sparql, Map<String, String> columns) {
        super(sparql, columns);
    }
}
