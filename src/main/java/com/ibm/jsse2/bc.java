package com.ibm.jsse2;

/**
 * A protocol version: its name C and its wire id z, ordered by z.
 */
final class bc implements Comparable<bc> {
    static final bc c = new bc(-1, "NONE");
    static final bc d = new bc(2, "SSLv2Hello");
    static final bc e = new bc(768, "SSLv3");
    static final bc f = new bc(769, "TLSv1");
    static final bc g = new bc(770, "TLSv1.1");
    static final bc h = new bc(771, "TLSv1.2");
    /** The protocol of the Default SSL context. */
    static final bc y = new bc(-1, "Default");

    private static final bc[] named = { d, e, f, g, h };

    final int z;
    final String C;

    private bc(int z, String C) {
        this.z = z;
        this.C = C;
    }

    static bc a(String name) {
        for (bc version : named) {
            if (version.C.equalsIgnoreCase(name)) {
                return version;
            }
        }
        throw new IllegalArgumentException("Unsupported protocol: " + name);
    }

    @Override
    public int compareTo(bc other) {
        return Integer.compare(z, other.z);
    }

    @Override
    public String toString() {
        return C;
    }
}
