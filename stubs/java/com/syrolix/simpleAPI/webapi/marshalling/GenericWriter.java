// Stand-in for the outside com.syrolix.simpleAPI library: writes results as JSON (a list as
// {"items":[...]}, an item as its object) or as CSV (a header, then a row each); as a provider it
// answers ResultOrStream in the type that the Accept header asks for.
package com.syrolix.simpleAPI.webapi.marshalling;

import com.syrolix.simpleAPI.results.ResultOrStream;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import org.apache.jena.atlas.json.JSON;
import org.apache.jena.atlas.json.JsonArray;
import org.apache.jena.atlas.json.JsonBoolean;
import org.apache.jena.atlas.json.JsonNumber;
import org.apache.jena.atlas.json.JsonObject;
import org.apache.jena.atlas.json.JsonString;
import org.apache.jena.atlas.json.JsonValue;
import org.apache.jena.rdf.model.Literal;
import org.apache.jena.rdf.model.RDFNode;

@Provider
@Produces({"application/json", "text/csv"})
public class GenericWriter implements MessageBodyWriter<ResultOrStream> {

    @Override
    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return ResultOrStream.class.isAssignableFrom(type);
    }

    @Override
    public void writeTo(ResultOrStream results, Class<?> type, Type genericType, Annotation[] annotations,
                        MediaType mediaType, MultivaluedMap<String, Object> headers, OutputStream out) throws IOException {
        write(results, out, mediaType.getType() + "/" + mediaType.getSubtype());
    }

    public static void write(ResultOrStream results, OutputStream out, String mediaType) throws IOException {
        if (mediaType.equals("text/csv")) {
            Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
            writer.write(csvRow(results.getNames()));
            for (Map<String, RDFNode> row : results.getRows()) {
                List<String> cells = new ArrayList<>();
                for (String name : results.getNames()) {
                    RDFNode node = row.get(name);
                    cells.add(node == null ? "" : node.isURIResource() ? node.asResource().getURI() : node.asLiteral().getLexicalForm());
                }
                writer.write(csvRow(cells));
            }
            writer.flush();
            return;
        }
        JsonArray items = new JsonArray();
        for (Map<String, RDFNode> row : results.getRows()) {
            JsonObject item = new JsonObject();
            row.forEach((name, node) -> item.put(name, json(node)));
            items.add(item);
        }
        if (results.isItem()) {
            JSON.write(out, items.get(0));
        } else {
            JsonObject list = new JsonObject();
            list.put("items", items);
            JSON.write(out, list);
        }
    }

    /** URIs as strings, numbers and booleans as such, other literals as their text */
    private static JsonValue json(RDFNode node) {
        if (!node.isLiteral()) return new JsonString(node.isURIResource() ? node.asResource().getURI() : node.toString());
        Literal literal = node.asLiteral();
        Object value = literal.getValue();
        if (value instanceof Boolean) return new JsonBoolean((Boolean) value);
        if (value instanceof Number) return JsonNumber.value(new BigDecimal(value.toString()));
        return new JsonString(literal.getLexicalForm());
    }

    private static String csvRow(List<String> cells) {
        List<String> quoted = new ArrayList<>();
        for (String cell : cells) {
            quoted.add(cell.matches("(?s).*[\",\r\n].*") ? "\"" + cell.replace("\"", "\"\"") + "\"" : cell);
        }
        return String.join(",", quoted) + "\r\n";
    }
}
