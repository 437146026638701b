/*
 * Tests the rules for sets of TLS protocol versions: which versions the Default context enables
 * under each crypto policy mode, which names a set drops or refuses, and how a built set answers
 * support and floor queries. The helper builds a fresh copy of the provider under chosen system
 * properties. It also empties the JDK's disabled-algorithm list only for the time of that call.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.Security;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.Test;

class ProtocolVersionSetTest {

    // the Default context's protocols, the provider loaded anew with no protocol disabled
    private static String[] defaultsUnder(String mode) throws Exception {
        // The current list is kept so that the finally block can put it back and later tests see
        // the platform's usual settings.
        String disabled = Security.getProperty("jdk.tls.disabledAlgorithms");
        Security.setProperty("jdk.tls.disabledAlgorithms", "");
        try {
            // Each call gets a provider whose classes were loaded anew, so the mode argument is
            // read again rather than reusing the settings of the test's own class loader.
            SSLContext context = SSLContext.getInstance("Default",
                    TestKeys.providerUnder("security.disableSSLv3=false", mode));
            return context.getDefaultSSLParameters().getProtocols();
        } finally {
            Security.setProperty("jdk.tls.disabledAlgorithms", disabled);
        }
    }

    @Test
    void defaultSetDropsSSLv3AndThePlatformsDisabledProtocols() {
        // This is read in the test's own class loader, with no mode property and the platform's
        // disabled list in force, so only TLSv1.2 remains.
        assertArrayEquals(new String[] { "TLSv1.2" }, ProtocolVersionSet.getDefaultProtocols().getVersionNames());
    }

    @Test
    void defaultSetFollowsTheCryptoPolicyMode() throws Exception {
        // SSLv3 is re-enabled and nothing is disabled, so this lists every version the non-FIPS
        // mode allows, from SSLv3 up to TLSv1.2.
        assertArrayEquals(new String[] { "SSLv3", "TLSv1", "TLSv1.1", "TLSv1.2" }, defaultsUnder("security.fips=false"));
        assertArrayEquals(new String[] { "TLSv1" }, defaultsUnder("security.fips=true"));
        assertArrayEquals(new String[] { "TLSv1.2" }, defaultsUnder("security.sp800131=strict"));
        assertArrayEquals(new String[] { "TLSv1", "TLSv1.1", "TLSv1.2" }, defaultsUnder("security.sp800131=transition"));
        assertArrayEquals(new String[] { "TLSv1.2" }, defaultsUnder("security.suiteb=128"));
    }

    @Test
    void sslv3IsDroppedAndRefusedAlone() {
        // SSLv3 is dropped without error while TLSv1.2 remains, but a list of SSLv3 alone leaves
        // nothing and is refused.
        assertArrayEquals(new String[] { "TLSv1.2" },
                new ProtocolVersionSet(new String[] { "SSLv3", "TLSv1.2" }).getVersionNames());
        assertThrows(IllegalArgumentException.class, () -> new ProtocolVersionSet(new String[] { "SSLv3" }));
    }

    @Test
    void disabledProtocolsAreRemoved() {
        // TLSv1 is removed from the list while TLSv1.2 is kept.
        assertArrayEquals(new String[] { "TLSv1.2" },
                new ProtocolVersionSet(new String[] { "TLSv1.2", "TLSv1" }).getVersionNames());
    }

    @Test
    void badNamesAreRefused() {
        // An unknown name, a null array, a null element and a list holding only SSL20Hello each
        // throw IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new ProtocolVersionSet(new String[] { "TLSv9" }));
        assertThrows(IllegalArgumentException.class, () -> new ProtocolVersionSet((String[]) null));
        assertThrows(IllegalArgumentException.class, () -> new ProtocolVersionSet(new String[] { null }));
        assertThrows(IllegalArgumentException.class, () -> new ProtocolVersionSet(new ArrayList<>(List.of(ProtocolVersion.SSL20Hello))));
    }

    @Test
    void noConfiguredNameLeavesAnEmptySet() {
        // After filtering, no supported name is left, yet the set is built empty instead of
        // throwing as in the SSLv3-only case.
        assertEquals(0, new ProtocolVersionSet(ProtocolVersionSet.filterSupported(new String[] { "TLSv1.3" }))
                .getVersions().size());
    }

    @Test
    void setAnswersSupportAndFloor() {
        ProtocolVersionSet set = new ProtocolVersionSet(new ArrayList<>(List.of(ProtocolVersion.TLS12, ProtocolVersion.TLS10)));
        // The minimum is TLS10 even though it comes last in the list.
        assertEquals(ProtocolVersion.TLS10, set.minVersion);
        assertTrue(set.isSupported(ProtocolVersion.TLS12));
        assertFalse(set.isSupported(ProtocolVersion.TLS11));
        // TLS11 is not in the set, so the floor is TLS10, the highest member not above TLS11.
        // TLS12 is a member and maps to itself. SSL30 is below every member and gives null.
        assertEquals(ProtocolVersion.TLS10, set.floorVersion(ProtocolVersion.TLS11));
        assertEquals(ProtocolVersion.TLS12, set.floorVersion(ProtocolVersion.TLS12));
        assertNull(set.floorVersion(ProtocolVersion.SSL30));
        // SSL20Hello is accepted alongside TLS12 but is never reported as supported.
        assertFalse(new ProtocolVersionSet(new ArrayList<>(List.of(ProtocolVersion.SSL20Hello, ProtocolVersion.TLS12))).isSupported(ProtocolVersion.SSL20Hello));
    }
}
