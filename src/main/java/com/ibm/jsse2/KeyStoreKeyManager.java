/*
 * Holds the private keys and X.509 certificate chains read once from a key store, and picks which
 * alias a TLS client or server should present. The constructor fills an alias-to-entry map that is
 * only read afterwards. Every choose and get-aliases method funnels into findAliases, which
 * filters entries by key type, optional issuers, the active crypto policy mode and the signature
 * algorithms allowed for the connection. Socket and engine variants first derive those algorithm
 * constraints from the handshake session. Server choices made without issuers are memoized in a
 * synchronized cache keyed by key type and constraints.
 */
package com.ibm.jsse2;

import com.ibm.jsse2.util.CertificateChainChecker;

import java.net.Socket;
import java.security.AlgorithmConstraints;
import java.security.CryptoPrimitive;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.security.auth.x500.X500Principal;

/**
 * Entries are a snapshot of the key store taken at construction, so later changes to the key store
 * are not seen here.
 */
@SuppressWarnings("all")
final class KeyStoreKeyManager extends X509ExtendedKeyManager {

    /**
     * Maps each alias string to its KeyEntry and is written only by the constructor. HashMap
     * iteration order is unspecified, and that order decides which alias findAliases lists first.
     */
    private Map keyEntries = new HashMap();

    // the server aliases found for a key type under a connection's constraints
    private Map serverAliasCache = Collections.synchronizedMap(new HashMap());

    /**
     * Null when debugging is not enabled. Every debug print below checks this first and also tests
     * a category flag taken from the string table.
     */
    private static final Debug debug = Debug.getInstance(decodeString(xorChars("")));

    /**
     * Constructor. <code>ks</code> may be <code>null</code> if there is no
     * material.
     */
    KeyStoreKeyManager(java.security.KeyStore ks, char[] password)
            throws KeyStoreException, NoSuchAlgorithmException,
            UnrecoverableKeyException {

        // A null key store leaves the map empty, so every lookup returns null and every alias
        // search finds nothing.
        if (ks == null) {
            return;
        }

        // Walks every alias and silently skips entries that are not key entries, whose key is not
        // a private key, whose chain is missing or empty, or whose leaf is not X.509. An exception
        // from getKey, such as an unrecoverable key, propagates and aborts the whole construction.
        Enumeration aliases = ks.aliases();
        while (aliases.hasMoreElements()) {
            String alias = (String) aliases.nextElement();
            if (ks.isKeyEntry(alias) == false) {
                continue;
            }
            Key key = ks.getKey(alias, password);
            if (key instanceof PrivateKey == false) {
                continue;
            }
            Certificate[] certs = ks.getCertificateChain(alias);
            if (certs == null || certs.length == 0) {
                continue;
            }
            if ((certs[0] instanceof X509Certificate) == false) {
                continue;
            }

            // The chain array's runtime type may be Certificate[] even when its elements are
            // X.509, so it is copied into a real X509Certificate[]. Without the copy, the cast in
            // the KeyEntry constructor call would throw ClassCastException.
            if (certs instanceof X509Certificate[] == false) {
                X509Certificate[] x509Certs = new X509Certificate[certs.length];
                System.arraycopy(certs, 0, x509Certs, 0, certs.length);
                certs = x509Certs;
            }
            KeyEntry entry = new KeyEntry((PrivateKey) key,
                    (X509Certificate[]) certs);

            keyEntries.put(alias, entry);

            // Debug dump of the alias and of each chain element with its index, framed by
            // separator lines.
            if (debug != null && Debug.isOn(strings[4])) {
                System.out.println(strings[1]);
                System.out.println(strings[3] + alias);
                for (int i = 0; i < certs.length; i++) {
                    System.out.println(strings[0] + i + strings[2]
                            + certs[i]);
                }
                System.out.println(strings[1]);
            }
        }
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        if (alias == null) {
            return null;
        }

        KeyEntry entry = (KeyEntry) keyEntries.get(alias);
        if (entry == null) {
            return null;
        }
        // Returns a copy of the array so callers cannot reorder or replace the stored chain; the
        // certificate objects themselves are shared.
        return entry.certificateChain.clone();
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
        if (alias == null) {
            return null;
        }

        KeyEntry entry = (KeyEntry) keyEntries.get(alias);
        if (entry == null) {
            return null;
        }
        // The stored key object itself is returned, not a copy.
        return entry.privateKey;
    }

