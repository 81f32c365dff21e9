/*
 * Holds shared string constants, such as the comma-and-space separator, in a nested holder class.
 */
package org.obredor.atlaskerb.utils;

public final class KssoStringUtils {
    private KssoStringUtils() {
    }

    public static final class StringLiteral {
        public static final String COMMA_AND_SPACE = ", ";

        private StringLiteral() {
        }
    }
}
