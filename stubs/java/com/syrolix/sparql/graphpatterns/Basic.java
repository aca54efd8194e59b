// Stand-in for the outside com.syrolix.sparql library: only the members this project calls.
package com.syrolix.sparql.graphpatterns;

import com.syrolix.sparql.terms.TripleOrFilter;

public class Basic {
    private final TripleOrFilter[] elements;

    public Basic(TripleOrFilter[] elements) {
        this.elements = elements;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (TripleOrFilter element : elements) {
            sb.append(' ').append(element).append(" .");
        }
        return sb.append(' ').toString();
    }
}
