// Stand-in for the outside com.syrolix.simpleAPI library: the rows a query answered, each named by "@id"
// and the view's property names.
package com.syrolix.simpleAPI.results;

import java.util.List;
import java.util.Map;

import org.apache.jena.rdf.model.RDFNode;

public class ResultOrStream {
    private final boolean item;
    private final List<String> names;
    private final List<Map<String, RDFNode>> rows;

    public ResultOrStream(boolean item, List<String> names, List<Map<String, RDFNode>> rows) {
        this.item = item;
        this.names = names;
        this.rows = rows;
    }

    /** True for a single item, false for a list */
    public boolean isItem() {
        return item;
    }

    public List<String> getNames() {
        return names;
    }

    public List<Map<String, RDFNode>> getRows() {
        return rows;
    }
}
