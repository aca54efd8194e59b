package com.syrolix.wims.webapi;

import com.syrolix.appbase.webapi.WebApiException;
import com.syrolix.rdfutil.TypeUtil;
import com.syrolix.simpleAPI.query.impl.SparqlQueryBuilder;
import com.syrolix.simpleAPI.requests.Call;
import com.syrolix.simpleAPI.requests.Request;
import com.syrolix.sparql.exprs.Infix;
import com.syrolix.sparql.exprs.Op;
import com.syrolix.sparql.graphpatterns.Basic;
import com.syrolix.sparql.graphpatterns.GraphPatternText;
import com.syrolix.sparql.terms.Filter;
import com.syrolix.sparql.terms.Literal;
import com.syrolix.sparql.terms.TripleOrFilter;
import com.syrolix.sparql.terms.URI;
import com.syrolix.sparql.terms.Var;
import com.syrolix.util.NameUtils;

import java.util.List;
import java.util.regex.Pattern;

import javax.ws.rs.core.Response;

import org.apache.jena.rdf.model.RDFNode;
import org.apache.jena.sparql.util.FmtUtils;
import org.apache.jena.vocabulary.XSD;

/**
 * Collected static operations that are useful for request processing.
 */
public class EndpointUtil {

    public static final String START_DATE = "startDate";
    public static final String END_DATE = "endDate";
    public static final String YEAR = "year";
    public static final String DETERMINAND_GROUP = "determinandGroup";

    /** Characters that may not appear in an IRI or prefixed name written into a query */
    private static final Pattern UNSAFE_IRI_CHARS = Pattern.compile("[\\s<>\"{}|^`\\\\]");

    /**
     * Reject identifiers that could break out of the query text they are inlined into
     */
    static void checkSafeIRI(String iri) {
        if (iri != null && UNSAFE_IRI_CHARS.matcher(iri).find()) {
            throw new WebApiException(Response.Status.BAD_REQUEST, "Illegal characters in identifier");
        }
    }

    /**
     * Filter by determinand group if requested
     */
    public static void filterOnDeterminandGroups(Call call) {
        Request request = call.getRequest();
        if (request.hasAvailableParameter(DETERMINAND_GROUP)) {
            SparqlQueryBuilder builder = (SparqlQueryBuilder) call.getQueryBuilder();
            String dg = request.getFirst(DETERMINAND_GROUP);
            // A short name is expanded under the determinand-groups base before being inlined.
            if (! NameUtils.isURI(dg)) {
                dg = "http://environment.data.gov.uk/water-quality/def/determinand-groups/" + dg;
            }
            // Checked after expansion, because the full string is written between < and > in the
            // query text.
            checkSafeIRI(dg);
            request.consume(DETERMINAND_GROUP);
            // The inverse path means the group has the determinand as a skos:member. This relies
            // on the query binding ?determinand and declaring the skos prefix.
            builder = builder.filter( new GraphPatternText(" ?determinand ^skos:member <" + dg + "> . ") );
            call.setQueryBuilder(builder);
        }
    }

    /**
     * Add a filter the given binding to apply date/datetime filtering parameters.
     * Named date and time parameters will be consumed.
     */
    public static void processDateFilters(Call call, String var) {
        Request request = call.getRequest();
        if ( request.hasAvailableParameter(START_DATE) ) {
            // The parameter is consumed even when it is "*"; "*" only means no bound is added.
            request.consume(START_DATE);
            if (! request.getFirst(START_DATE).equals("*")) {
                addDateFilter(call, var, Op.opGreaterEq, request.getFirst(START_DATE));
            }
        }
        if ( request.hasAvailableParameter(END_DATE)   ) {
            request.consume(END_DATE);
            if (! request.getFirst(END_DATE).equals("*")) {
                addDateFilter(call, var, Op.opLessEq, request.getFirst(END_DATE));
            }
        }
        if ( request.hasAvailableParameter(YEAR)  ) {
            request.consume(YEAR);
            if (! request.getFirst(YEAR).equals("*")) {
                // Parsing as a long normalises the year. For example year=2015 gives an inclusive
                // range from 2015-01-01T00:00:00 to 2015-12-31T23:59:59.
                String year = Long.toString( request.getAsLong(YEAR) );
                addDateFilter(call, var, Op.opGreaterEq, year + "-01-01T00:00:00");
                addDateFilter(call, var, Op.opLessEq, year + "-12-31T23:59:59");
            }
        }
    }

