/*
 * Turns arrays of protocol names into sorted, policy-checked version sets, and at class load
 * builds the default, FIPS-mode and fallback sets. A name array passes through parseVersions:
 * resolveNames expands aliases and removes duplicates, toVersionList applies crypto-policy limits
 * and name checks, and removeDisabled drops entries named in the provider's disabled-protocols
 * setting. The constructor then sorts the result and fixes its bounds. The static initializer
 * reads a configured protocol list from a system property into configuredNames, which
 * filterSupported later uses to narrow any name array. It records any bad entry in configError,
 * which the list constructor rethrows on each later construction.
 */
package com.ibm.jsse2;

import java.security.AccessController;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Vector;

import sun.security.action.GetPropertyAction;

final class ProtocolVersionSet 
{
    /**
     * Message and name table, filled once by the static initializer and read by fixed index
     * throughout the class.
     */
    private static final String[] strings;
    /**
     * The list this set owns, sorted by the constructor; getVersions hands it out directly.
     */
    private final ArrayList<ProtocolVersion> versions;
    /**
     * Lowest and highest sorted entries, or NONE for an empty set; preferredVersion is also the
     * lowest entry, not the highest.
     */
    final ProtocolVersion minVersion;
    final ProtocolVersion maxVersion;
    final ProtocolVersion preferredVersion;
    static final Debug debug;
    /**
     * True once the configuration property held a non-empty value, even if an entry in it was
     * rejected.
     */
    private static boolean customized;
    /**
     * Protocol names allowed by configuration: the property's trimmed tokens as written, or a
     * mode-based default list when the property is absent or empty; filterSupported matches
     * against it exactly.
     */
    private static ArrayList<String> configuredNames;
    /**
     * Last configuration problem found at class load; when set, the list constructor throws this
     * same instance on every construction.
     */
    private static IllegalArgumentException configError;
    /**
     * Sets built at class load according to the crypto mode; fipsProtocols may be the same object
     * as defaultProtocols, and fallbackProtocols is narrowed through configuredNames.
     */
    private static ProtocolVersionSet defaultProtocols;
    private static ProtocolVersionSet fipsProtocols;
    private static ProtocolVersionSet fallbackProtocols;
    
    /**
     * Parsing runs before delegation, so a bad name fails in parseVersions even when configError
     * is also set.
     */
    ProtocolVersionSet(String[] vnames) {
        this(parseVersions(vnames));
    }
    
    /**
     * Takes ownership of v and sorts it in place. A set holding only SSL20Hello is rejected. An
     * empty list is allowed and gives NONE for all three bounds, for example when the
     * disabled-protocols setting removed every name.
     */
    ProtocolVersionSet(final ArrayList<ProtocolVersion> v) {
        if (ProtocolVersionSet.configError != null) {
            throw ProtocolVersionSet.configError;
        }
        this.versions = v;
        if (this.versions.size() == 1 && this.versions.contains(ProtocolVersion.SSL20Hello)) {
            throw new IllegalArgumentException(ProtocolVersionSet.strings[0]);
        }
        if (this.versions.size() != 0) {
            // Sorting makes the first entry the minimum and the last the maximum, and floorVersion
            // scans in this order.
            Collections.sort(this.versions);
            this.minVersion = this.versions.get(0);
            this.maxVersion = this.versions.get(this.versions.size() - 1);
            this.preferredVersion = this.versions.get(0);
        }
        else {
            this.minVersion = ProtocolVersion.NONE;
            this.maxVersion = ProtocolVersion.NONE;
            this.preferredVersion = ProtocolVersion.NONE;
        }
    }
    
