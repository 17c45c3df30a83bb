package com.calvelia.activities.platform2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads an INI file, stores sections
 * Only supports reading; writing is not supported.
 */
public class IniParser {

    /**
     * The section name is everything between the brackets, trimmed, so "[]" gives an empty name.
     */
    private final static Pattern sectionPattern = Pattern.compile("\\s*\\[([^]]*)\\]\\s*");
    /**
     * The key stops at the first '=', so "a = b=c" yields key "a" and value "b=c".
     */
    private final static Pattern keyValuePattern = Pattern.compile("\\s*([^=]*)=(.*)");
    private final static Pattern lineMarkerPattern = Pattern.compile("==LINE\\:\\d+==");

    /**
     * Insertion-ordered, so sections and entries keep file order. A repeated section header merges
     * into the earlier section.
     */
    private final Map<String, Map<String, String>> sections = new LinkedHashMap<String, Map<String, String>>();
    private final File file;

    public IniParser(File file) throws IOException {
        this.file = file;
        // Read
        load(file);
    }

    /**
     * Loads the config entries of the given file into the sections.
     */
    public final void load(File configFile) throws IOException {
        // Can be called again. Entries merge into the existing sections, and later values replace
        // earlier ones for the same key.
        BufferedReader configReader = null;
        FileReader fileReader = null;
        try {
            String line, currentSectionName = null;
            Map<String, String> currentSection = null;

            configReader = new BufferedReader(fileReader = new FileReader(configFile));
            while ((line = configReader.readLine()) != null) {
                Matcher matcher = sectionPattern.matcher(line);
                if (matcher.matches()) {
                    // A section map is only created once a line follows its header, so a header
                    // with no lines leaves no section.
                    currentSectionName = matcher.group(1).trim();
                    continue;
                }
                if (currentSectionName != null) {
                    /* contains the key/value pairs */
                    Matcher keyValueMatcher = keyValuePattern.matcher(line);
                    if (keyValueMatcher.matches()) {
                        String key = keyValueMatcher.group(1).trim();
                        String value = keyValueMatcher.group(2).trim();
                        /* lets get the section from the INI file */
                        currentSection = sections.get(currentSectionName);
                        if (currentSection == null) {
                            sections.put(currentSectionName, currentSection = new LinkedHashMap<String, String>());
                        }
                        /* enter the key/value pair into the current section */
                        currentSection.put(key, value);
                    } else {
                        /* lines that neither contain tags/sections or key/value pairs are handled here */
                        currentSection = sections.get(currentSectionName);
                        // Unmatched lines, blank ones included, are kept under "==LINE:n==", where
                        // n is the section's entry count at that point. For example, after two
                        // keys the next raw line becomes "==LINE:2==".
                        if (currentSection == null) {
                            sections.put(currentSectionName, currentSection = new LinkedHashMap<String, String>());
                        }
                        /* store the raw line under a numbered line key */
                        currentSection.put("==LINE:" + currentSection.size() + "==", line);
                    }
                } else {
                    /* lines before the first section are stored in a dummy section */
                    currentSectionName = "==START-OF-FILE==";
                    // Setting the name here means only the first line before any header takes this
                    // branch. Later lines are parsed as key/value pairs under "==START-OF-FILE==".
                    currentSection = sections.get(currentSectionName);
                    if (currentSection == null) {
                        sections.put(currentSectionName, currentSection = new LinkedHashMap<String, String>());
                    }
                    /* store the raw line under a numbered line key */
                    currentSection.put("==LINE:" + currentSection.size() + "==", line);
                }
            }
        } finally {
            try {
                if (fileReader != null) {
                    fileReader.close();
                }
                if (configReader != null) {
                    configReader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns defaultValue when the section or the key is absent. A stored empty value is returned
     * as is.
     */
    public String getValue(String section, String key, String defaultValue) {
        Map<String, String> values = sections.get(section);
        if (values == null) {
            return defaultValue;
        } else {
            String value = values.get(key);
            return value != null ? value : defaultValue;
        }
    }
}
