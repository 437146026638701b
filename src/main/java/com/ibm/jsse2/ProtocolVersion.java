/*
 * A fixed set of protocol versions, each pairing a name with its wire id, ordered by that id.
 * fromName searches only the five named versions and ignores case, so NONE and DEFAULT cannot be
 * obtained by name.
 */
package com.ibm.jsse2;

/**
 * A protocol version: its name and its wire id, ordered by id.
 */
final class ProtocolVersion implements Comparable<ProtocolVersion> {
    /**
     * NONE and DEFAULT both use id -1, so compareTo treats them as equal and as lower than every
     * named version.
     */
    static final ProtocolVersion NONE = new ProtocolVersion(-1, "NONE");
    static final ProtocolVersion SSL20Hello = new ProtocolVersion(2, "SSLv2Hello");
    /**
     * The wire id holds the major and minor version as two bytes: 768 is 0x0300, that is 3.0, and
     * TLS 1.2's 771 is 0x0303.
     */
    static final ProtocolVersion SSL30 = new ProtocolVersion(768, "SSLv3");
    static final ProtocolVersion TLS10 = new ProtocolVersion(769, "TLSv1");
    static final ProtocolVersion TLS11 = new ProtocolVersion(770, "TLSv1.1");
    static final ProtocolVersion TLS12 = new ProtocolVersion(771, "TLSv1.2");
    /** The protocol of the Default SSL context. */
    static final ProtocolVersion DEFAULT = new ProtocolVersion(-1, "Default");

    /**
     * SSLv2Hello's id of 2 sorts it below SSLv3.
     */
    private static final ProtocolVersion[] named = { SSL20Hello, SSL30, TLS10, TLS11, TLS12 };

    final int id;
    final String name;

    private ProtocolVersion(int id, String name) {
        this.id = id;
        this.name = name;
    }

    static ProtocolVersion fromName(String name) {
        for (ProtocolVersion version : named) {
            if (version.name.equalsIgnoreCase(name)) {
                return version;
            }
        }
        // An unknown name throws here, and so does null, because equalsIgnoreCase(null) is false
        // for every version.
        throw new IllegalArgumentException("Unsupported protocol: " + name);
    }

    @Override
    public int compareTo(ProtocolVersion other) {
        return Integer.compare(id, other.id);
    }

    @Override
    public String toString() {
        return name;
    }
}
