package com.ibm.jsse2.util;

import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

/**
 * Reads certificate extensions that the platform gives no method for.
 */
final class CertificateExtensions {
    private static final String netscapeCertTypeOid = "2.16.840.1.113730.1.1";
    // the bits of the Netscape certificate type, in order
    private static final List<String> netscapeTypes = Arrays.asList(
            "ssl_client", "ssl_server", "s_mime", "object_signing", "reserved",
            "ssl_ca", "s_mime_ca", "object_signing_ca");

    private CertificateExtensions() {
    }

    /**
     * True when the certificate has no Netscape certificate type extension,
     * else whether that extension sets the bit of the type.
     */
    static boolean hasNetscapeCertType(X509Certificate certificate, String type) {
        byte[] extension = certificate.getExtensionValue(netscapeCertTypeOid);
        if (extension == null) {
            return true;
        }
        // an OCTET STRING that wraps the BIT STRING: tag, length, unused bits, bits
        int bit = netscapeTypes.indexOf(type);
        int offset = 2 + 3;
        return bit >= 0 && extension.length > offset && (extension[offset] & (0x80 >> bit)) != 0;
    }
}
