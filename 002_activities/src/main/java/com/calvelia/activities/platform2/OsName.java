/*
 * Builds one descriptive record of the running operating system at class load from the os.name,
 * os.version and os.arch properties. It exposes the version and a human-readable platform name.
 * The constructor branches on the name prefix: Windows asks wmic for the product caption, Mac uses
 * a version table or system tools, Darwin uses a kernel-major table, and Linux or SunOS read
 * release files under /etc and /proc. A failing probe returns null or is swallowed, so the next
 * fallback runs, and the raw os.name is the last resort.
 */
package com.calvelia.activities.platform2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Data;

@SuppressWarnings("rawtypes")
public class OsName {

    /**
     * Keys are Double values of major.minor, so lookups need a double equal to the parsed version,
     * e.g. 10.14 for 10.14.6.
     */
    private static final Map macOsNamesByVersion = new HashMap();
    /**
     * Keyed by the Darwin kernel major version and read only by osXInfo.
     */
    private static final Map macOsNamesByMajor = new HashMap();

    /**
     * os.name prefixes that route to unixInfo; names matching none keep the plain os.name as the
     * platform name.
     */
    private static final List unixNames = new ArrayList();
    /**
     * Computed once in the static block after the tables are filled, because the constructor reads
     * them.
     */
    private static final OsName current;

    static {
        macOsNamesByVersion.put(new Double(10d), "Puma");
        macOsNamesByVersion.put(new Double(10.1), "Cheetah");
        macOsNamesByVersion.put(new Double(10.2), "Jaguar");
        macOsNamesByVersion.put(new Double(10.3), "Panther");
        macOsNamesByVersion.put(new Double(10.4), "Tiger");
        macOsNamesByVersion.put(new Double(10.5), "Leopard");
        macOsNamesByVersion.put(new Double(10.6), "Snow Leopard");
        macOsNamesByVersion.put(new Double(10.7), "Lion");
        macOsNamesByVersion.put(new Double(10.8), "Mountain Lion");
        macOsNamesByVersion.put(new Double(10.9), "Mavericks");
        macOsNamesByVersion.put(new Double(10.1), "Yosemite");
        macOsNamesByVersion.put(new Double(10.11), "El Captain");
        macOsNamesByVersion.put(new Double(10.12), "Sierra");
        macOsNamesByVersion.put(new Double(10.13), "High Sierra");
        macOsNamesByVersion.put(new Double(10.14), "Mojave");
        macOsNamesByVersion.put(new Double(10.15), "Catalina");
        macOsNamesByVersion.put(new Double(10.16), "Big Sur");
        macOsNamesByVersion.put(new Double(11), "Big Sur");
        macOsNamesByVersion.put(new Double(12), "Monterey");
        macOsNamesByVersion.put(new Double(12.1), "Monterey");

        macOsNamesByMajor.put(new Integer(5), "Puma");
        macOsNamesByMajor.put(new Integer(6), "Jaguar");
        macOsNamesByMajor.put(new Integer(7), "Panther");
        macOsNamesByMajor.put(new Integer(8), "Tiger");
        macOsNamesByMajor.put(new Integer(9), "Leopard");
        macOsNamesByMajor.put(new Integer(10), "Snow Leopard");
        macOsNamesByMajor.put(new Integer(11), "Lion");
        macOsNamesByMajor.put(new Integer(12), "Mountain Lion");
        macOsNamesByMajor.put(new Integer(13), "Mavericks");
        macOsNamesByMajor.put(new Integer(14), "Yosemite");
        macOsNamesByMajor.put(new Integer(15), "El Captain");
        macOsNamesByMajor.put(new Integer(16), "Sierra");
        macOsNamesByMajor.put(new Integer(17), "High Sierra");
        macOsNamesByMajor.put(new Integer(18), "Mojave");
        macOsNamesByMajor.put(new Integer(19), "Catalina");
        macOsNamesByMajor.put(new Integer(20), "Big Sur");
        macOsNamesByMajor.put(new Integer(21), "Monterey");

        unixNames.add("Linux");
        unixNames.add("SunOS");

        // Must stay last in the static block: the constructor path reads the tables above, and an
        // earlier call would see empty maps.
        current = new OsName(System.getProperty("os.name"), System.getProperty("os.version"), System.getProperty("os.arch"));
    }

