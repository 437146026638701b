/*
 * Walks a chain one certificate at a time and returns false at the first certificate that either
 * fails the given constraints for its signature algorithm or breaks the mode's rules for key and
 * signature. An empty chain conforms. SP800_131 requires keys of at least 2048 bits, or 224 bits
 * for EC, and a SHA-224 to SHA-512 digest. SUITEB_128 requires SHA-256 or SHA-384 with ECDSA, and
 * a P-256 or P-384 key on the first certificate. SUITEB_192 requires a secp384r1 key and
 * SHA384withECDSA on every certificate.
 */
package com.ibm.jsse2.util;

import com.ibm.jsse2.EcCurveUtil;

import java.security.AlgorithmConstraints;
import java.security.CryptoPrimitive;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Checks a certificate chain against SP 800-131 strict mode and the Suite B modes.
 */
public final class CertificateChainChecker {
    public enum Mode { SP800_131, SUITEB_128, SUITEB_192 }

    /**
     * The shared set is wrapped as unmodifiable so that a constraints implementation cannot change
     * it.
     */
    private static final Set<CryptoPrimitive> signaturePrimitives =
            Collections.unmodifiableSet(EnumSet.of(CryptoPrimitive.SIGNATURE));
    private static final List<String> strongDigests = Arrays.asList("SHA224", "SHA256", "SHA384", "SHA512");

    private CertificateChainChecker() {
    }

    public static boolean conforms(X509Certificate[] chain, Mode mode, AlgorithmConstraints constraints) {
        for (int i = 0; i < chain.length; i++) {
            // The upper-cased form is used for the mode rules, while the constraints get the name
            // as the certificate gives it.
            String sigAlg = chain[i].getSigAlgName().toUpperCase(Locale.ENGLISH);
            PublicKey key = chain[i].getPublicKey();
            // Null constraints skip this check.
            if (constraints != null && !constraints.permits(signaturePrimitives, chain[i].getSigAlgName(), null)) {
                return false;
            }
            boolean conforming;
            switch (mode) {
                case SP800_131:
                    // For example, "SHA256withRSA" becomes "SHA256WITHRSA" and splits to "SHA256",
                    // which is on the list, while "SHA1withRSA" gives "SHA1", which is not. A key
                    // of unknown type reports size 0 and always fails.
                    conforming = keySize(key) >= (key instanceof ECKey ? 224 : 2048)
                            && strongDigests.contains(sigAlg.split("WITH")[0].replace("-", ""));
                    break;
                case SUITEB_128:
                    int curve = curveId(key);
                    // The curve is checked only at index 0. Certificates above it need only the
                    // ECDSA signature.
                    conforming = (i > 0 || curve == EcCurveUtil.secp256r1 || curve == EcCurveUtil.secp384r1)
                            && (sigAlg.equals("SHA256WITHECDSA") || sigAlg.equals("SHA384WITHECDSA"));
                    break;
                // This default branch covers SUITEB_192.
                default:
                    conforming = curveId(key) == EcCurveUtil.secp384r1 && sigAlg.equals("SHA384WITHECDSA");
                    break;
            }
            if (!conforming) {
                return false;
            }
        }
        return true;
    }

    private static int keySize(PublicKey key) {
        if (key instanceof RSAKey) {
            return ((RSAKey) key).getModulus().bitLength();
        }
        if (key instanceof DSAKey) {
            return ((DSAKey) key).getParams().getP().bitLength();
        }
        if (key instanceof ECKey) {
            // An EC key's size is the bit length of its group order, for example 256 for
            // secp256r1.
            return ((ECKey) key).getParams().getOrder().bitLength();
        }
        return 0;
    }

    private static int curveId(PublicKey key) {
        // Non-EC keys and unrecognised curves give -1, which never equals a Suite B curve id.
        return key instanceof ECKey ? EcCurveUtil.getNamedCurveId(((ECKey) key).getParams()) : -1;
    }
}