    /**
     * Expands the requested names into a duplicate-free list of version names, kept in the order
     * they are first added. A first pass rejects null entries and detects a request for all
     * versions, either by its own table name or, when IBMJSSEProvider2.aliasesEnableAll is set, by
     * one of three alias names. A second pass adds each known name and rejects unknown ones. For
     * example, {TLS12.name, TLS10.name} gives [TLS12, TLS10], which the constructor sorts later.
     */
    private static ArrayList<String> resolveNames(final String[] vnames) {
        final ArrayList<String> names = new ArrayList<String>();
        boolean requestedAll = false;
        for (int i = 0; i < vnames.length; ++i) {
            final String name = vnames[i];
            if (name == null) {
                throw new IllegalArgumentException(ProtocolVersionSet.strings[6]);
            }
            if (name.equalsIgnoreCase(ProtocolVersionSet.strings[9])) {
                requestedAll = true;
            }
            if (name.equalsIgnoreCase(ProtocolVersionSet.strings[7]) || name.equalsIgnoreCase(ProtocolVersionSet.strings[3]) || name.equalsIgnoreCase(ProtocolVersionSet.strings[11])) {
                if (IBMJSSEProvider2.aliasesEnableAll) {
                    requestedAll = true;
                }
            }
        }
        // Adding the full range first puts it at the front; later steps add only names not already
        // present.
        if (requestedAll) {
            if (!names.contains(ProtocolVersion.SSL30.name)) {
                names.add(ProtocolVersion.SSL30.name);
            }
            if (!names.contains(ProtocolVersion.TLS10.name)) {
                names.add(ProtocolVersion.TLS10.name);
            }
            if (!names.contains(ProtocolVersion.TLS11.name)) {
                names.add(ProtocolVersion.TLS11.name);
            }
            if (!names.contains(ProtocolVersion.TLS12.name)) {
                names.add(ProtocolVersion.TLS12.name);
            }
        }
        // Version names match case-insensitively but are stored as the name of the constant
        // fromName returns, so different spellings of one version collapse to a single entry.
        for (int j = 0; j < vnames.length; ++j) {
            final String name = vnames[j];
            if (name.equalsIgnoreCase(ProtocolVersion.SSL30.name) || name.equalsIgnoreCase(ProtocolVersion.TLS10.name) || name.equalsIgnoreCase(ProtocolVersion.TLS11.name) || name.equalsIgnoreCase(ProtocolVersion.TLS12.name)) {
                if (!names.contains(ProtocolVersion.fromName(name).name)) {
                    names.add(ProtocolVersion.fromName(name).name);
                }
            }
            else if (name.equalsIgnoreCase(ProtocolVersionSet.strings[8])) {
                if (!names.contains(ProtocolVersion.TLS10.name)) {
                    names.add(ProtocolVersion.TLS10.name);
                }
            }
            else if (name.equalsIgnoreCase(ProtocolVersionSet.strings[3])) {
                if (!names.contains(ProtocolVersion.SSL30.name)) {
                    names.add(ProtocolVersion.SSL30.name);
                }
                if (!names.contains(ProtocolVersion.TLS10.name)) {
                    names.add(ProtocolVersion.TLS10.name);
                }
            }
            else if (name.equalsIgnoreCase(ProtocolVersionSet.strings[11])) {
                if (!names.contains(ProtocolVersion.SSL30.name)) {
                    names.add(ProtocolVersion.SSL30.name);
                }
                if (!names.contains(ProtocolVersion.TLS10.name)) {
                    names.add(ProtocolVersion.TLS10.name);
                }
                if (!names.contains(ProtocolVersion.TLS11.name)) {
                    names.add(ProtocolVersion.TLS11.name);
                }
                if (!names.contains(ProtocolVersion.TLS12.name)) {
                    names.add(ProtocolVersion.TLS12.name);
                }
            }
            else {
                // The all-versions name was already handled in the first pass, so here it is
                // skipped rather than rejected.
                if (name.equalsIgnoreCase(ProtocolVersionSet.strings[9])) {
                    continue;
                }
                throw new IllegalArgumentException(name + ProtocolVersionSet.strings[4]);
            }
        }
        // With SSLv3 disabled, SSL30 is dropped after expansion, so an alias that implies it still
        // yields its other versions; only a request that resolves to SSL30 alone fails.
        if (names.contains(ProtocolVersion.SSL30.name) && IBMJSSEProvider2.disableSSLv3) {
            if (ProtocolVersionSet.debug != null && Debug.isOn(ProtocolVersionSet.strings[5])) {
                System.out.println(ProtocolVersionSet.strings[2]);
            }
            final boolean removedSSLv3 = names.remove(ProtocolVersion.SSL30.name);
            if (names.size() == 0 && removedSSLv3) {
                throw new IllegalArgumentException(ProtocolVersionSet.strings[10]);
            }
        }
        return names;
    }
    
