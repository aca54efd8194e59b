// Stand-in for the outside com.syrolix.simpleAPI library: builds the SPARQL text of a call's query from
// its spec. Injected text goes first in the WHERE block, filters after the spec's pattern.
package com.syrolix.simpleAPI.query.impl;

import com.syrolix.simpleAPI.query.ItemQuery;
import com.syrolix.simpleAPI.query.ListQuery;
import com.syrolix.simpleAPI.query.ListQueryBuilder;
import com.syrolix.simpleAPI.query.Query;
import com.syrolix.simpleAPI.requests.Call;

import java.util.LinkedHashMap;
import java.util.Map;

public class SparqlQueryBuilder implements ListQueryBuilder {
    private final Call call;
    private final StringBuilder injects = new StringBuilder();
    private final StringBuilder filters = new StringBuilder();
    private final StringBuilder orderBy = new StringBuilder();
    private String view = "default";
    private Long limit, offset;

    public SparqlQueryBuilder(Call call) {
        this.call = call;
    }

    public SparqlQueryBuilder inject(String text) {
        injects.append(' ').append(text).append(' ');
        return this;
    }

    /** Adds a filter or graph pattern, given as text or as an object that renders as its SPARQL text */
    public SparqlQueryBuilder filter(Object pattern) {
        filters.append(' ').append(pattern).append(' ');
        return this;
    }

    @Override
    public SparqlQueryBuilder sort(String name, boolean ascending) {
        String var = "?" + call.getSpec().var(name);
        orderBy.append(ascending ? " " + var : " DESC(" + var + ")");
        return this;
    }

    public SparqlQueryBuilder limit(long limit) {
        this.limit = limit;
        return this;
    }

    public SparqlQueryBuilder offset(long offset) {
        this.offset = offset;
        return this;
    }

    public SparqlQueryBuilder view(String view) {
        call.getSpec().view(view);
        this.view = view;
        return this;
    }

    private String where(String first) {
        return "WHERE {" + first + injects + call.getSpec().pattern + filters + "}";
    }

    /** The query body projecting ?id as the given variable, for use as a subquery */
    public String buildQueryBodyProjecting(String var, boolean distinct) {
        return "SELECT " + (distinct ? "DISTINCT " : "") + "(?id AS ?" + var + ") " + where("");
    }

    @Override
    public Query build() {
        StringBuilder sparql = new StringBuilder();
        call.getAPI().getPrefixes().getNsPrefixMap()
                .forEach((prefix, ns) -> sparql.append("PREFIX ").append(prefix).append(": <").append(ns).append(">\n"));
        Map<String, String> columns = new LinkedHashMap<>();
        columns.put("@id", "id");
        for (String name : call.getSpec().view(view)) {
            columns.put(name, call.getSpec().var(name));
        }
        sparql.append("SELECT");
        columns.values().forEach(var -> sparql.append(" ?").append(var));
        if (call.getSpec().item) {
            String id = call.getAPI().getBase() + call.getRequest().getPath();
            return new ItemQuery(sparql.append(' ').append(where(" VALUES ?id { <" + id + "> } ")).append(" LIMIT 1").toString(), columns);
        }
        sparql.append(' ').append(where(""));
        if (orderBy.length() > 0) sparql.append(" ORDER BY").append(orderBy);
        if (limit != null) sparql.append(" LIMIT ").append(limit);
        if (offset != null) sparql.append(" OFFSET ").append(offset);
        return new ListQuery(sparql.toString(), columns);
    }
}
