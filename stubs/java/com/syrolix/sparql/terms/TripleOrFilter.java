// Stand-in for the outside com.syrolix.sparql library: an element of a basic graph pattern.
package com.syrolix.sparql.terms;

/** A triple or a filter; toString() gives its SPARQL text */
public interface TripleOrFilter {
}
