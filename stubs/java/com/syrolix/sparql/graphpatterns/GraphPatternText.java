// Stand-in for the outside com.syrolix.sparql library: a graph pattern given as SPARQL text.
package com.syrolix.sparql.graphpatterns;

public class GraphPatternText {
    private final String text;

    public GraphPatternText(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
