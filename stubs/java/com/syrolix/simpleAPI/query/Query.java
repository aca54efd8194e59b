// Stand-in for the outside com.syrolix.simpleAPI library: a built SPARQL query and the columns it answers.
package com.syrolix.simpleAPI.query;

import java.util.Map;

public abstract class Query {
    private final String sparql;
    private final Map<String, String> columns;

    /** @param columns each result name ("@id" and the view's property names) with its variable */
    protected Query(String sparql, Map<String, String> columns) {
        this.sparql = sparql;
        this.columns = columns;
    }

    public String getSparql() {
        return sparql;
    }

    public Map<String, String> getColumns() {
        return columns;
    }
}
