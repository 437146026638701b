package com.ibm.jsse2;

import java.util.Locale;

/**
 * The crypto policy, read from system properties when the class loads:
 * security.fips (true or false), security.sp800131 (strict or transition)
 * and security.suiteb (128 or 192).
 */
final class CryptoPolicy {
    private static final boolean fips = Boolean.getBoolean("security.fips");
    private static final int sp800131 = mode("security.sp800131", "strict", "transition");
    private static final int suiteB = mode("security.suiteb", "128", "192");

    private CryptoPolicy() {
    }

    private static int mode(String property, String first, String second) {
        String value = System.getProperty(property, "").trim().toLowerCase(Locale.ENGLISH);
        return value.equals(first) ? 1 : value.equals(second) ? 2 : 0;
    }

    /** FIPS mode is on. */
    static boolean isFipsMode() {
        return fips;
    }

    /** SP 800-131 mode: 0 off, 1 strict, 2 transition. */
    static int getSp800131Mode() {
        return sp800131;
    }

    /** Suite B mode: 0 off, 1 for 128-bit, 2 for 192-bit. */
    static int getSuiteBMode() {
        return suiteB;
    }
}
