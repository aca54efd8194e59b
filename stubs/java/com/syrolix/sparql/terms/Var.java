// Stand-in for the outside com.syrolix.sparql library: only the members this project calls.
package com.syrolix.sparql.terms;

public class Var {
    private final String name;

    public Var(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "?" + name;
    }
}
