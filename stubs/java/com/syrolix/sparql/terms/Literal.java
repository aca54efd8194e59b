// Stand-in for the outside com.syrolix.sparql library: only the members this project calls.
package com.syrolix.sparql.terms;

public class Literal {
    private final String lex;
    private final URI type;

    public Literal(String lex, URI type) {
        this.lex = lex;
        this.type = type;
    }

    @Override
    public String toString() {
        return "\"" + lex.replace("\\", "\\\\").replace("\"", "\\\"") + "\"^^" + type;
    }
}
