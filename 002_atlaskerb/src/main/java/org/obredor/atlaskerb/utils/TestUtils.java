package org.obredor.atlaskerb.utils;

import javax.servlet.http.HttpServletRequest;

public final class TestUtils {
    private TestUtils() {
    }

    /**
     * A test login, asked for with the "test" parameter: it shows the profile and logs nobody in.
     */
    public static boolean isTest(HttpServletRequest req) {
        return req.getParameter("test") != null;
    }
}