    /**
     * Checks each name against the active crypto policy, confirms it is one of the four known
     * versions, and converts it without duplicates. Only the first matching mode is checked: FIPS
     * allows only TLS10, then Suite B only TLS12, then getSp800131Mode value 1 only TLS12 and
     * value 2 TLS10 through TLS12. One disallowed name fails the whole call rather than being
     * skipped; in FIPS mode, [SSL30, TLS10] throws on SSL30.
     */
    private static ArrayList<ProtocolVersion> toVersionList(final ArrayList<String> names) {
        final ArrayList<ProtocolVersion> versions = new ArrayList<ProtocolVersion>();
        for (int i = 0; i < names.size(); ++i) {
            final String name = names.get(i);
            if (name == null) {
                throw new IllegalArgumentException(ProtocolVersionSet.strings[13]);
            }
            // Exact-case equals is enough here because resolveNames only emits names taken from
            // ProtocolVersion constants.
            if (CryptoPolicy.isFipsMode()) {
                if (!name.equals(ProtocolVersion.TLS10.name)) {
                    throw new IllegalArgumentException(ProtocolVersionSet.strings[15]);
                }
            }
            else if (CryptoPolicy.getSuiteBMode() != 0) {
                if (!name.equals(ProtocolVersion.TLS12.name)) {
                    throw new IllegalArgumentException(ProtocolVersionSet.strings[17]);
                }
            }
            else if (CryptoPolicy.getSp800131Mode() == 1) {
                if (!name.equals(ProtocolVersion.TLS12.name)) {
                    throw new IllegalArgumentException(ProtocolVersionSet.strings[14]);
                }
            }
            else if (CryptoPolicy.getSp800131Mode() == 2 && !name.equals(ProtocolVersion.TLS10.name) && !name.equals(ProtocolVersion.TLS11.name) && !name.equals(ProtocolVersion.TLS12.name)) {
                throw new IllegalArgumentException(ProtocolVersionSet.strings[16]);
            }
            if (!name.equalsIgnoreCase(ProtocolVersion.SSL30.name) && !name.equalsIgnoreCase(ProtocolVersion.TLS10.name) && !name.equalsIgnoreCase(ProtocolVersion.TLS11.name) && !name.equalsIgnoreCase(ProtocolVersion.TLS12.name)) {
                throw new IllegalArgumentException(name + ProtocolVersionSet.strings[4]);
            }
            if (!versions.contains(ProtocolVersion.fromName(name))) {
                versions.add(ProtocolVersion.fromName(name));
            }
        }
        // Disabled protocols are removed after the policy checks, so a disabled name that the
        // policy forbids still throws.
        return removeDisabled(versions);
    }
    
    /**
     * A null array is rejected here; an empty array passes through and produces an empty list.
     */
    private static ArrayList<ProtocolVersion> parseVersions(final String[] vnames) {
        if (vnames == null) {
            throw new IllegalArgumentException(ProtocolVersionSet.strings[1]);
        }
        return toVersionList(resolveNames(vnames));
    }
    
    /**
     * Removes each version named in IBMJSSEProvider2.disabledProtocols from the list in place and
     * returns the same list. The setting is a comma-separated list, optionally wrapped in one pair
     * of double quotes; tokens are trimmed, so a space after a comma does no harm. Tokens that
     * fromName rejects are logged when debugging and otherwise ignored. Removing every entry
     * leaves an empty list without error.
     */
    private static ArrayList<ProtocolVersion> removeDisabled(final ArrayList<ProtocolVersion> values) {
        final String disabled = IBMJSSEProvider2.disabledProtocols;
        if (disabled != null && !disabled.isEmpty()) {
            String argument = disabled;
            // The length check stops a value made of a single quote character from counting as
            // both opening and closing quote, which would make substring fail.
            if (argument.length() > 1 && argument.charAt(0) == '\"' && argument.charAt(argument.length() - 1) == '\"') {
                argument = argument.substring(1, argument.length() - 1);
            }
            final String[] tokens = argument.split(",");
            for (final String token : tokens) {
                try {
                    final ProtocolVersion removeItem = ProtocolVersion.fromName(token.trim());
                    values.remove(removeItem);
                }
                catch (IllegalArgumentException lae) {
                    if (ProtocolVersionSet.debug != null && Debug.isOn(ProtocolVersionSet.strings[5])) {
                        System.out.println(ProtocolVersionSet.strings[18] + token.trim());
                    }
                }
            }
        }
        return values;
    }
    
