package com.ibm.jsse2;

import java.security.AccessController;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Vector;

import sun.security.action.GetPropertyAction;

final class ProtocolVersionSet 
{
    private static final String[] strings;
    private final ArrayList<bc> versions;
    final bc minVersion;
    final bc maxVersion;
    final bc preferredVersion;
    static final Debug debug;
    private static boolean customized;
    private static ArrayList<String> configuredNames;
    private static IllegalArgumentException configError;
    private static ProtocolVersionSet defaultProtocols;
    private static ProtocolVersionSet fipsProtocols;
    private static ProtocolVersionSet fallbackProtocols;
    
    ProtocolVersionSet(String[] vnames) {
        this(parseVersions(vnames));
    }
    
    ProtocolVersionSet(final ArrayList<bc> v) {
        if (ProtocolVersionSet.configError != null) {
            throw ProtocolVersionSet.configError;
        }
        this.versions = v;
        if (this.versions.size() == 1 && this.versions.contains(bc.d)) {
            throw new IllegalArgumentException(ProtocolVersionSet.strings[0]);
        }
        if (this.versions.size() != 0) {
            Collections.sort(this.versions);
            this.minVersion = this.versions.get(0);
            this.maxVersion = this.versions.get(this.versions.size() - 1);
            this.preferredVersion = this.versions.get(0);
        }
        else {
            this.minVersion = bc.c;
            this.maxVersion = bc.c;
            this.preferredVersion = bc.c;
        }
    }
    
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
                if (IBMJSSEProvider2.f) {
                    requestedAll = true;
                }
            }
        }
        if (requestedAll) {
            if (!names.contains(bc.e.C)) {
                names.add(bc.e.C);
            }
            if (!names.contains(bc.f.C)) {
                names.add(bc.f.C);
            }
            if (!names.contains(bc.g.C)) {
                names.add(bc.g.C);
            }
            if (!names.contains(bc.h.C)) {
                names.add(bc.h.C);
            }
        }
        for (int j = 0; j < vnames.length; ++j) {
            final String name2 = vnames[j];
            if (name2.equalsIgnoreCase(bc.e.C) || name2.equalsIgnoreCase(bc.f.C) || name2.equalsIgnoreCase(bc.g.C) || name2.equalsIgnoreCase(bc.h.C)) {
                if (!names.contains(bc.a(name2).C)) {
                    names.add(bc.a(name2).C);
                }
            }
            else if (name2.equalsIgnoreCase(ProtocolVersionSet.strings[8])) {
                if (!names.contains(bc.f.C)) {
                    names.add(bc.f.C);
                }
            }
            else if (name2.equalsIgnoreCase(ProtocolVersionSet.strings[3])) {
                if (!names.contains(bc.e.C)) {
                    names.add(bc.e.C);
                }
                if (!names.contains(bc.f.C)) {
                    names.add(bc.f.C);
                }
            }
            else if (name2.equalsIgnoreCase(ProtocolVersionSet.strings[11])) {
                if (!names.contains(bc.e.C)) {
                    names.add(bc.e.C);
                }
                if (!names.contains(bc.f.C)) {
                    names.add(bc.f.C);
                }
                if (!names.contains(bc.g.C)) {
                    names.add(bc.g.C);
                }
                if (!names.contains(bc.h.C)) {
                    names.add(bc.h.C);
                }
            }
            else {
                if (name2.equalsIgnoreCase(ProtocolVersionSet.strings[9])) {
                    continue;
                }
                throw new IllegalArgumentException(name2 + ProtocolVersionSet.strings[4]);
            }
        }
        if (names.contains(bc.e.C) && IBMJSSEProvider2.d) {
            if (ProtocolVersionSet.debug != null && Debug.isOn(ProtocolVersionSet.strings[5])) {
                System.out.println(ProtocolVersionSet.strings[2]);
            }
            final boolean removedSSLv3 = names.remove(bc.e.C);
            if (names.size() == 0 && removedSSLv3) {
                throw new IllegalArgumentException(ProtocolVersionSet.strings[10]);
            }
        }
        return names;
    }
    
    private static ArrayList<bc> toVersionList(final ArrayList<String> names) {
        final ArrayList<bc> versions = new ArrayList<bc>();
        for (int i = 0; i < names.size(); ++i) {
            final String name = names.get(i);
            if (name == null) {
                throw new IllegalArgumentException(ProtocolVersionSet.strings[13]);
            }
            if (cb.a()) {
                if (!name.equals(bc.f.C)) {
                    throw new IllegalArgumentException(ProtocolVersionSet.strings[15]);
                }
            }
            else if (cb.e() != 0) {
                if (!name.equals(bc.h.C)) {
                    throw new IllegalArgumentException(ProtocolVersionSet.strings[17]);
                }
            }
            else if (cb.d() == 1) {
                if (!name.equals(bc.h.C)) {
                    throw new IllegalArgumentException(ProtocolVersionSet.strings[14]);
                }
            }
            else if (cb.d() == 2 && !name.equals(bc.f.C) && !name.equals(bc.g.C) && !name.equals(bc.h.C)) {
                throw new IllegalArgumentException(ProtocolVersionSet.strings[16]);
            }
            if (!name.equalsIgnoreCase(bc.e.C) && !name.equalsIgnoreCase(bc.f.C) && !name.equalsIgnoreCase(bc.g.C) && !name.equalsIgnoreCase(bc.h.C)) {
                throw new IllegalArgumentException(name + ProtocolVersionSet.strings[4]);
            }
            if (!versions.contains(bc.a(name))) {
                versions.add(bc.a(name));
            }
        }
        return removeDisabled(versions);
    }
    
    private static ArrayList<bc> parseVersions(final String[] vnames) {
        if (vnames == null) {
            throw new IllegalArgumentException(ProtocolVersionSet.strings[1]);
        }
        return toVersionList(resolveNames(vnames));
    }
    
    private static ArrayList<bc> removeDisabled(final ArrayList<bc> values) {
        final String disabled = IBMJSSEProvider2.e;
        if (disabled != null && !disabled.isEmpty()) {
            String argument = disabled;
            if (argument.length() > 1 && argument.charAt(0) == '\"' && argument.charAt(argument.length() - 1) == '\"') {
                argument = argument.substring(1, argument.length() - 1);
            }
            final String[] tokens = argument.split(",");
            for (final String token : tokens) {
                try {
                    final bc removeItem = bc.a(token.trim());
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
    
    boolean isSupported(final bc version) {
        if (version == bc.d) {
            return false;
        }
        return this.versions.contains(version);
    }
    
    Collection<bc> getVersions() {
        return this.versions;
    }
    
    bc floorVersion(final bc versionBound) {
        bc floorVersion = null;
        for (final bc pro : this.versions) {
            if (pro.z > versionBound.z) {
                break;
            }
            floorVersion = pro;
        }
        return floorVersion;
    }
    
    synchronized String[] getVersionNames() {
        final Vector<String> v = new Vector<String>();
        int counter = 0;
        for (final bc p : this.versions) {
            switch (p.z) {
                case 768: {
                    v.add(bc.e.C);
                    break;
                }
                case 769: {
                    v.add(bc.f.C);
                    break;
                }
                case 770: {
                    v.add(bc.g.C);
                    break;
                }
                case 771: {
                    v.add(bc.h.C);
                    break;
                }
            }
            ++counter;
        }
        return v.toArray(new String[0]);
    }
    
    @Override
    public String toString() {
        return this.versions.toString();
    }
    
    static ProtocolVersionSet forMode(final boolean fipsCompliant) {
        return fipsCompliant ? ProtocolVersionSet.fipsProtocols : ProtocolVersionSet.fallbackProtocols;
    }
    
    public boolean sameVersions(final ProtocolVersionSet otherVersionSet) {
        return this.versions.containsAll(otherVersionSet.versions) && otherVersionSet.versions.containsAll(this.versions);
    }
    
    static boolean isCompatible(final ProtocolVersionSet versionSet, final boolean fipsCompliant) {
        return fipsCompliant ? ProtocolVersionSet.fipsProtocols.sameVersions(versionSet) : ProtocolVersionSet.fallbackProtocols.sameVersions(versionSet);
    }
    
    static ProtocolVersionSet getDefaultProtocols() {
        return ProtocolVersionSet.defaultProtocols;
    }
    
    static boolean isCustomized() {
        return ProtocolVersionSet.customized;
    }
    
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
        final String[] filteredProtes = new String[configuredProtocols.size()];
        for (int i = 0; i < filteredProtes.length; ++i) {
            filteredProtes[i] = configuredProtocols.get(i);
        }
        return filteredProtes;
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
            chars[i] ^= key;
            ++i;
        } while (i < chars.length);
        return new String(chars).intern();
    }
    
    static {
        // message table, kept encoded until class load
        final String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
        final String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; ++i) {
            decoded[i] = decodeString(decodeChars(encoded[i]));
        }
        strings = decoded;
        debug = Debug.getInstance(decodeString(decodeChars("")));
        ProtocolVersionSet.customized = false;
        ProtocolVersionSet.configuredNames = new ArrayList<String>();
        ProtocolVersionSet.configError = null;
        final String propertyName = ProtocolVersionSet.strings[19];
        String configured = propertyName.isEmpty() ? null : AccessController.doPrivileged(new GetPropertyAction(ProtocolVersionSet.strings[19]));
        if (ProtocolVersionSet.debug != null && Debug.isOn(ProtocolVersionSet.strings[5])) {
            System.out.println(decodeString(decodeChars("")) + configured);
        }
        if (configured != null && configured.length() != 0) {
            if (configured.charAt(0) == '\"' && configured.charAt(configured.length() - 1) == '\"') {
                configured = configured.substring(1, configured.length() - 1);
            }
            final String[] configuredProtos = configured.split(",");
            for (int j = 0; j < configuredProtos.length; ++j) {
                configuredProtos[j] = configuredProtos[j].trim();
                try {
                    bc.a(configuredProtos[j]);
                    ProtocolVersionSet.configuredNames.add(configuredProtos[j]);
                }
                catch (IllegalArgumentException iae) {
                    ProtocolVersionSet.configError = new IllegalArgumentException(ProtocolVersionSet.strings[22] + configuredProtos[j] + ProtocolVersionSet.strings[20], iae);
                }
            }
            if (ProtocolVersionSet.configError == null && cb.a()) {
                for (final String proto : ProtocolVersionSet.configuredNames) {
                    if (bc.d.C.equals(proto) || bc.e.C.equals(proto)) {
                        ProtocolVersionSet.configError = new IllegalArgumentException(ProtocolVersionSet.strings[22] + proto + ProtocolVersionSet.strings[21]);
                    }
                }
            }
            ProtocolVersionSet.customized = true;
        }
        else if (cb.a()) {
            ProtocolVersionSet.configuredNames.add(bc.f.C);
        }
        else {
            ProtocolVersionSet.configuredNames.add(bc.e.C);
            ProtocolVersionSet.configuredNames.add(bc.f.C);
            ProtocolVersionSet.configuredNames.add(bc.g.C);
            ProtocolVersionSet.configuredNames.add(bc.h.C);
        }
        if (cb.a()) {
            ProtocolVersionSet.defaultProtocols = new ProtocolVersionSet(new String[] { bc.f.C });
            ProtocolVersionSet.fipsProtocols = new ProtocolVersionSet(new String[] { bc.f.C });
            ProtocolVersionSet.fallbackProtocols = new ProtocolVersionSet(filterSupported(new String[] { bc.f.C }));
        }
        else if (cb.d() != 1 && cb.e() == 0) {
            if (cb.d() == 2) {
                ProtocolVersionSet.defaultProtocols = new ProtocolVersionSet(new String[] { bc.f.C, bc.g.C, bc.h.C });
                ProtocolVersionSet.fipsProtocols = new ProtocolVersionSet(new String[] { bc.f.C, bc.g.C, bc.h.C });
                ProtocolVersionSet.fallbackProtocols = new ProtocolVersionSet(filterSupported(new String[] { bc.f.C, bc.g.C, bc.h.C }));
            }
            else {
                ProtocolVersionSet.defaultProtocols = new ProtocolVersionSet(new String[] { bc.e.C, bc.f.C, bc.g.C, bc.h.C });
                ProtocolVersionSet.fipsProtocols = ProtocolVersionSet.defaultProtocols;
                ProtocolVersionSet.fallbackProtocols = new ProtocolVersionSet(filterSupported(new String[] { bc.e.C, bc.f.C, bc.g.C, bc.h.C }));
            }
        }
        else {
            ProtocolVersionSet.defaultProtocols = new ProtocolVersionSet(new String[] { bc.h.C });
            ProtocolVersionSet.fipsProtocols = new ProtocolVersionSet(new String[] { bc.h.C });
            ProtocolVersionSet.fallbackProtocols = new ProtocolVersionSet(filterSupported(new String[] { bc.h.C }));
        }
        if (ProtocolVersionSet.debug != null && Debug.isOn(ProtocolVersionSet.strings[5])) {
            System.out.println(decodeString(decodeChars("")) + ProtocolVersionSet.defaultProtocols);
            System.out.println(decodeString(decodeChars("")) + ProtocolVersionSet.fipsProtocols);
            System.out.println(decodeString(decodeChars("")) + ProtocolVersionSet.fallbackProtocols);
        }
    }
}