    @Override
    public String chooseClientAlias(String[] keyTypes, Principal[] issuers,
            Socket socket) {
        if (keyTypes == null) {
            return null;
        }

        // Key types are tried in the caller's order, and the first one with any match wins.
        // Constraints and connection kind are recomputed for each key type, and the alias returned
        // is the first in map iteration order.
        for (int i = 0; i < keyTypes.length; i++) {
            String[] aliases = findAliases(keyTypes[i], issuers,
                                           socketConstraints(socket),
                                           socketConnectionKind(socket));
            if ((aliases != null) && (aliases.length > 0)) {
                return aliases[0];
            }
        }
        return null;
    }

    @Override
    public String chooseEngineClientAlias(String[] keyTypes, Principal[] issuers,
            SSLEngine engine) {
        if (keyTypes == null) {
            return null;
        }

        // Same search as chooseClientAlias, but constraints and connection kind come from the
        // engine.
        for (int i = 0; i < keyTypes.length; i++) {
            String[] aliases = findAliases(keyTypes[i], issuers,
                                           engineConstraints(engine),
                                           engineConnectionKind(engine));
            if ((aliases != null) && (aliases.length > 0)) {
                return aliases[0];
            }
        }
        return null;
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers,
            Socket socket) {
        if (keyType == null) {
            return null;
        }

        String[] aliases;
        // The cache is used only when no issuers are given, because its key holds just the key
        // type and the constraints.
        if (issuers == null || issuers.length == 0) {
            AlgorithmConstraints constraints = socketConstraints(socket);
            aliases = (String[]) serverAliasCache.get(Arrays.asList(keyType, constraints));
            // A stored empty array is treated like a miss, so a key type with no match is searched
            // again on each call and its empty result is stored again.
            if (aliases == null || aliases.length == 0) {
                aliases = findAliases(keyType, issuers,
                                      constraints,
                                      socketConnectionKind(socket));
                if (aliases == null) {
                    // findAliases returns null for no match, so an empty array is stored in its
                    // place.
                    aliases = new String[] {};
                }
                serverAliasCache.put(Arrays.asList(keyType, constraints), aliases);
            }
        } else {
            // no cache if specify issuers
            aliases = findAliases(keyType, issuers,
                                  socketConstraints(socket),
                                  socketConnectionKind(socket));
        }

        if ((aliases != null) && (aliases.length > 0)) {
            return aliases[0];
        }

        return null;
    }

    @Override
    public String chooseEngineServerAlias(String keyType, Principal[] issuers,
            SSLEngine engine) {
        if (keyType == null) {
            return null;
        }

        String[] aliases;
        // Mirrors chooseServerAlias, including the cache rules; both methods share the one cache.
        if (issuers == null || issuers.length == 0) {
            AlgorithmConstraints constraints = engineConstraints(engine);
            aliases = (String[]) serverAliasCache.get(Arrays.asList(keyType, constraints));
            if (aliases == null || aliases.length == 0) {
                aliases = findAliases(keyType, issuers,
                                      constraints,
                                      engineConnectionKind(engine));
                if (aliases == null) {
                    aliases = new String[] {};
                }
                serverAliasCache.put(Arrays.asList(keyType, constraints), aliases);
            }
        } else {
            // no cache if specify issuers
            aliases = findAliases(keyType, issuers,
                                  engineConstraints(engine),
                                  engineConnectionKind(engine));
        }

        if ((aliases != null) && (aliases.length > 0)) {
            return aliases[0];
        }

        return null;
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        // No connection is known here, so constraints are null. The per-certificate signature
        // check and the curve check in findAliases are skipped, while policy-mode chain checks
        // still run with null constraints.
        return findAliases(keyType, issuers, null, -1);
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        // Same search as getClientAliases; client and server listings do not differ.
        return findAliases(keyType, issuers, null, -1);
    }

