// Stand-in for the outside com.syrolix.sparql library: only the members this project calls.
package com.syrolix.sparql.terms;

public class Filter implements TripleOrFilter {
    private final Object expr;

    public Filter(Object expr) {
        this.expr = expr;
    }

    @Override
    public String toString() {
        return "FILTER(" + expr + ")";
    }
}