    /**
     * Add a filter the given binding to apply date/datetime filtering.
     */
    private static void addDateFilter(Call call, String var, Op op, String date) {
        SparqlQueryBuilder builder = (SparqlQueryBuilder) call.getQueryBuilder();

        Literal dateTime = null;
        // A bare date is treated as midnight at the start of that day. So an endDate given without
        // a time excludes the rest of that day.
        if ( TypeUtil.DATE_PATTERN.matcher(date).matches()) {
            dateTime = new Literal(date + "T00:00:00", new URI( XSD.dateTime.getURI() ));
        } else if ( TypeUtil.DATETIME_PATTERN.matcher(date).matches()) {
            dateTime = new Literal(date, new URI( XSD.dateTime.getURI() ));
        } else {
            throw new WebApiException(Response.Status.BAD_REQUEST, "Date filter expects date format: yyyy-mm-dd");
        }

        builder = builder.filter( new Basic( new TripleOrFilter[]{ new Filter(new Infix(new Var(var), op, dateTime)) } ) );
        call.setQueryBuilder(builder);
    }

    /**
     * Modifies the call query ?id to have the path binding if the parameter is present.
     * @param call the call
     * @param parameter the API parameter that is a URI or name that determines the binding
     * @param path the path statement that maps to the API parameter
     * @param varname the variable name to use if the parameter value is a list. ?id is prebound
     * in the query pattern so that must be the variable to avoid in this case.
     * If list form is not used the the parameter value will be inlined.
     * @param valueBase an optional string to prepend to the value before conversion to a qname
     */
    public static void injectEarlyPathBinding(Call call, String parameter, String path, String varname, String valueBase) {
        Request request = call.getRequest();
        List<String> values = request.get(parameter);

        // No values, or a single "*", leaves the parameter unconsumed and adds no binding.
        if (values != null && !values.isEmpty() && (values.size() != 1 || !values.get(0).equals("*"))) {
            request.consume(parameter);

            if (values.size() == 1) {
                // A single value is inlined, giving for example "?id <path> <value> .".
                inject(call, String.format("?id %s %s .", path, getFilterValue(call, parameter, values.get(0), valueBase)));
            } else {
                // Several values become "VALUES ?varname {v1 v2 } ?id path ?varname .". varname
                // must not be id, because ?id is already bound.
                StringBuffer inject = new StringBuffer();
                inject.append(" VALUES ?" + varname + " {");
                for (String value : values) {
                    inject.append( getFilterValue(call, parameter, value, valueBase) );
                    inject.append(" ");
                }
                inject.append("} ");
                inject.append( String.format("?id %s ?%s .", path, varname));
                inject(call, inject.toString());
            }
        }
    }

    /**
     * Modifies the call query ?id to have the path binding if the parameter is present.
     * @param call the call
     * @param parameter the API parameter that is a URI or name that determines the binding
     * @param path the path statement that maps to the API parameter
     * @param varname a variable name, only used if the parameter value is a list
     * If list form is not used the the parameter value will be inlined.
     */
    public static void injectEarlyPathBinding(Call call, String parameter, String path, String varname) {
        injectEarlyPathBinding(call, parameter, path, varname, null);
    }

    /**
     * Returns the filter form of the given named parameter's value.
     * @param valueBase an optional string to prepend to the value before conversion to a qname
     */
    public static String getFilterValue(Call call, String parameter, String value, String valueBase) {
        // Without valueBase, the value is parsed using the call's declared parameter type and
        // written as a SPARQL term. A value that fails to parse gives 400.
        if (valueBase == null) {
            RDFNode valueN = call.prepareParameterValue(parameter, value);
            if (valueN == null) {
                throw new WebApiException(Response.Status.BAD_REQUEST, "Could not parse value for " + parameter + ": " + value);
            }
            return FmtUtils.stringForRDFNode(valueN);
        } else {
            // With valueBase, the raw value is checked first. A full URI is wrapped in angle
            // brackets. Otherwise valueBase is prepended, and the result is wrapped only if it
            // then forms a URI, so it is left as written when it is a prefixed name.
            checkSafeIRI(value);
            if (NameUtils.isURI(value)) {
                return "<" + value + ">";
            } else {
                String expanded = valueBase + value;
                if (NameUtils.isURI( expanded )) {
                    return "<" + expanded + ">";
                } else {
                    return expanded;
                }
            }
        }
    }

    /**
     * Add the given query fragment to the call
     */
    public static void inject(Call call, String inject) {
        SparqlQueryBuilder builder = (SparqlQueryBuilder) call.getQueryBuilder();
        call.setQueryBuilder(builder.inject(inject));
    }
}
