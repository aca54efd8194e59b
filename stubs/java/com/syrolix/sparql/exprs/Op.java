// Stand-in for the outside com.syrolix.sparql library: only the members this project calls.
package com.syrolix.sparql.exprs;

public class Op {
    public static final Op opGreaterEq = new Op(">=");
    public static final Op opLessEq = new Op("<=");

    private final String symbol;

    private Op(String symbol) {
        this.symbol = symbol;
    }

    @Override
    public String toString() {
        return symbol;
    }
}
