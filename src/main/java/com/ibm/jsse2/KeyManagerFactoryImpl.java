/*
 * Implements the KeyManagerFactory SPI by wrapping a keystore and its password in a single
 * KeyStoreKeyManager. Only the KeyStore form of init is accepted, and getKeyManagers throws until
 * that init has run. Each call to getKeyManagers returns a new one-element array that holds the
 * same manager.
 */
package com.ibm.jsse2;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactorySpi;
import javax.net.ssl.ManagerFactoryParameters;

/**
 * KeyManagerFactory "X509": a KeyStoreKeyManager over a keystore.
 */
public final class KeyManagerFactoryImpl extends KeyManagerFactorySpi {
    private KeyStoreKeyManager keyManager;

    @Override
    protected void engineInit(KeyStore ks, char[] password)
            throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        // A later init replaces the manager, and arrays handed out earlier keep the old one.
        keyManager = new KeyStoreKeyManager(ks, password);
    }

    @Override
    protected void engineInit(ManagerFactoryParameters spec) throws InvalidAlgorithmParameterException {
        // Every ManagerFactoryParameters is refused, whatever its type.
        throw new InvalidAlgorithmParameterException("KeyManagerFactory takes a KeyStore and its password");
    }

    @Override
    protected KeyManager[] engineGetKeyManagers() {
        if (keyManager == null) {
            throw new IllegalStateException("KeyManagerFactory is not initialized");
        }
        return new KeyManager[] { keyManager };
    }
}
