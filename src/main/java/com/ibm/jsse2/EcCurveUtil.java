/*
 * Maps EC domain parameters to a TLS named-curve id. It builds each of three named curves through
 * the platform's "EC" AlgorithmParameters and compares curve, generator, order and cofactor. A
 * curve the platform cannot build is skipped, and no match gives -1.
 */
package com.ibm.jsse2;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;

/**
 * Tells a named curve by its parameters.
 */
public final class EcCurveUtil {
    public static final int secp256r1 = 23;
    public static final int secp384r1 = 24;
    private static final String[] curves = { "secp256r1", "secp384r1", "secp521r1" };
    /**
     * This runs parallel to curves: ids[i] is the id of curves[i], so both arrays must keep the
     * same order and length.
     */
    private static final int[] ids = { secp256r1, secp384r1, 25 };

    private EcCurveUtil() {
    }

    /** The curve's TLS named-curve id, -1 for a curve that is not one of these. */
    public static int getNamedCurveId(ECParameterSpec params) {
        for (int i = 0; i < curves.length; i++) {
            try {
                // A fresh instance is made for each curve because an AlgorithmParameters object
                // can be initialised only once.
                AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
                parameters.init(new ECGenParameterSpec(curves[i]));
                ECParameterSpec named = parameters.getParameterSpec(ECParameterSpec.class);
                // All four parts must match, so parameters that equal a named curve match it
                // whether or not they were built by that name.
                if (named.getCurve().equals(params.getCurve())
                        && named.getGenerator().equals(params.getGenerator())
                        && named.getOrder().equals(params.getOrder())
                        && named.getCofactor() == params.getCofactor()) {
                    return ids[i];
                }
            } catch (GeneralSecurityException e) {
                // the platform lacks this curve
            }
        }
        return -1;
    }
}
