/*
 * Gives the tests key material and fresh copies of the provider. On first use it runs the JDK's
 * keytool to fill a single PKCS12 file with six key pairs of different algorithms, sizes and
 * signatures, and keeps that file's path for the rest of the run. Callers get new keystores or
 * files that hold only the aliases they name. providerUnder sets system properties, loads the
 * provider's classes through a new class loader so their static setup reads those properties, and
 * then clears the properties.
 */
package com.ibm.jsse2;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Provider;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The tests' keys and certificates, made with the JDK's keytool once a run,
 * and the provider loaded anew under given settings.
 */
final class TestKeys {
    /**
     * One password guards both the store and every key entry, and the copying code depends on them
     * being the same.
     */
    static final String PASSWORD = "changeit";
    /**
     * This stays null until the first all() call has created every entry.
     */
    private static Path all;

    private TestKeys() {
    }

    /**
     * Each call adds one key pair with a self-signed certificate to the file, using the keytool of
     * the running JDK, valid for two days.
     */
    private static void keytool(Path file, String alias, String... options) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                "-keystore", file.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD,
                "-alias", alias, "-dname", "CN=" + alias, "-validity", "2"));
        command.addAll(Arrays.asList(options));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // All output is read before waitFor, so a full pipe cannot stall keytool, and the text
        // becomes the exception message on failure.
        String output = new String(process.getInputStream().readAllBytes());
        if (process.waitFor() != 0) {
            throw new IllegalStateException(output);
        }
    }

    /**
     * It is synchronized so that concurrent tests create the file only once. Every call loads a
     * new KeyStore, so no caller shares an instance.
     */
    private static synchronized KeyStore all() throws Exception {
        if (all == null) {
            Path file = Files.createTempDirectory("keys").resolve("all.p12");
            keytool(file, "rsa", "-keyalg", "RSA", "-keysize", "2048");
            keytool(file, "ec", "-keyalg", "EC", "-groupname", "secp256r1");
            // The rsa entry must already exist, because it signs this certificate.
            keytool(file, "ecrsa", "-keyalg", "EC", "-groupname", "secp256r1", "-signer", "rsa");
            keytool(file, "ec384", "-keyalg", "EC", "-groupname", "secp384r1", "-sigalg", "SHA384withECDSA");
            keytool(file, "weak", "-keyalg", "RSA", "-keysize", "1024");
            keytool(file, "md5", "-keyalg", "RSA", "-keysize", "2048", "-sigalg", "MD5withRSA");
            // The path is set only after all six entries are made, so a failed run starts over in
            // a new directory on the next call.
            all = file;
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(all)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        return ks;
    }

    /** A keystore of the named entries alone. */
    static KeyStore keyStore(String... aliases) throws Exception {
        KeyStore source = all();
        KeyStore some = KeyStore.getInstance("PKCS12");
        // Loading with null sets up an empty store, which must happen before entries can be added.
        some.load(null, null);
        for (String alias : aliases) {
            some.setKeyEntry(alias, source.getKey(alias, PASSWORD.toCharArray()), PASSWORD.toCharArray(),
                    source.getCertificateChain(alias));
        }
        return some;
    }

    /** A PKCS12 file of the named entries alone. */
    static Path file(String... aliases) throws Exception {
        Path file = Files.createTempFile("keys", ".p12");
        try (OutputStream out = Files.newOutputStream(file)) {
            keyStore(aliases).store(out, PASSWORD.toCharArray());
        }
        return file;
    }

    /** The provider, its classes loaded anew while the given system properties (name=value) are set. */
    static Provider providerUnder(String... properties) throws Exception {
        for (String property : properties) {
            System.setProperty(property.split("=")[0], property.split("=")[1]);
        }
        try {
            URL classes = IBMJSSEProvider2.class.getProtectionDomain().getCodeSource().getLocation();
            // The parent is the platform loader, not the application loader, so the provider
            // classes are defined again here instead of being taken from the copies already
            // loaded.
            ClassLoader loader = new URLClassLoader(new URL[] { classes }, ClassLoader.getPlatformClassLoader());
            // Initializing now makes its static setup run while the properties are still set,
            // before the finally block clears them.
            Class.forName(ProtocolVersionSet.class.getName(), true, loader);
            return (Provider) Class.forName(IBMJSSEProvider2.class.getName(), true, loader)
                    .getConstructor().newInstance();
        } finally {
            // The properties are cleared, not restored to earlier values.
            for (String property : properties) {
                System.clearProperty(property.split("=")[0]);
            }
        }
    }
}