    /**
     * Holds the result of whichever detection branch the constructor took; each branch assigns it
     * exactly once.
     */
    private final OsInfo info;

    private OsName(String name, String version, String arch) {

        if (name != null) {

            // Windows prefers the wmic caption as both name and platform name, and falls back to
            // os.name when the query yields nothing.
            if (name.startsWith("Windows")) {
                String windowsName;
                windowsName = readWindowsCaption();

                if (windowsName != null) {
                    info = new OsInfo(windowsName, version, arch, windowsName);
                } else {
                    info = new OsInfo(name, version, arch, name);
                }

            } else if (name.startsWith("Mac")) {
                // Mac versions go through macOsInfo, which can start sw_vers and awk, so class
                // loading on a Mac may wait on those processes.
                info = macOsInfo(name, version, arch);
            } else if (name.startsWith("Darwin")) {
                info = osXInfo(name, version, arch);
            } else {
                // Tests each prefix in order and stops at the first match, e.g. os.name Linux
                // matches the first entry.
                OsInfo unixOsInfo = null;
                for (int i = 0; i < unixNames.size(); i++) {
                    if (name.startsWith(unixNames.get(i).toString())) {
                        unixOsInfo = unixInfo(name, version, arch);
                        break;
                    }
                }

                if (unixOsInfo == null) {
                    info = new OsInfo(name, version, arch, name);
                } else {
                    info = unixOsInfo;
                }
            }
        } else {
            // A missing os.name still produces an OsInfo, with a null name and platform name.
            info = new OsInfo(name, version, arch, name);
        }
    }

    public static OsName current() {
        return current;
    }

    public String getVersion() {
        return info.getVersion();
    }

    public String getPlatformName() {
        return info.getPlatformName();
    }

    @Override
    public String toString() {
        return info.toString();
    }

    // Reads the Windows product caption via wmic
    private static String readWindowsCaption() {

        try {

            // Only non-blank trimmed output lines are kept, and the first one is expected in
            // key=value form.
            Process p = Runtime.getRuntime().exec("wmic os get Caption /value");

            BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));

            List arrayList = new ArrayList();

            String line;
            while ((line = in.readLine()) != null) {
                String trimmed = line.trim();
                if (TextUtils.hasText(trimmed)) {
                    arrayList.add(trimmed);
                }
            }

