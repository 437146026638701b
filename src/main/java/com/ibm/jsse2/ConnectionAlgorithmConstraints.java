/*
 * Joins up to three checks into one AlgorithmConstraints for a connection. The first is the
 * constraints set on the socket's or engine's SSLParameters. The second is the peer's list of
 * signature algorithms, applied only to signature checks. The third is a set of plain algorithm
 * names parsed once from the jdk.certpath.disabledAlgorithms security property. The public
 * constructors reduce a socket or engine to its SSLParameters and hand over to the private one,
 * and each permits method returns false at the first check that refuses. equals and hashCode
 * compare the three inputs, so instances built from equal inputs are interchangeable as map keys.
 */
package com.ibm.jsse2;

import java.security.AlgorithmConstraints;
import java.security.AlgorithmParameters;
import java.security.CryptoPrimitive;
import java.security.Key;
import java.security.Security;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

/**
 * The algorithm constraints of a connection: those of its SSLParameters,
 * the signature algorithms that the peer supports, and, when asked, the
 * platform's disabled certificate algorithms.
 */
final class ConnectionAlgorithmConstraints implements AlgorithmConstraints {
    /**
     * This is parsed once, when the class loads, so later changes to the security property have no
     * effect on it.
     */
    private static final Set<String> disabledCertAlgorithms =
            plainNames(Security.getProperty("jdk.certpath.disabledAlgorithms"));

    private final AlgorithmConstraints userConstraints;
    /**
     * Null means that no peer list was given, and then signature algorithms are not matched
     * against a peer.
     */
    private final String[] peerSignatureAlgorithms;
    private final boolean withDefaultCertPathConstraints;

    ConnectionAlgorithmConstraints(SSLSocket socket, String[] peerSupportedSignatureAlgorithms,
            boolean withDefaultCertPathConstraints) {
        // A null socket yields null parameters, which leaves userConstraints null and skips that
        // check.
        this(socket == null ? null : socket.getSSLParameters(), peerSupportedSignatureAlgorithms,
                withDefaultCertPathConstraints);
    }

    ConnectionAlgorithmConstraints(SSLSocket socket, boolean withDefaultCertPathConstraints) {
        this(socket, null, withDefaultCertPathConstraints);
    }

    ConnectionAlgorithmConstraints(SSLEngine engine, String[] peerSupportedSignatureAlgorithms,
            boolean withDefaultCertPathConstraints) {
        this(engine == null ? null : engine.getSSLParameters(), peerSupportedSignatureAlgorithms,
                withDefaultCertPathConstraints);
    }

    ConnectionAlgorithmConstraints(SSLEngine engine, boolean withDefaultCertPathConstraints) {
        this(engine, null, withDefaultCertPathConstraints);
    }

    private ConnectionAlgorithmConstraints(SSLParameters parameters, String[] peerSignatureAlgorithms,
            boolean withDefaultCertPathConstraints) {
        // The constraints object is kept from the parameters as they stand now, so changes made to
        // the socket's parameters afterwards are not seen.
        this.userConstraints = parameters == null ? null : parameters.getAlgorithmConstraints();
        this.peerSignatureAlgorithms = peerSignatureAlgorithms;
        this.withDefaultCertPathConstraints = withDefaultCertPathConstraints;
    }

    // the entries of a disabled-algorithms list that are a name alone
    private static Set<String> plainNames(String list) {
        Set<String> names = new HashSet<String>();
        if (list != null) {
            // Quotes are removed and the list is split on commas. Entries that contain a space,
            // such as ones carrying a keySize condition, are dropped. For example, "MD2, RSA
            // keySize < 1024, SHA1 jdkCA" yields only {MD2}. Names are upper-cased with
            // Locale.ENGLISH so that matching ignores case and the default locale.
            for (String entry : list.replace("\"", "").split(",")) {
                entry = entry.trim();
                if (!entry.isEmpty() && entry.indexOf(' ') == -1) {
                    names.add(entry.toUpperCase(Locale.ENGLISH));
                }
            }
        }
        return names;
    }

    private boolean isDisabled(String algorithm) {
        // The disabled set applies only to instances built with withDefaultCertPathConstraints
        // true.
        if (!withDefaultCertPathConstraints) {
            return false;
        }
        String name = algorithm.toUpperCase(Locale.ENGLISH);
        if (disabledCertAlgorithms.contains(name)) {
            return true;
        }
        // The name is also split on WITH, AND and "/", so a disabled component blocks any compound
        // name that contains it. For example, "SHA1WITHRSA" splits into SHA1 and RSA, and a
        // disabled SHA1 refuses it.
        for (String part : name.split("WITH|AND|/")) {
            if (disabledCertAlgorithms.contains(part)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, AlgorithmParameters parameters) {
        if (userConstraints != null && !userConstraints.permits(primitives, algorithm, parameters)) {
            return false;
        }
        // The peer list matters only when the requested primitives include SIGNATURE, and the
        // comparison ignores case, so "sha256withrsa" matches "SHA256withRSA".
        if (peerSignatureAlgorithms != null && primitives.contains(CryptoPrimitive.SIGNATURE)) {
            boolean supported = false;
            for (String peerAlgorithm : peerSignatureAlgorithms) {
                supported |= peerAlgorithm.equalsIgnoreCase(algorithm);
            }
            if (!supported) {
                return false;
            }
        }
        return !isDisabled(algorithm);
    }

    @Override
    public boolean permits(Set<CryptoPrimitive> primitives, Key key) {
        if (userConstraints != null && !userConstraints.permits(primitives, key)) {
            return false;
        }
        // Only the key's algorithm name, such as "RSA", is looked up in the disabled set.
        return !isDisabled(key.getAlgorithm());
    }

    @Override
    public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, Key key, AlgorithmParameters parameters) {
        // Both checks must pass, so a signature algorithm still has to be on the peer's list, and
        // the key must pass as well.
        return permits(primitives, algorithm, parameters) && permits(primitives, key);
    }

    // equal constraints permit the same algorithms: the key manager caches its choices by them
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ConnectionAlgorithmConstraints)) {
            return false;
        }
        ConnectionAlgorithmConstraints that = (ConnectionAlgorithmConstraints) other;
        // The user constraints are compared with their own equals. The peer lists are compared
        // element by element and in order, so the same names in a different order give unequal
        // instances.
        return Objects.equals(userConstraints, that.userConstraints)
                && Arrays.equals(peerSignatureAlgorithms, that.peerSignatureAlgorithms)
                && withDefaultCertPathConstraints == that.withDefaultCertPathConstraints;
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode hashes the peer list by content, which keeps this consistent with the
        // Arrays.equals in equals.
        return Objects.hash(userConstraints, Arrays.hashCode(peerSignatureAlgorithms), withDefaultCertPathConstraints);
    }
}
