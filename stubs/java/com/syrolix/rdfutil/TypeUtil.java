// Stand-in for the outside com.syrolix.rdfutil library: only the members this project calls.
package com.syrolix.rdfutil;

import java.util.regex.Pattern;

public class TypeUtil {
    private static final String DATE = "-?\\d{4,}-(0[1-9]|1[0-2])-(0[1-9]|[12]\\d|3[01])";

    /** An xsd:date lexical form (month and day in range), without a timezone */
    public static final Pattern DATE_PATTERN = Pattern.compile(DATE);

    /** An xsd:dateTime lexical form, with optional fractional seconds and timezone */
    public static final Pattern DATETIME_PATTERN =
            Pattern.compile(DATE + "T([01]\\d|2[0-3]):[0-5]\\d:[0-5]\\d(\\.\\d+)?(Z|[+-]\\d{2}:\\d{2})?");
}
