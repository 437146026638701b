/*
 * Tests the X509 KeyManagerFactory and its manager through the registered provider, over keystores
 * that TestKeys builds from named entries. The cases cover choice by key type, including key types
 * with an issuer's key after an underscore, and choice by issuer. They also cover per-engine
 * algorithm constraints, the SP 800-131 and Suite B policies, and the null results and exceptions
 * for missing or unsupported input.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.AlgorithmConstraints;
import java.security.AlgorithmParameters;
import java.security.CryptoPrimitive;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.Principal;
import java.security.Provider;
import java.security.Security;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class KeyStoreKeyManagerTest {

    @BeforeAll
    static void register() {
        // If another test class already installed a provider with this name, addProvider does
        // nothing, and lookups by the name "Security" find that one.
        Security.addProvider(new IBMJSSEProvider2());
    }

    /**
     * The cast and the index rely on the factory returning a single X509ExtendedKeyManager.
     */
    private static X509ExtendedKeyManager keyManager(Provider provider, KeyStore ks) throws Exception {
        KeyManagerFactory factory = KeyManagerFactory.getInstance("X509", provider);
        factory.init(ks, TestKeys.PASSWORD.toCharArray());
        return (X509ExtendedKeyManager) factory.getKeyManagers()[0];
    }

    private static X509ExtendedKeyManager keyManager(String... aliases) throws Exception {
        return keyManager(Security.getProvider("Security"), TestKeys.keyStore(aliases));
    }

    private static Set<String> serverAliases(X509ExtendedKeyManager km, String keyType) {
        String[] aliases = km.getServerAliases(keyType, null);
        // A null result becomes an empty set, so "no aliases" can be compared like any other
        // outcome.
        return aliases == null ? Set.of() : new TreeSet<>(Arrays.asList(aliases));
    }

    private static Principal[] issuer(String name) {
        return new Principal[] { new X500Principal(name) };
    }

    @Test
    void choosesAliasesByKeyTypeThroughTheProvider() throws Exception {
        X509ExtendedKeyManager km = keyManager("rsa", "ec");
        // Null issuers and a null socket place no limits beyond the key type.
        assertEquals("rsa", km.chooseServerAlias("RSA", null, null));
        assertEquals("ec", km.chooseEngineServerAlias("EC", null, null));
        // With "DSA" listed first, the EC entry still answers, as no DSA alias is expected in this
        // store.
        assertEquals("ec", km.chooseClientAlias(new String[] { "DSA", "EC" }, null, null));
        assertEquals("rsa", km.chooseEngineClientAlias(new String[] { "RSA" }, null, null));
        assertEquals("RSA", km.getPrivateKey("rsa").getAlgorithm());
        assertEquals(new X500Principal("CN=ec"), km.getCertificateChain("ec")[0].getSubjectX500Principal());
    }

    @Test
    void keyTypeNamesTheIssuersKeyAfterAnUnderscore() throws Exception {
        X509ExtendedKeyManager km = keyManager("rsa", "ec", "ecrsa");
        // Plain "EC" matches both EC entries. "EC_RSA" also requires an RSA-signed certificate,
        // which only ecrsa has.
        assertEquals(Set.of("ec", "ecrsa"), serverAliases(km, "EC"));
        assertEquals(Set.of("ecrsa"), serverAliases(km, "EC_RSA"));
        assertEquals("ecrsa", km.chooseServerAlias("EC_RSA", null, null));
        // a self-signed certificate: its own signature algorithm names the issuer's key
        assertEquals(Set.of("rsa"), serverAliases(km, "RSA_RSA"));
        assertEquals(Set.of("ec"), serverAliases(km, "EC_EC"));
    }

    @Test
    void issuersSelectTheChains() throws Exception {
        X509ExtendedKeyManager km = keyManager("ec", "ecrsa");
        // The issuer list selects ecrsa, whose chain has CN=rsa as its issuer, over the
        // self-signed ec entry.
        assertEquals("ecrsa", km.chooseServerAlias("EC", issuer("CN=rsa"), null));
        assertEquals("ec", km.chooseEngineServerAlias("EC", issuer("CN=ec"), null));
        assertEquals("ecrsa", km.chooseClientAlias(new String[] { "EC" }, issuer("CN=rsa"), null));
        // An issuer that no chain has gives null rather than falling back to any EC alias.
        assertNull(km.chooseServerAlias("EC", issuer("CN=nobody"), null));
    }

    @Test
    void unknownOrMissingKeyTypesAndKeysGiveNoAlias() throws Exception {
        X509ExtendedKeyManager km = keyManager("rsa");
        // Null key types give null instead of throwing.
        assertNull(km.chooseServerAlias(null, null, null));
        assertNull(km.chooseClientAlias(null, null, null));
        assertNull(km.getClientAliases("DSA", null));
        assertNull(km.getPrivateKey("nobody"));
        // A factory initialised with a null keystore yields a manager that has no aliases at all.
        X509ExtendedKeyManager empty = keyManager(Security.getProvider("Security"), null);
        assertNull(empty.getServerAliases("RSA", null));
        assertNull(empty.chooseEngineServerAlias("RSA", null, null));
    }

    @Test
    void factoryRefusesParametersAndUseBeforeInit() throws Exception {
        KeyManagerFactory factory = KeyManagerFactory.getInstance("X509", "Security");
        // Before init, getKeyManagers reaches the factory's IllegalStateException.
        assertThrows(IllegalStateException.class, factory::getKeyManagers);
        // An empty anonymous parameters object is enough to show that every
        // ManagerFactoryParameters is refused.
        assertThrows(InvalidAlgorithmParameterException.class,
                () -> factory.init(new ManagerFactoryParameters() { }));
    }

    @Test
    void disabledSignatureAlgorithmIsSkippedWhenChoosingOnly() throws Exception {
        // The md5 entry is skipped when choosing, whether by socket or by engine, yet listing
        // still returns it. The disabled-algorithm check applies to choice only.
        X509ExtendedKeyManager km = keyManager("md5");
        assertNull(km.chooseServerAlias("RSA", null, null));
        assertNull(km.chooseEngineClientAlias(new String[] { "RSA" }, null, null));
        assertArrayEquals(new String[] { "md5" }, km.getServerAliases("RSA", null));
    }

    @Test
    void serverChoiceForOneEngineIsNotReusedUnderAnothersConstraints() throws Exception {
        X509ExtendedKeyManager km = keyManager("rsa");
        // A SunJSSE engine supplies real SSLParameters for the manager to read, and init with
        // nulls gives it default managers.
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(null, null, null);
        SSLEngine refusingSha256 = tls.createSSLEngine();
        SSLParameters parameters = refusingSha256.getSSLParameters();
        // These constraints refuse only SHA256withRSA and allow every key.
        parameters.setAlgorithmConstraints(new AlgorithmConstraints() {
            public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, AlgorithmParameters ap) {
                return !algorithm.equalsIgnoreCase("SHA256withRSA");
            }

            public boolean permits(Set<CryptoPrimitive> primitives, Key key) {
                return true;
            }

            public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, Key key, AlgorithmParameters ap) {
                return permits(primitives, algorithm, ap);
            }
        });
        // getSSLParameters returns a copy, so the changed parameters must be set back on the
        // engine.
        refusingSha256.setSSLParameters(parameters);
        // The unconstrained engine asks first, so any choice kept for it must not answer for
        // refusingSha256 next.
        assertEquals("rsa", km.chooseEngineServerAlias("RSA", null, tls.createSSLEngine()));
        assertNull(km.chooseEngineServerAlias("RSA", null, refusingSha256));
    }

    @Test
    void sp800131StrictModeSkipsWeakKeys() throws Exception {
        // Under strict mode, the weak entry is left out of both listing and choice, unlike the md5
        // entry above.
        Provider provider = TestKeys.providerUnder("security.sp800131=strict");
        X509ExtendedKeyManager km = keyManager(provider, TestKeys.keyStore("rsa", "weak"));
        assertEquals(Set.of("rsa"), serverAliases(km, "RSA"));
        assertEquals("rsa", km.chooseServerAlias("RSA", null, null));
    }

    @Test
    void suiteBModesSkipChainsOffTheirCurvesAndSignatures() throws Exception {
        KeyStore ks = TestKeys.keyStore("ec", "ec384", "ecrsa");
        // The 128 mode keeps both ECDSA-signed EC entries and drops ecrsa, whose RSA signature
        // fails. The 192 mode keeps only the P-384 entry.
        X509ExtendedKeyManager km128 = keyManager(TestKeys.providerUnder("security.suiteb=128"), ks);
        assertEquals(Set.of("ec", "ec384"), serverAliases(km128, "EC"));
        X509ExtendedKeyManager km192 = keyManager(TestKeys.providerUnder("security.suiteb=192"), ks);
        assertEquals(Set.of("ec384"), serverAliases(km192, "EC"));
        assertEquals("ec384", km192.chooseServerAlias("EC", null, null));
    }
}
