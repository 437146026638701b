package com.ibm.jsse2.util;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.cert.CertificateException;

import org.junit.jupiter.api.Test;

class PurposeValidatorTest {

    // the purpose names are hidden, so the empty purpose is the one that is known;
    // neither path reads the certificate
    @Test
    void acceptsTheEmptyPurposeAndRefusesAnotherByName() throws Exception {
        PurposeValidator.forPurpose("server", "").validate(null, null);
        CertificateException refused = assertThrows(CertificateException.class,
                () -> PurposeValidator.forPurpose("server", "serverAuth").validate(null, null));
        assertTrue(refused.getMessage().contains("serverAuth"), refused.getMessage());
    }
}