    /**
     * SSL20Hello never counts as supported, even if the list holds it; any other version is looked
     * up in the list.
     */
    boolean isSupported(final ProtocolVersion version) {
        if (version == ProtocolVersion.SSL20Hello) {
            return false;
        }
        return this.versions.contains(version);
    }
    
    /**
     * Returns the internal list itself, so a caller's changes alter this set but not its min, max
     * or preferred fields.
     */
    Collection<ProtocolVersion> getVersions() {
        return this.versions;
    }
    
    /**
     * Returns the last version, in the constructor's sorted order, before the first one whose id
     * exceeds versionBound.id. Returns null when the set is empty or its first id already exceeds
     * the bound. For example, with ids 769 and 771 and a bound of 770, the result is the 769
     * entry.
     */
    ProtocolVersion floorVersion(final ProtocolVersion versionBound) {
        ProtocolVersion floorVersion = null;
        for (final ProtocolVersion version : this.versions) {
            if (version.id > versionBound.id) {
                break;
            }
            floorVersion = version;
        }
        return floorVersion;
    }
    
    /**
     * Maps each version id back to a constant's name: 768, 769, 770 and 771 give SSL30, TLS10,
     * TLS11 and TLS12, and other ids add nothing. The result follows the sorted list order in a
     * fresh array.
     */
    synchronized String[] getVersionNames() {
        final Vector<String> v = new Vector<String>();
        for (final ProtocolVersion p : this.versions) {
            switch (p.id) {
                case 768: {
                    v.add(ProtocolVersion.SSL30.name);
                    break;
                }
                case 769: {
                    v.add(ProtocolVersion.TLS10.name);
                    break;
                }
                case 770: {
                    v.add(ProtocolVersion.TLS11.name);
                    break;
                }
                case 771: {
                    v.add(ProtocolVersion.TLS12.name);
                    break;
                }
            }
        }
        return v.toArray(new String[0]);
    }
    
    @Override
    public String toString() {
        return this.versions.toString();
    }
    
    /**
     * Returns one of the two shared instances built at class load, not a new set.
     */
    static ProtocolVersionSet forMode(final boolean fipsCompliant) {
        return fipsCompliant ? ProtocolVersionSet.fipsProtocols : ProtocolVersionSet.fallbackProtocols;
    }
    
    /**
     * Set equality that ignores order: each list must contain every entry of the other. Sizes are
     * not compared, so duplicates do not matter.
     */
    public boolean sameVersions(final ProtocolVersionSet otherVersionSet) {
        return this.versions.containsAll(otherVersionSet.versions) && otherVersionSet.versions.containsAll(this.versions);
    }
    
    /**
     * Compares versionSet with the set forMode would return for the same flag.
     */
    static boolean isCompatible(final ProtocolVersionSet versionSet, final boolean fipsCompliant) {
        return fipsCompliant ? ProtocolVersionSet.fipsProtocols.sameVersions(versionSet) : ProtocolVersionSet.fallbackProtocols.sameVersions(versionSet);
    }
    
    static ProtocolVersionSet getDefaultProtocols() {
        return ProtocolVersionSet.defaultProtocols;
    }
    
    static boolean isCustomized() {
        return ProtocolVersionSet.customized;
    }
    
    /**
     * Keeps the entries of originalSuppProtos that appear in configuredNames, in input order,
     * using exact case-sensitive matches. When none match, it logs under debugging and returns an
     * empty array, which the constructor turns into a set with NONE bounds. For example, if the
     * property listed only TLS12's name, filtering the four version names leaves just that one.
     */
    public static String[] filterSupported(final String[] originalSuppProtos) {
        final ArrayList<String> configuredProtocols = new ArrayList<String>();
        for (final String oneProto : originalSuppProtos) {
            if (ProtocolVersionSet.configuredNames.contains(oneProto)) {
                configuredProtocols.add(oneProto);
            }
        }
        if (configuredProtocols.size() == 0) {
            if (ProtocolVersionSet.debug != null && Debug.isOn(ProtocolVersionSet.strings[5])) {
                System.out.println(ProtocolVersionSet.strings[12]);
            }
            return new String[0];
        }
        final String[] filteredProtocols = new String[configuredProtocols.size()];
        for (int i = 0; i < filteredProtocols.length; ++i) {
            filteredProtocols[i] = configuredProtocols.get(i);
        }
        return filteredProtocols;
    }
    