    // find all matching aliases for requested alg and issuers
    private String[] findAliases(String keyType, Principal[] issuers,
                                 AlgorithmConstraints constraints,
                                 int connectionKind) {
        // Returns null, never an empty array, when keyType is null or nothing matches.
        if (keyType == null) {
            return null;
        }

        // A null issuer list becomes an empty one, which later means no issuer filtering.
        if (issuers == null) {
            issuers = new X500Principal[0];
        }

        // Any array whose runtime type is not X500Principal[] is rebuilt, even if its elements are
        // all X500Principal.
        if (issuers instanceof X500Principal[] == false) {
            // convert to X500Principal[]
            issuers = toX500Principals(issuers);
        }

        String keyAlg;
        String sigAlg;
        // A key type may carry a suffix after its first underscore naming the issuer's key
        // algorithm. For example, "EC_RSA" gives keyType "EC" and keyAlg "RSA", while "RSA" leaves
        // keyAlg null.
        int k = keyType.indexOf("_");
        if (k != -1) {
            keyAlg = keyType.substring(k+1);
            keyType = keyType.substring(0, k);
        } else {
            keyAlg = null;
        }

        X500Principal[] requestedIssuers = (X500Principal[]) issuers;
        List aliases = new ArrayList();
        Iterator iterator = keyEntries.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            String alias = (String) entry.getKey();
            KeyEntry keyEntry = (KeyEntry) entry.getValue();
            X509Certificate[] certs = keyEntry.certificateChain;
            // The leaf's public key algorithm must equal keyType exactly, using case-sensitive
            // String.equals.
            if (keyType.equals(certs[0].getPublicKey().getAlgorithm()) ==
                false) {
                continue;
            }
            // With keyAlg set, the second certificate's public key algorithm must equal it. For a
            // one-certificate chain, the leaf's upper-cased signature algorithm name must instead
            // contain a table prefix followed by the upper-cased keyAlg. So for "EC_RSA", a
            // two-certificate chain passes only if certs[1] holds an "RSA" key.
            if (keyAlg != null) {
                if (certs.length > 1) {
                    if (!keyAlg.equals(certs[1].getPublicKey().getAlgorithm())) {
                        continue;
                    }
                } else {
                    sigAlg = certs[0].getSigAlgName().toUpperCase(
                            Locale.ENGLISH);
                    if (!sigAlg.contains(strings[8] +
                                         keyAlg.toUpperCase(Locale.ENGLISH))) {
                        continue;
                    }
                }
            }
            /*
             * Check the certificate chain constraints
             */
            if (CryptoPolicy.getSp800131Mode() == 1) {
               // When this mode is 1, the Suite B checks in the else branch never run, even if a
               // Suite B mode is also set.
               if (!CertificateChainChecker.conforms(certs,
                                         CertificateChainChecker.Mode.SP800_131,
                                         constraints)) {
                    // this certificate chain does not satisfy SP800-131A
                   if(KeyStoreKeyManager.debug != null &&
                           Debug.isOn(strings[4]))
                       KeyStoreKeyManager.debug.println(strings[5] + alias +
                                strings[13] + strings[10]);
                   continue;
                }
            } else if (CryptoPolicy.getSuiteBMode() != 0) {
                boolean certsAreOK = false;
                // Suite B mode 1 accepts a chain that conforms to either the 128-bit or the
                // 192-bit profile, and mode 2 only the 192-bit profile. Any other nonzero mode
                // accepts every chain.
                switch(CryptoPolicy.getSuiteBMode()) {
                case 1:
                    if (CertificateChainChecker.conforms(certs,
                                              CertificateChainChecker.Mode.SUITEB_128,
                                              constraints) ||
                        CertificateChainChecker.conforms(certs,
                                              CertificateChainChecker.Mode.SUITEB_192,
                                              constraints))
                        certsAreOK = true;
                    break;
                case 2:
                    if (CertificateChainChecker.conforms(certs,
                                              CertificateChainChecker.Mode.SUITEB_192,
                                              constraints))
                        certsAreOK = true;
                    break;
                default:
                    certsAreOK = true;
                    break;
                }
                if (!certsAreOK) {
                    if(KeyStoreKeyManager.debug != null &&
                                Debug.isOn(strings[4]))
                        KeyStoreKeyManager.debug.println(strings[5] + alias +
                                strings[13] +
                          ((CryptoPolicy.getSuiteBMode() == 2) ? strings[14] :
                          strings[6]));
                    continue;
                }
            }

            // Every certificate's signature algorithm, leaf through last, must be permitted by the
            // constraints. The first refusal logs the alias and drops it, and null constraints let
            // the whole loop pass.
            boolean found = true;
            for (int i = 0, n = certs.length; i < n; i++) {
                String sigalg = certs[i].getSigAlgName();
                if (constraints != null &&
                     !constraints.permits(signaturePrimitives, sigalg, null)) {
                    // Strict constraints are set and this signature
                    // algorithm is not permitted.
                    found = false;
                }
                if (found == false) {
                    if(KeyStoreKeyManager.debug != null &&
                                Debug.isOn(strings[4]))
                        KeyStoreKeyManager.debug.println(strings[5] + alias +
                                          strings[11] +strings[7]);
                    break;
                }
            }
            if (found) {
                // check that the curve of an EC end-entity key is permitted
                if (CryptoPolicy.getSuiteBMode() != 0) {
                    X509Certificate x509Cert = certs[0];
                    PublicKey pubKey = x509Cert.getPublicKey();
                    if (pubKey instanceof ECPublicKey) {
                        ECPublicKey ecPubKey = (ECPublicKey) pubKey;
                        ECParameterSpec ecParams = ecPubKey.getParams();
                        int curveId = EcCurveUtil.getNamedCurveId(ecParams);
                        if (curveId == EcCurveUtil.secp256r1 && constraints != null &&
                            !constraints.permits(signaturePrimitives,
                                                 strings[15], null) ||
                            curveId == EcCurveUtil.secp384r1 && constraints != null &&
                            !constraints.permits(signaturePrimitives,
                                                 strings[12], null)) {
                            continue;
                        }
                    }
                 }
                // Without requested issuers, every surviving alias is accepted. Otherwise the
                // alias is kept when any requested issuer appears among the issuers of any
                // certificate in its chain, not only the leaf.
                if (requestedIssuers.length == 0) {
                    // no issuer specified
                    aliases.add(alias);
                    if(KeyStoreKeyManager.debug != null &&
                                Debug.isOn(strings[4]))
                        System.out.println(strings[9] + alias);
                } else {
                    Set issuerSet = keyEntry.getIssuers();
                    for (int i = 0; i < requestedIssuers.length; i++) {
                        if (issuerSet.contains(issuers[i])) {
                            aliases.add(alias);
                            if(KeyStoreKeyManager.debug != null &&
                                        Debug.isOn(strings[4]))
                                System.out.println(strings[9] + alias);
                            // Stops after the first matching issuer so the alias is added only
                            // once.
                            break;
                        }
                    }
                }
            }
        }
        // toArray fills a new array whenever the list is not empty. An empty list yields the
        // shared zero-length array, which is then turned into null.
        String[] array = (String[]) aliases.toArray(emptyAliases);
        return (array.length == 0) ? null : array;
    }

    /**
     * Keeps X500Principal entries as they are and reparses the others from getName. Names that
     * X500Principal rejects with IllegalArgumentException are dropped, so the result can be
     * shorter than the input; if it is empty, findAliases applies no issuer filter.
     */
    private static X500Principal[] toX500Principals(Principal[] principals) {

        List list = new ArrayList(principals.length);
        for (int i = 0; i < principals.length; i++) {
            Principal p = principals[i];
            if (p instanceof X500Principal) {
                list.add(p);
            } else {
                try {
                    X500Principal p2 = new X500Principal(p.getName());
                    list.add(p2);
                } catch (IllegalArgumentException e) {
                    // ignore
                }
            }
        }
        return (X500Principal[]) list.toArray(
                    new X500Principal[list.size()]);
    }

    private AlgorithmConstraints socketConstraints(Socket socket) {
        AlgorithmConstraints constraints;
        // Peer signature algorithms are used only for a connected SSLSocketImpl whose handshake
        // session reports TLS 1.2 or later; a TLS 1.1 session, for example, takes the second
        // branch. A null, unconnected or foreign socket yields constraints built with a null
        // socket.
        if ((socket != null) && socket.isConnected() &&
                (socket instanceof SSLSocketImpl)) {

            SSLSocketImpl sslSocket = (SSLSocketImpl)socket;
            SSLSession session = sslSocket.getHandshakeSession();

            if ((session != null) &&
                    (ProtocolVersion.fromName(
                        session.getProtocol()).id >=
                            ProtocolVersion.TLS12.id)) {
                String[] peerSupportedSignAlgs = null;
                // The peer list stays null when the session is not an SSLSessionImpl.
                if (session instanceof SSLSessionImpl) {
                    peerSupportedSignAlgs =
                        ((SSLSessionImpl)session).getPeerSupportedSignatureAlgorithms();
                }
                constraints =
                    new ConnectionAlgorithmConstraints(
                        sslSocket, peerSupportedSignAlgs, true);
            } else {
                constraints =
                    new ConnectionAlgorithmConstraints(sslSocket, true);
            }
        } else {
            constraints =
                new ConnectionAlgorithmConstraints((SSLSocket)null, true);
        }

        return constraints;
    }

    private AlgorithmConstraints engineConstraints(SSLEngine engine) {
        AlgorithmConstraints constraints;
        // Same selection as socketConstraints, but without the connected test. An engine that is
        // null or not an SSLEngineImpl is still passed to the constraints constructor.
        if ((engine != null) &&
                (engine instanceof SSLEngineImpl)) {

            SSLEngineImpl sslEngine = (SSLEngineImpl)engine;
            SSLSession session = sslEngine.getHandshakeSession();

            if ((session != null) &&
                    (ProtocolVersion.fromName(
                         session.getProtocol()).id >=
                             ProtocolVersion.TLS12.id)) {
                String[] peerSupportedSignAlgs = null;
                if (session instanceof SSLSessionImpl) {
                    peerSupportedSignAlgs =
                        ((SSLSessionImpl)session).getPeerSupportedSignatureAlgorithms();
                }
                constraints =
                    new ConnectionAlgorithmConstraints(
                        engine, peerSupportedSignAlgs, true);
            } else {
                constraints =
                    new ConnectionAlgorithmConstraints(sslEngine, true);
            }
        } else {
            constraints =
                new ConnectionAlgorithmConstraints(engine, true);
        }

        return constraints;
    }

    private int socketConnectionKind(Socket socket) {
        int connectionKind = -1;
        // Stays -1 unless a Suite B mode is active and the socket is a connected SSLSocketImpl. In
        // that case it is the TLS or DTLS identifier of the socket's connection context, and any
        // context that is not a TlsConnectionContext is cast to DtlsConnectionContext.
        if (CryptoPolicy.getSuiteBMode() != 0 &&
            (socket != null) && socket.isConnected() &&
            (socket instanceof SSLSocketImpl)) {
            SSLSocketImpl sslSocket = (SSLSocketImpl)socket;
            ConnectionContext context = sslSocket.connectionContext;
            if (context instanceof TlsConnectionContext) {
                connectionKind =
                    ((TlsConnectionContext) context).tlsId;
            } else {
                connectionKind =
                    ((DtlsConnectionContext) context).dtlsId;
            }
        }

        return connectionKind;
    }

    private int engineConnectionKind(SSLEngine engine) {
        int connectionKind = -1;
        // Same rule as socketConnectionKind, applied to an SSLEngineImpl with no connected test.
        if (CryptoPolicy.getSuiteBMode() != 0 &&
            (engine != null) &&
            (engine instanceof SSLEngineImpl)) {

            SSLEngineImpl sslEngine = (SSLEngineImpl)engine;
            ConnectionContext context = sslEngine.connectionContext;
            if (context instanceof TlsConnectionContext) {
                connectionKind =
                    ((TlsConnectionContext) context).tlsId;
            } else {
                connectionKind =
                    ((DtlsConnectionContext) context).dtlsId;
            }
        }

        return connectionKind;
    }

    /**
     * Private key and chain for one alias, both as read at construction. The chain always holds at
     * least one X.509 certificate, because the constructor skips empty chains.
     */
    private static final class KeyEntry {
        PrivateKey privateKey;
        X509Certificate[] certificateChain;
        private Set issuerPrincipals;

        KeyEntry(PrivateKey privateKey, X509Certificate[] certificateChain) {
            this.privateKey = privateKey;
            this.certificateChain = certificateChain;
        }

        /**
         * Builds the set of issuers of every chain certificate on the first call and reuses it
         * afterwards. It is synchronized so that concurrent findAliases calls build the set once
         * and only ever see it finished.
         */
        synchronized Set getIssuers() {
            if (issuerPrincipals == null) {
                issuerPrincipals = new HashSet();
                for (int i = 0; i < certificateChain.length; i++) {
                    X509Certificate cert = certificateChain[i];
                    issuerPrincipals.add(cert.getIssuerX500Principal());
                }
            }
            return issuerPrincipals;
        }
    }

    /**
     * The primitive set passed to every permits call in findAliases, so only signature use is
     * checked.
     */
    private static final Set<CryptoPrimitive> signaturePrimitives =
        Collections.unmodifiableSet(
            EnumSet.of(CryptoPrimitive.SIGNATURE));

    /**
     * Zero-length template for toArray in findAliases.
     */
    private static final String[] emptyAliases = new String[0];
    /**
     * Message pieces, a debug category and match fragments, read by index in the constructor and
     * findAliases. Each is decoded once when the class initializes, and decodeString interns the
     * result.
     */
    static final private String[] strings = new String[] {
                decodeString(xorChars("")),
                decodeString(xorChars("")),
                decodeString(xorChars("")),
                decodeString(xorChars("")),
                decodeString(xorChars("")),
                decodeString(xorChars("")),        // 5
                decodeString(xorChars("")),
                decodeString(xorChars("")),
                decodeString(xorChars("")),
                decodeString(xorChars("")),
                decodeString(xorChars("")),        // 10
                decodeString(xorChars("")),
                decodeString(xorChars("")),
                decodeString(xorChars("")),
                decodeString(xorChars("")),
                decodeString(xorChars(""))         // 15
           };

    // Short inputs get their first character masked before decoding; empty input comes back as it is
    private static char[] xorChars(String input) {
        char[] chars = input.toCharArray();
        int length;
        // The loop body runs once. Inputs of length 0 or of at least 2 return the fresh
        // toCharArray copy unchanged, and only a one-character input reaches the XOR of its first
        // character with 59.
        do {
            length = chars.length;
            if (length >= 2 || length == 0) {
                return chars;
            }
        } while (length == 0);
        chars[0] ^= 59;
        return chars;
    }

    // XORs every character with a repeating five-value key; empty input gives the empty string
    private static String decodeString(char[] input) {
        // Empty input returns early because the do-while would otherwise index position 0.
        if (input.length == 0) return "";
        int i = 0;
        // Works in place on the given array: position i is XORed with the key value picked by i %
        // 5. So positions 0 and 5 use 86, and position 7 uses 28.
        do {
            byte xor;
            switch (i % 5) {
                case 0:
                    xor = 86;
                    break;
                case 1:
                    xor = 17;
                    break;
                case 2:
                    xor = 28;
                    break;
                case 3:
                    xor = 92;
                    break;
                default:
                    xor = 59;
                    break;
            }

            input[i] ^= xor;
            i++;
        } while (i < input.length);
        // The decoded characters become a String that is interned.
        return new String(input).intern();
    }
}
