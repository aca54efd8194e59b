// Stand-in for the outside com.syrolix.sparql library: only the members this project calls.
package com.syrolix.sparql.exprs;

public class Infix {
    private final Object left, right;
    private final Op op;

    public Infix(Object left, Op op, Object right) {
        this.left = left;
        this.op = op;
        this.right = right;
    }

    @Override
    public String toString() {
        return "(" + left + " " + op + " " + right + ")";
    }
}
