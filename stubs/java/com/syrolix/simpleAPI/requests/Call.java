// Stand-in for the outside com.syrolix.simpleAPI library: one request against one endpoint spec.
package com.syrolix.simpleAPI.requests;

import com.syrolix.appbase.webapi.WebApiException;
import com.syrolix.simpleAPI.core.API;
import com.syrolix.simpleAPI.query.ItemQuery;
import com.syrolix.simpleAPI.query.ListQuery;
import com.syrolix.simpleAPI.query.Query;
import com.syrolix.simpleAPI.query.QueryBuilder;
import com.syrolix.simpleAPI.query.impl.SparqlQueryBuilder;
import com.syrolix.simpleAPI.results.ResultOrStream;
import com.syrolix.util.NameUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.ws.rs.core.Response;

import org.apache.jena.datatypes.RDFDatatype;
import org.apache.jena.datatypes.TypeMapper;
import org.apache.jena.rdf.model.RDFNode;
import org.apache.jena.rdf.model.ResourceFactory;
import org.apache.jena.sparql.util.FmtUtils;
import org.apache.jena.vocabulary.XSD;

public class Call {
    private final API api;
    private final API.Spec spec;
    private final Request request;
    private QueryBuilder queryBuilder;

    public Call(API api, String specName, Request request) {
        this.api = api;
        this.spec = api.getSpec(specName);
        this.request = request;
    }

    public API getAPI() {
        return api;
    }

    public API.Spec getSpec() {
        return spec;
    }

    public Request getRequest() {
        return request;
    }

    public QueryBuilder getQueryBuilder() {
        if (queryBuilder == null) queryBuilder = new SparqlQueryBuilder(this);
        return queryBuilder;
    }

    public void setQueryBuilder(QueryBuilder queryBuilder) {
        this.queryBuilder = queryBuilder;
    }

    public void updateQueryBuilder(Function<QueryBuilder, QueryBuilder> update) {
        setQueryBuilder(update.apply(getQueryBuilder()));
    }

    /**
     * The RDF term for a property's value: a URI as given, else the property's base + value expanded by
     * the prefixes, or a literal of the property's type; null when it can't be parsed.
     */
    public RDFNode prepareParameterValue(String param, String value) {
        Map<String, String> property = spec.property(param);
        if (property == null) return null;
        if (property.containsKey("base")) {
            String uri = NameUtils.isURI(value) ? value : api.getPrefixes().expandPrefix(property.get("base") + value);
            return NameUtils.isURI(uri) ? ResourceFactory.createResource(uri) : null;
        }
        RDFDatatype type = TypeMapper.getInstance().getSafeTypeByName(XSD.NS + property.getOrDefault("type", "string"));
        return type.isValid(value) ? ResourceFactory.createTypedLiteral(value, type) : null;
    }

    /** Each parameter still available becomes part of the query and is consumed */
    public QueryBuilder finalizeQueryBuilder() {
        SparqlQueryBuilder builder = (SparqlQueryBuilder) getQueryBuilder();
        for (String name : request.getParameters()) {
            if (request.hasAvailableParameter(name) && spec.property(name) != null) {
                List<String> terms = new ArrayList<>();
                for (String value : request.get(name)) {
                    RDFNode term = prepareParameterValue(name, value);
                    if (term == null) {
                        throw new WebApiException(Response.Status.BAD_REQUEST, "Could not parse value for " + name + ": " + value);
                    }
                    terms.add(FmtUtils.stringForRDFNode(term));
                }
                builder.filter(" FILTER(?" + spec.var(name) + " IN (" + String.join(", ", terms) + ")) ");
                request.consume(name);
            }
        }
        if (request.hasAvailableParameter("_sort")) {
            for (String value : request.get("_sort")) {
                for (String name : value.split(",")) {
                    builder.sort(name.replaceFirst("^-", ""), !name.startsWith("-"));
                }
            }
            request.consume("_sort");
        }
        builder.limit(request.hasAvailableParameter("_limit") ? request.getAsLong("_limit") : api.getDefaultLimit());
        request.consume("_limit");
        if (request.hasAvailableParameter("_offset")) {
            builder.offset(request.getAsLong("_offset"));
            request.consume("_offset");
        }
        if (request.hasAvailableParameter("_view")) {
            builder.view(request.getFirst("_view"));
            request.consume("_view");
        }
        return builder;
    }

    /** 400 naming any parameter still available */
    public void checkRequestRecognized() {
        List<String> unknown = new ArrayList<>();
        for (String name : request.getParameters()) {
            if (request.hasAvailableParameter(name)) unknown.add(name);
        }
        if (!unknown.isEmpty()) {
            throw new WebApiException(Response.Status.BAD_REQUEST, "Parameters not recognized: " + unknown);
        }
    }

    public ResultOrStream getResults() {
        Query query = finalizeQueryBuilder().build();
        checkRequestRecognized();
        return query instanceof ListQuery
                ? api.getSource().query((ListQuery) query, this)
                : api.getSource().query((ItemQuery) query, this);
    }
}
