/*
 * Wraps android.util.Base64 so a caller picks line wrapping with a boolean instead of the
 * platform's flags.
 */
package com.zallelix.xcahost.util;

/**
 * Base64 for the host's modules, on the platform's android.util.Base64.
 */
public final class Base64 {

    private Base64() {
    }

    /** With lineSep, the text is broken into lines of 76 characters. */
    public static String encodeToString(byte[] bytes, boolean lineSep) {
        // Without lineSep, NO_WRAP gives a single line with no line terminator; DEFAULT also ends
        // the text with a newline.
        return android.util.Base64.encodeToString(bytes,
                lineSep ? android.util.Base64.DEFAULT : android.util.Base64.NO_WRAP);
    }

    public static byte[] decode(String str) {
        return android.util.Base64.decode(str, android.util.Base64.DEFAULT);
    }
}
