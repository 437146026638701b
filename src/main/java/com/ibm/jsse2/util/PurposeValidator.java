/*
 * Checks whether an X.509 certificate's key usage, extended key usage and Netscape certificate
 * type extensions allow a named purpose, and throws when they don't. A validator is built through
 * forPurpose with a purpose string. validate compares that string with entries of the shared
 * strings table and then either returns at once or calls one check routine. Each routine reads the
 * certificate's critical extension OIDs and tests its key usage bits and extended key usages. It
 * then strikes off the critical extensions it accounts for and fails if any remain.
 */
package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Instances hold only a name and a purpose, so one validator can be reused across certificates;
 * all lookup data is static and filled by the initializer below.
 */
class PurposeValidator {
    // All string constants are stored XOR-masked and unmasked once at class initialization.
    static {
        clientAuthOid = decode(prepare(""));
        netscapeClientType = decode(prepare(""));
        serverAuthOid = decode(prepare(""));
        timeStampingOid = decode(prepare(""));
        anyExtendedKeyUsageOid = decode(prepare(""));
        emailProtectionOid = decode(prepare(""));
        basicConstraintsOid = decode(prepare(""));
        codeSigningOid = decode(prepare(""));
        netscapeCodeSigningType = decode(prepare(""));
        ocspSigningOid = decode(prepare(""));
        netscapeServerType = decode(prepare(""));
        // The checks and error messages refer to entries of this table by position, so reordering
        // or inserting entries changes which purpose maps to which check.
        strings = new String[] {
                decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
                decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
                decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
                decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
                decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
                decode(prepare("")), decode(prepare("")), decode(prepare(""))
        };
        // The three OID groups are disjoint candidates for checkPurposeByOid: an OID in none of
        // them is rejected outright.
        signingOids = Arrays.asList(
                decode(prepare("")), decode(prepare("")), decode(prepare("")),
                decode(prepare("")), decode(prepare("")), decode(prepare("")));
        encryptionOids = Arrays.asList(decode(prepare("")));
        agreementOids = Arrays.asList(
                decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")));
    }

    private final String purpose;
    private final String name;

    private PurposeValidator(String name, String purpose) {
        this.name = name;
        this.purpose = purpose;
    }

    /**
     * The name is stored but no method here reads it.
     */
    static PurposeValidator forPurpose(String name, String purpose) {
        return new PurposeValidator(name, purpose);
    }

    /**
     * Dispatch is by string equality on purpose. For the strings[22] purpose the parameter is cast
     * to String, so any other non-null type throws ClassCastException there.
     */
    void validate(X509Certificate certificate, Object parameter) throws CertificateException {
        // This purpose skips every check, including the unhandled-critical-extension test.
        if (purpose.equals(strings[19])) {
            return;
        }
        if (purpose.equals(strings[22])) {
            checkPurposeByOid(certificate, (String) parameter);
        } else if (purpose.equals(strings[17])) {
            checkClientPurpose(certificate);
        } else if (purpose.equals(strings[20])) {
            // Three distinct purposes share checkCodeSigning, which tells them apart again through
            // the purpose field.
            checkCodeSigning(certificate);
        } else if (purpose.equals(strings[7])) {
            checkCodeSigning(certificate);
        } else if (purpose.equals(strings[18])) {
            checkCodeSigning(certificate);
        } else if (purpose.equals(strings[21])) {
            checkTimestamping(certificate);
        } else {
            // Unknown purposes fail with the purpose text appended to the message rather than
            // passing silently.
            throw new CertificateException(strings[16] + purpose);
        }
    }

    /**
     * A certificate with no critical extensions yields an empty set, so the later removals and the
     * emptiness test still work.
     */
    private Set<String> getCriticalOids(X509Certificate certificate) {
        Set<String> criticalOids;
        if ((criticalOids = certificate.getCriticalExtensionOIDs()) == null) {
            criticalOids = Collections.emptySet();
        }
        return criticalOids;
    }

    /**
     * An absent extended key usage extension counts as permitting every usage, as does the
     * presence of the any-usage OID.
     */
    private boolean hasExtendedKeyUsage(X509Certificate certificate, Set<String> criticalOids, String keyUsage) throws CertificateException {
        List<String> extendedKeyUsage = certificate.getExtendedKeyUsage();
        return extendedKeyUsage == null || extendedKeyUsage.contains(keyUsage) || extendedKeyUsage.contains(anyExtendedKeyUsageOid);
    }

    /**
     * Bit indices follow the X.509 KeyUsage layout; a missing extension permits everything, while
     * a shorter array than the bit index counts as not set. For example, bit 4 with a
     * three-element array returns false.
     */
    private boolean hasKeyUsage(X509Certificate certificate, int bit) throws CertificateException {
        boolean[] keyUsage = certificate.getKeyUsage();
        return keyUsage == null || (keyUsage.length > bit && keyUsage[bit]);
    }

    /**
     * The order of checks decides which message is thrown when several requirements fail: key
     * usage first, then extended key usage, then Netscape type.
     */
    private void checkClientPurpose(X509Certificate certificate) throws CertificateException {
        Set<String> list = getCriticalOids(certificate);
        if (!hasKeyUsage(certificate, digitalSignatureBit)) {
            throw new PurposeException(strings[2], PurposeException.USAGE_MISMATCH, certificate);
        }
        if (!hasExtendedKeyUsage(certificate, list, clientAuthOid)) {
            throw new PurposeException(strings[0], PurposeException.USAGE_MISMATCH, certificate);
        }
        if (!CertificateExtensions.hasNetscapeCertType(certificate, netscapeClientType)) {
            throw new PurposeException(strings[3], PurposeException.USAGE_MISMATCH, certificate);
        }
        // These removals mark critical extensions as handled by this check; anything else critical
        // left in the set makes removeHandledOids throw.
        list.remove(strings[1]);
        list.remove(basicConstraintsOid);
        list.remove(strings[4]);
        removeHandledOids(list);
    }

    /**
     * The OID decides which key usage bit is required: key encipherment, digital signature or key
     * agreement.
     */
    private void checkPurposeByOid(X509Certificate certificate, String oid) throws CertificateException {
        Set<String> list = getCriticalOids(certificate);
        if (encryptionOids.contains(oid)) {
            if (!hasKeyUsage(certificate, keyEnciphermentBit)) {
                throw new PurposeException(strings[15], PurposeException.USAGE_MISMATCH, certificate);
            }
        } else if (signingOids.contains(oid)) {
            if (!hasKeyUsage(certificate, digitalSignatureBit)) {
                throw new PurposeException(strings[2], PurposeException.USAGE_MISMATCH, certificate);
            }
        } else if (agreementOids.contains(oid)) {
            if (!hasKeyUsage(certificate, keyAgreementBit)) {
                throw new PurposeException(strings[14], PurposeException.USAGE_MISMATCH, certificate);
            }
        } else {
            throw new CertificateException(strings[12] + oid);
        }
        // Any one of the three extended key usages is enough; the check fails only when all three
        // are refused.
        if (!hasExtendedKeyUsage(certificate, list, serverAuthOid) &&
                !hasExtendedKeyUsage(certificate, list, ocspSigningOid) &&
                !hasExtendedKeyUsage(certificate, list, emailProtectionOid)) {
            throw new PurposeException(strings[11], PurposeException.USAGE_MISMATCH, certificate);
        }
        if (!CertificateExtensions.hasNetscapeCertType(certificate, netscapeServerType)) {
            throw new PurposeException(strings[13], PurposeException.USAGE_MISMATCH, certificate);
        }
        list.remove(strings[1]);
        list.remove(basicConstraintsOid);
        list.remove(strings[4]);
        removeHandledOids(list);
    }

    /**
     * For the strings[7] purpose the Netscape type test is skipped and strings[4] stays in the
     * critical set, so a critical extension of that OID then causes rejection.
     */
    private void checkCodeSigning(X509Certificate certificate) throws CertificateException {
        Set<String> list = getCriticalOids(certificate);
        if (!hasKeyUsage(certificate, digitalSignatureBit)) {
            throw new PurposeException(strings[2], PurposeException.USAGE_MISMATCH, certificate);
        }
        if (!hasExtendedKeyUsage(certificate, list, codeSigningOid)) {
            throw new PurposeException(strings[5], PurposeException.USAGE_MISMATCH, certificate);
        }
        if (!purpose.equals(strings[7])) {
            if (!CertificateExtensions.hasNetscapeCertType(certificate, netscapeCodeSigningType)) {
                throw new PurposeException(strings[6], PurposeException.USAGE_MISMATCH, certificate);
            }
            list.remove(strings[4]);
        }
        list.remove(strings[1]);
        list.remove(basicConstraintsOid);
        removeHandledOids(list);
    }

    /**
     * Unlike the other checks, an absent extended key usage extension is an error here, so the
     * permissive null case in hasExtendedKeyUsage never lets a certificate pass this routine.
     */
    private void checkTimestamping(X509Certificate certificate) throws CertificateException {
        Set<String> list = getCriticalOids(certificate);
        if (!hasKeyUsage(certificate, digitalSignatureBit)) {
            throw new PurposeException(strings[2], PurposeException.USAGE_MISMATCH, certificate);
        }
        if (certificate.getExtendedKeyUsage() == null) {
            throw new PurposeException(strings[10], PurposeException.USAGE_MISMATCH, certificate);
        }
        if (!hasExtendedKeyUsage(certificate, list, timeStampingOid)) {
            throw new PurposeException(strings[9], PurposeException.USAGE_MISMATCH, certificate);
        }
        list.remove(strings[1]);
        list.remove(basicConstraintsOid);
        removeHandledOids(list);
    }

    /**
     * Shared final step: after strings[8] is removed, any critical OID left is one no check
     * understood, and the exception message lists the remaining set.
     */
    private void removeHandledOids(Set<String> list) throws CertificateException {
        list.remove(strings[8]);
        if (!list.isEmpty()) {
            throw new CertificateException(list.toString());
        }
    }

    // Single-character strings get their first character flipped before the key pass.
    private static char[] prepare(String text) {
        char[] chars = text.toCharArray();
        // Only one-character inputs get this extra flip, applied on top of the regular key in
        // decode.
        if (chars.length == 1) {
            chars[0] ^= 0x41;
        }
        return chars;
    }

    // XORs every character with a repeating five-value key.
    private static String decode(char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            int key;
            // The key cycles every five characters; for example, index 7 gives 7 % 5 = 2 and uses
            // the third value.
            switch (index % 5) {
                case 0:
                    key = 98;
                    break;
                case 1:
                    key = 119;
                    break;
                case 2:
                    key = 83;
                    break;
                case 3:
                    key = 23;
                    break;
                default:
                    key = 65;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // Interning makes equal decoded strings share one instance; comparisons here still use
        // equals.
        return new String(chars).intern();
    }


    /**
     * Positions in the boolean array returned by getKeyUsage, as passed to hasKeyUsage.
     */
    private static final int digitalSignatureBit = 0;
    private static final int keyEnciphermentBit = 2;
    private static final int keyAgreementBit = 4;
    private static final Collection<String> signingOids;
    private static final Collection<String> encryptionOids;
    private static final Collection<String> agreementOids;
    private static final String[] strings;
    private static final String serverAuthOid;
    private static final String clientAuthOid;
    private static final String codeSigningOid;
    private static final String timeStampingOid;
    private static final String anyExtendedKeyUsageOid;
    private static final String emailProtectionOid;
    private static final String basicConstraintsOid;
    private static final String ocspSigningOid;
    private static final String netscapeClientType;
    private static final String netscapeServerType;
    private static final String netscapeCodeSigningType;
}
