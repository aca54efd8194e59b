// Stand-in for the outside com.syrolix.sparql library: only the members this project calls.
package com.syrolix.sparql.terms;

public class URI {
    private final String uri;

    public URI(String uri) {
        this.uri = uri;
    }

    @Override
    public String toString() {
        return "<" + uri + ">";
    }
}
