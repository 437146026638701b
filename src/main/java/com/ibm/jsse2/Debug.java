package com.ibm.jsse2;

import java.util.Locale;

/**
 * Debug output, on for the names and options that the javax.net.debug
 * system property holds, and for all of them when it holds "all".
 */
final class Debug {
    private static final String args = System.getProperty("javax.net.debug");

    private Debug() {
    }

    static Debug getInstance(String name) {
        return isOn(name) ? new Debug() : null;
    }

    static boolean isOn(String option) {
        if (args == null) {
            return false;
        }
        String value = args.toLowerCase(Locale.ENGLISH);
        return value.contains("all") || value.contains(option.toLowerCase(Locale.ENGLISH));
    }

    void println(String message) {
        System.out.println(message);
    }
}
