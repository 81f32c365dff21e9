/*
 * Joins a Vavr list with a separator: ["a","b"] with ", " gives "a, b", and an empty list gives
 * "".
 */
package org.obredor.atlaskerb.utils;

import io.vavr.collection.List;

public final class ListParseUtils {
    private ListParseUtils() {
    }

    public static String listToSeparatedString(List<String> values, String separator) {
        return values.mkString(separator);
    }
}
