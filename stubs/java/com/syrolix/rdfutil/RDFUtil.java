// Stand-in for the outside com.syrolix.rdfutil library: only the members this project calls.
package com.syrolix.rdfutil;

public class RDFUtil {
    /** The part of a URI after its last '/' or '#' */
    public static String getLocalname(String uri) {
        return uri.substring(Math.max(uri.lastIndexOf('/'), uri.lastIndexOf('#')) + 1);
    }
}