    // Masks a single-character input once more; empty input comes back as it is.
    private static char[] decodeChars(final String encoded) {
        final char[] chars = encoded.toCharArray();
        int length;
        do {
            length = chars.length;
            if (length >= 2 || length == 0) {
                return chars;
            }
        } while (length == 0);
        chars[0] ^= 0x17;
        return chars;
    }
    
    // Removes the rotating five-value mask from every character; empty input gives the empty string.
    private static String decodeString(final char[] chars) {
        if (chars.length == 0) {
            return "";
        }
        int i = 0;
        do {
            final int key;
            switch (i % 5) {
                case 0: {
                    key = 45;
                    break;
                }
                case 1: {
                    key = 115;
                    break;
                }
                case 2: {
                    key = 100;
                    break;
                }
                case 3: {
                    key = 68;
                    break;
                }
                default: {
                    key = 23;
                    break;
                }
            }
            // The key cycles with period five, so characters 0 and 5 use the same key.
            chars[i] ^= key;
            ++i;
        } while (i < chars.length);
        // Interning lets equal results share one String instance.
        return new String(chars).intern();
    }
    
    static {
        // message table, kept encoded until class load
        final String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
        // The table must be filled first, because the debug option, the property name and every
        // message below are read from it.
        final String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; ++i) {
            decoded[i] = decodeString(decodeChars(encoded[i]));
        }
        strings = decoded;
        debug = Debug.getInstance(decodeString(decodeChars("")));
        // configuredNames and configError must be set before filterSupported and the constructors
        // run further down.
        ProtocolVersionSet.customized = false;
        ProtocolVersionSet.configuredNames = new ArrayList<String>();
        ProtocolVersionSet.configError = null;
        final String propertyName = ProtocolVersionSet.strings[19];
        // The property is read inside a privileged action, so only this code's permissions are
        // checked; an empty name skips the lookup and leaves configured null.
        String configured = propertyName.isEmpty() ? null : AccessController.doPrivileged(new GetPropertyAction(propertyName));
        if (ProtocolVersionSet.debug != null && Debug.isOn(ProtocolVersionSet.strings[5])) {
            System.out.println(decodeString(decodeChars("")) + configured);
        }
        // A non-empty value replaces the default names. Surrounding double quotes are stripped,
        // the rest is split on commas, each token is trimmed, and every token fromName accepts is
        // kept as written. A rejected token sets configError, so when several tokens are bad only
        // the last is reported.
        if (configured != null && configured.length() != 0) {
            if (configured.charAt(0) == '\"' && configured.charAt(configured.length() - 1) == '\"') {
                configured = configured.substring(1, configured.length() - 1);
            }
            final String[] configuredProtos = configured.split(",");
            for (int j = 0; j < configuredProtos.length; ++j) {
                configuredProtos[j] = configuredProtos[j].trim();
                try {
                    ProtocolVersion.fromName(configuredProtos[j]);
                    ProtocolVersionSet.configuredNames.add(configuredProtos[j]);
                }
                catch (IllegalArgumentException iae) {
                    ProtocolVersionSet.configError = new IllegalArgumentException(ProtocolVersionSet.strings[22] + configuredProtos[j] + ProtocolVersionSet.strings[20], iae);
                }
            }
            // In FIPS mode, once every token has parsed, any SSL20Hello or SSL30 entry is an
            // error, and the last such entry is the one recorded.
            if (ProtocolVersionSet.configError == null && CryptoPolicy.isFipsMode()) {
                for (final String proto : ProtocolVersionSet.configuredNames) {
                    if (ProtocolVersion.SSL20Hello.name.equals(proto) || ProtocolVersion.SSL30.name.equals(proto)) {
                        ProtocolVersionSet.configError = new IllegalArgumentException(ProtocolVersionSet.strings[22] + proto + ProtocolVersionSet.strings[21]);
                    }
                }
            }
            // This is set even when configError was recorded.
            ProtocolVersionSet.customized = true;
        }
        else if (CryptoPolicy.isFipsMode()) {
            ProtocolVersionSet.configuredNames.add(ProtocolVersion.TLS10.name);
        }
        else {
            ProtocolVersionSet.configuredNames.add(ProtocolVersion.SSL30.name);
            ProtocolVersionSet.configuredNames.add(ProtocolVersion.TLS10.name);
            ProtocolVersionSet.configuredNames.add(ProtocolVersion.TLS11.name);
            ProtocolVersionSet.configuredNames.add(ProtocolVersion.TLS12.name);
        }
        // Each mode fixes the default and FIPS sets directly and derives the fallback set by
        // filtering the same names through configuredNames. Every set is built through
        // parseVersions, so disableSSLv3, the policy checks and the disabled-protocols setting
        // apply here too. If configError was set, the first construction throws it and class
        // initialization fails.
        if (CryptoPolicy.isFipsMode()) {
            ProtocolVersionSet.defaultProtocols = new ProtocolVersionSet(new String[] { ProtocolVersion.TLS10.name });
            ProtocolVersionSet.fipsProtocols = new ProtocolVersionSet(new String[] { ProtocolVersion.TLS10.name });
            ProtocolVersionSet.fallbackProtocols = new ProtocolVersionSet(filterSupported(new String[] { ProtocolVersion.TLS10.name }));
        }
        else if (CryptoPolicy.getSp800131Mode() != 1 && CryptoPolicy.getSuiteBMode() == 0) {
            if (CryptoPolicy.getSp800131Mode() == 2) {
                ProtocolVersionSet.defaultProtocols = new ProtocolVersionSet(new String[] { ProtocolVersion.TLS10.name, ProtocolVersion.TLS11.name, ProtocolVersion.TLS12.name });
                ProtocolVersionSet.fipsProtocols = new ProtocolVersionSet(new String[] { ProtocolVersion.TLS10.name, ProtocolVersion.TLS11.name, ProtocolVersion.TLS12.name });
                ProtocolVersionSet.fallbackProtocols = new ProtocolVersionSet(filterSupported(new String[] { ProtocolVersion.TLS10.name, ProtocolVersion.TLS11.name, ProtocolVersion.TLS12.name }));
            }
            else {
                ProtocolVersionSet.defaultProtocols = new ProtocolVersionSet(new String[] { ProtocolVersion.SSL30.name, ProtocolVersion.TLS10.name, ProtocolVersion.TLS11.name, ProtocolVersion.TLS12.name });
                // Here the FIPS set is the same object as the default set, not a copy.
                ProtocolVersionSet.fipsProtocols = ProtocolVersionSet.defaultProtocols;
                ProtocolVersionSet.fallbackProtocols = new ProtocolVersionSet(filterSupported(new String[] { ProtocolVersion.SSL30.name, ProtocolVersion.TLS10.name, ProtocolVersion.TLS11.name, ProtocolVersion.TLS12.name }));
            }
        }
        else {
            // Suite B or getSp800131Mode value 1 leaves only TLS12.
            ProtocolVersionSet.defaultProtocols = new ProtocolVersionSet(new String[] { ProtocolVersion.TLS12.name });
            ProtocolVersionSet.fipsProtocols = new ProtocolVersionSet(new String[] { ProtocolVersion.TLS12.name });
            ProtocolVersionSet.fallbackProtocols = new ProtocolVersionSet(filterSupported(new String[] { ProtocolVersion.TLS12.name }));
        }
        if (ProtocolVersionSet.debug != null && Debug.isOn(ProtocolVersionSet.strings[5])) {
            System.out.println(decodeString(decodeChars("")) + ProtocolVersionSet.defaultProtocols);
            System.out.println(decodeString(decodeChars("")) + ProtocolVersionSet.fipsProtocols);
            System.out.println(decodeString(decodeChars("")) + ProtocolVersionSet.fallbackProtocols);
        }
    }
}