            //Capture 1st result
            if (arrayList.size() > 0) {
                String result = arrayList.get(0).toString();
                if (TextUtils.hasText(result)) {
                    // The greedy leading .* puts everything after the last = into group 1, e.g.
                    // Caption=Some Name gives Some Name.
                    Pattern p2 = Pattern.compile(".*=(.*)");
                    Matcher m2 = p2.matcher(result);

                    if (m2.matches()) {
                        return m2.group(1);
                    }
                }
            }

        } catch (Exception e) {
            // Ignored
        }

        // Reached when the command fails, prints nothing, or its first line has no =, so the
        // constructor falls back to os.name.
        return null;
    }

    private OsInfo macOsInfo(String name, String version, String arch) {

        String[] versionParts = version.split("\\.");
        // Only the first two parts count, e.g. 10.15.7 becomes 10.15.
        double versionShort = Double.parseDouble(versionParts[0] + "." + versionParts[1]);

        // Below 10 the raw version is shown; from 10.0 up to 10.11 the table name gets an OS X
        // prefix, e.g. 10.9.5 gives OS X Mavericks (10.9.5).
        if (versionShort < 10) {
            return new OsInfo(name, version, arch, "Mac OS " + version);
        } else if (versionShort < 10.12) {

            return new OsInfo(name, version, arch, "OS X " + macOsNamesByVersion.get(versionShort) + " (" +
                    version + ")");

        } else {

            // For 10.16 the first line of sw_vers -productVersion replaces version, e.g. 11.0.1
            // gives 11.0, found as Big Sur; if the command throws IOException, 10.16 itself is
            // looked up.
            if (versionShort == 10.16) {

                try {

                    Process p = Runtime.getRuntime().exec("sw_vers -productVersion");
                    BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
                    version = in.readLine();
                    versionParts = version.split("\\.");
                    versionShort = Double.parseDouble(versionParts[0] + "." + versionParts[1]);

                } catch (IOException ioe) {
                    // Ignored
                }

                if (macOsNamesByVersion.get(versionShort) != null) {

                    return new OsInfo(name, version, arch, "macOS " + macOsNamesByVersion.get(versionShort) + " (" +
                            version + ")");

                }

            } else {
                // From 10.12 on, only exact table hits return early, e.g. 12.1.0 gives macOS
                // Monterey (12.1.0).
                if (macOsNamesByVersion.containsKey(versionShort)) {

                    return new OsInfo(name, version, arch, "macOS " + macOsNamesByVersion.get(versionShort) + " (" +
                            version + ")");

                }
            }

            try {

                // Unlisted versions scan the bundled macOS license text with awk, which prints the
                // lines matching the agreement heading; the first printed line is parsed for the
                // release name.
                Process p = Runtime.getRuntime().exec(new String[]{"/usr/bin/awk",
                        "/SOFTWARE LICENSE AGREEMENT FOR macOS/",
                        "/System/Library/CoreServices/Setup Assistant.app/Contents/Resources/en.lproj/OSXSoftwareLicense.rtf"});

                // Waits for awk before reading its exit status; a nonzero exit prints the first
                // stderr line and falls through to the generic name.
                p.waitFor();

                if (p.exitValue() != 0) {
                    BufferedReader error = new BufferedReader(new InputStreamReader(p.getErrorStream()));
                    System.err.println(error.readLine());
                } else {
                    // Retrieve terms that will contain newer OS name
                    BufferedReader terms = new BufferedReader(new InputStreamReader(p.getInputStream()));

                    String s;
                    s = terms.readLine();
                    // Group 1 takes the word characters right after AGREEMENT FOR macOS on that
                    // line.
                    Pattern pt = Pattern.compile(".*AGREEMENT FOR macOS (\\w*).*");
                    // If awk printed nothing, s is null and the matcher call throws; the catch
                    // below reports it and the generic name is used.
                    Matcher m = pt.matcher(s);


                    if (m.matches()) {
                        return new OsInfo(name, version, arch, "macOS " + m.group(1) + " (" +
                                version + ")");
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }


            // The generic fallback keeps the full version, e.g. macOS (13.4).
            return new OsInfo(name, version, arch, "macOS (" + version + ")");
        }
    }

    private OsInfo osXInfo(String name, String version, String arch) {

        // Darwin versions map by kernel major, e.g. 19.6.0 gives OS X Catalina (19.6.0).
        String majorVersionStr = version.split("\\.")[0];

        return new OsInfo(name, version, arch, "OS X " + macOsNamesByMajor.get(
                Integer.parseInt(majorVersionStr)) + " (" + version + ")");

    }

    /**
     * Checks for the existence of various global files
     */
    private OsInfo unixInfo(String name, String version, String arch) {

        // Probes run in a fixed order, each only while info is still null: lsb-release,
        // system-release, the first /etc entry ending in -release, then one ending in _version,
        // then /etc/issue, then /proc/version, and finally os.name.
        OsInfo info = tryLsbRelease(name, version, arch);

        // Look for special files
        if (info == null) {
            info = readReleaseFile(name, version, arch, "/etc/system-release");
        }

        File etc = new File("/etc/");
        if (etc.exists()) {

            // Check release files

            if (info == null) {
                // findFileEndingWith takes the first entry File.listFiles returns, and that method
                // promises no order, so with several -release files any one may be read.
                info = readReleaseFile(name, version, arch, findFileEndingWith(etc, "-release"));
            }

            if (info == null) {
                info = readReleaseFile(name, version, arch, findFileEndingWith(etc, "_version"));
            }

            // Read issue file - if this is Linux we may not be able to get any information,
            // however the below code covers this
            if (info == null) {
                info = readReleaseFile(name, version, arch, "/etc/issue");
            }

        }

        // Unless /proc/version holds a PRETTY_NAME line, its first line becomes the platform name.
        File osRelease = new File("/proc/version");
        if (osRelease.exists()) {
            if (info == null) {
                info = readReleaseFile(name, version, arch, osRelease.getAbsolutePath());
            }
        }

        if (info == null) {
            info = new OsInfo(name, version, arch, name);
        }

        return info;
    }

    private String findFileEndingWith(File path, final String lookup) {
        File[] found = path.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(lookup);
            }
        });

        // Returns null when nothing matches, which readReleaseFile treats as no file.
        if (found.length > 0) {
            return found[0].getAbsolutePath();
        } else {
            return null;
        }

    }

    private OsInfo readReleaseFile(String name, String version, String arch, String path) {

        // A null path means no matching file was found; returning null lets unixInfo try the next
        // source.
        if (path == null) {
            return null;
        }

        if (new File(path).exists()) {
            try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
                return parseOsRelease(name, version, arch, reader);
            } catch (IOException ioe) {
                // Ignored
            }
        }

        return null;
    }

    /**
     * Returns the PRETTY_NAME value as soon as one appears; otherwise the file's first line
     * becomes the platform name, or null for an empty file.
     */
    OsInfo parseOsRelease(String name, String version, String arch, BufferedReader reader)
            throws IOException {

        String line;

        String firstLine = null;
        int count = 0;
        while ((line = reader.readLine()) != null) {

            if (count++ == 0) {
                firstLine = line;
            }

            if (line.startsWith("PRETTY_NAME")) {
                // Index 13 skips PRETTY_NAME= and the opening quote, and length - 1 drops the
                // closing quote, e.g. PRETTY_NAME="Some OS 1" gives Some OS 1.
                return new OsInfo(name, version, arch, line.substring(13, line.length() - 1));
            }
        }

        return new OsInfo(name, version, arch, firstLine);
    }

    /**
     * An IOException while reading yields null, so unixInfo moves on to the next probe.
     */
    private OsInfo tryLsbRelease(String name, String version, String arch) {

        String path = "/etc/lsb-release";

        if (new File(path).exists()) {

            try (BufferedReader reader = new BufferedReader(new FileReader(new File(path)))) {
                return parseLsbRelease(name, version, arch, reader);
            } catch (IOException ioe) {
                // Ignored
            }
        }

        return null;
    }

    /**
     * Both DISTRIB_DESCRIPTION and DISTRIB_CODENAME must appear or the result is null; a later
     * line with the same key overwrites an earlier one.
     */
    OsInfo parseLsbRelease(String name, String version, String arch, BufferedReader reader)
            throws IOException {

        String line;

        String description = null;
        String codeName = null;
        while ((line = reader.readLine()) != null) {

            if (line.startsWith("DISTRIB_DESCRIPTION")) {
                // Quotes are removed from the description but not from the codename, e.g.
                // DISTRIB_DESCRIPTION="Some OS 1" and DISTRIB_CODENAME=abc give Some OS 1 (abc).
                description = line.replaceFirst("DISTRIB_DESCRIPTION=", "").replace("\"", "");
            }

            if (line.startsWith("DISTRIB_CODENAME")) {
                codeName = line.replaceFirst("DISTRIB_CODENAME=", "");
            }
        }

        if (description != null && codeName != null) {
            return new OsInfo(name, version, arch, description + " (" + codeName + ")");
        } else {
            return null;
        }


    }

    @Data
    class OsInfo {
        private final String name;
        private final String version;
        private final String arch;
        private final String platformName;

        @Override
        public String toString() {
            return "OSName.OsInfo(name=" + getName() + ", version=" + getVersion() + ", arch=" + getArch()
                    + ", platformName=" + getPlatformName() + ")";
        }
    }

}
