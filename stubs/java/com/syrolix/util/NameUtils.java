// Stand-in for the outside com.syrolix.util library: only the members this project calls.
package com.syrolix.util;

import java.util.regex.Pattern;

public class NameUtils {
    private static final Pattern URI_PATTERN = Pattern.compile("[a-zA-Z][a-zA-Z0-9+.-]*://.*");

    /** True for a full URI (a scheme followed by "://"), false for a prefixed or short name */
    public static boolean isURI(String s) {
        return s != null && URI_PATTERN.matcher(s).matches();
    }

    /** A duration in milliseconds as minutes and seconds, e.g. "2m 3.456s" */
    public static String formatDuration(long ms) {
        long minutes = ms / 60000;
        String seconds = String.format("%d.%03ds", (ms % 60000) / 1000, ms % 1000);
        return minutes > 0 ? minutes + "m " + seconds : seconds;
    }
}
