/*
 * Resolves configuration values from three layers of property files and keeps one editable set
 * that is written back to disk. load() must run first: loadFiles fills the default, remote and
 * user sets, each from an encrypted .bin file or else a plain .properties file, and it picks
 * activeProps and filePath according to the mode. getValue prefers remote values over defaults,
 * while getStoredValue puts the dev-mode and user values ahead of that chain. setValue and
 * applyHostConfig change only activeProps and then call save(), which rewrites the whole set
 * encrypted, and in dev mode also as a plain copy. All of this state is static and shared by every
 * caller.
 */
package com.calvelia.activities.support;

import com.calvelia.activities.AppConfig;
import com.calvelia.activities.api.dto.HostConfigDto;
import com.calvelia.activities.platform2.Crypto;
import com.calvelia.activities.platform2.DataDirectory;
import com.calvelia.activities.platform2.FileUtils;
import com.calvelia.activities.platform2.OsDetector;
import com.calvelia.activities.platform2.TextUtils;
import com.calvelia.activities.service.ActivityService;
import com.calvelia.activities.service.ServiceManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Loads configuration values from default, remote and user property files and stores the user values.
 */
public class ConfigStore {

    /**
     * Values from the installation default file; consulted only after the remote value (and, in
     * dev mode, the active value) is blank.
     */
    private static final Properties defaultProps = new Properties();
    /**
     * Values from the installation remote file; in getValue a non-blank value here wins over every
     * other source.
     */
    private static final Properties remoteProps = new Properties();
    /**
     * Values from the user file in the data directory; outside dev mode this is the same object as
     * activeProps, so edits show up here directly.
     */
    private static final Properties fileProps = new Properties();
    /**
     * Destination of save(): ./config.properties in dev mode, otherwise the user .bin path; set
     * only by loadFiles.
     */
    private static String filePath;
    /**
     * The set that setValue and applyHostConfig edit and save() writes; it is null until load()
     * has run, so those methods and the dev-mode lookups need load() first.
     */
    private static Properties activeProps;
    /**
     * Plain user file to remove after the next successful encrypted write; set only when user
     * settings are moved from .properties to .bin.
     */
    private static String pendingDeleteFile;

    /**
     * Returns the remote value for the given key. If there is none, the active (dev mode only)
     * value, then the default value and finally the fallback is returned.
     *
     * @param key      The key to look up in the properties file.
     * @param fallback The value to return if the key is not found in any of the properties files.
     * @return The value of the property with the given key.
     */
    public static String getValue(String key, String fallback) {
        // Blank counts as missing at every step, so an empty remote entry falls through rather
        // than hiding the default. Example: remote "", default "60" and fallback "30" give "60";
        // if the default is also blank, the result is "30".
        String value = remoteProps.getProperty(key);
        if (TextUtils.isBlank(value)) {
            // In dev mode the locally edited value sits between the remote and default values.
            if (AppConfig.devMode) {
                value = activeProps.getProperty(key);
                if (TextUtils.hasText(value)) {
                    return value;
                }
            }

            value = defaultProps.getProperty(key);
            if (TextUtils.isBlank(value)) {
                value = fallback;
            }
        }

        return value;
    }

    /**
     * Returns null when no layer has a non-blank value.
     */
    public static String getValue(String key) {
        return getValue(key, null);
    }

    /**
     * Unlike getValue, the stored user value is checked before the remote one, so a saved user
     * setting overrides the remote file; only when the dev-mode and user values are both blank
     * does it fall back to the full getValue chain.
     */
    public static String getStoredValue(String key, String fallback) {
        String value = null;
        if (AppConfig.devMode) {
            value = activeProps.getProperty(key);
        }

        if (TextUtils.isBlank(value)) {
            value = fileProps.getProperty(key);
            if (TextUtils.isBlank(value)) {
                value = getValue(key, fallback);
            }
        }

        return value;
    }

    public static String getStoredValue(String key) {
        return getStoredValue(key, null);
    }

    /**
     * This function sets the value of a key in the properties file, or removes the key if the value is blank.
     *
     * @param key   The key of the property to set.
     * @param value The value to be stored in the properties file.
     */
    public static void setValue(String key, String value) {
        // A blank value removes the key instead of storing an empty string, which lookups would
        // treat as missing anyway; each call saves the whole set at once.
        if (TextUtils.isBlank(value)) {
            activeProps.remove(key);
        } else {
            activeProps.setProperty(key, value);
        }

        save();
    }

    /**
     * This function is used to apply the configuration of the host to the local properties file.
     *
     * @param config The configuration of the host.
     */
    public static void applyHostConfig(HostConfigDto config) {
        // Properties rejects null values, so the config hash must be non-null, or this throws
        // NullPointerException before anything is saved.
        activeProps.setProperty("config-hash", config.getConfigHash());
        // Flags such as incognito and monitor keep their previously stored value when the host
        // sends none.
        if (config.getIncognito() != null) {
            activeProps.setProperty("incognito", config.getIncognito().toString());
        }

        if (config.getToMonitor() != null) {
            activeProps.setProperty("monitor", config.getToMonitor().toString());
        }

        // These settings fall back to fixed defaults when absent; configure below receives the
        // same defaults, so the stored and applied values agree.
        activeProps.setProperty("inactive-timeout", (config.getInactiveTimeout() != null) ? config.getInactiveTimeout().toString() : "180");
        activeProps.setProperty("absence-timeout", (config.getAbsenceTimeout() != null) ? config.getAbsenceTimeout().toString() : "180");
        activeProps.setProperty("notifications", (config.getNotifications() != null) ? config.getNotifications().toString() : "true");
        activeProps.setProperty("inactive-warning", (config.getInactiveWarning() != null) ? config.getInactiveWarning().toString() : "true");
        activeProps.setProperty("pause", (config.getPause() != null) ? config.getPause().toString() : "true");
        activeProps.setProperty("anticipate", (config.getAnticipate() != null) ? config.getAnticipate().toString() : "true");

        if (config.getConfirmWorkdayOnWeekend() != null) {
            activeProps.setProperty("confirm-work-on-weekend", config.getConfirmWorkdayOnWeekend().toString());
        }

        // When the host sends no value, -1 is stored here, matching the -1 passed to configure.
        activeProps.setProperty("confirm-work-after-minutes", (config.getConfirmWorkAfterMinutesOfDay() != null) ? config.getConfirmWorkAfterMinutesOfDay().toString() : "-1");
        activeProps.setProperty("notify-after-unniterrupted-minutes", (config.getNotifyAfterUninterruptedMinutes() != null) ? config.getNotifyAfterUninterruptedMinutes().toString() : "-1");

        // Enabled features are stored only as "true"; a disabled feature has its key removed, so
        // readers see it as blank rather than "false".
        if (config.isAutoLockEnabled()) {
            activeProps.setProperty("autolock", "true");
        } else {
            activeProps.remove("autolock");
        }

        // The limit is both persisted and pushed to ServiceManager right away; a null clears both.
        if (config.getAutoLockRequestMax() != null) {
            activeProps.setProperty("autolock-request-max", config.getAutoLockRequestMax().toString());
            ServiceManager.getInstance().setAutolockRequestMax(config.getAutoLockRequestMax());
        } else {
            activeProps.remove("autolock-request-max");
            ServiceManager.getInstance().setAutolockRequestMax(null);
        }

        if (config.getStartOfDayInMinutes() != null) {
            activeProps.setProperty("start-of-day-in-minutes", config.getStartOfDayInMinutes().toString());
            ServiceManager.getInstance().setStartOfDayMinutes(config.getStartOfDayInMinutes());
        } else {
            activeProps.remove("start-of-day-in-minutes");
            ServiceManager.getInstance().setStartOfDayMinutes(null);
        }

        if (config.isFocusEnabled()) {
            activeProps.setProperty("focus", "true");
        } else {
            activeProps.remove("focus");
        }

        if (config.isBlockerEnabled()) {
            activeProps.setProperty("blocker", "true");
        } else {
            activeProps.remove("blocker");
        }

        if (config.isAutoPauseEnabled()) {
            activeProps.setProperty("auto-pause", "true");
        } else {
            activeProps.remove("auto-pause");
        }

        if (config.isSimpleActivitiesEnabled()) {
            activeProps.setProperty("simple-activities", "true");
        } else {
            activeProps.remove("simple-activities");
        }

        // These keys are dropped on every apply, whatever the config contains.
        activeProps.remove("custom-absences");
        activeProps.remove("auto-logoff");
        activeProps.remove("user.prefs.focus-widget.offset");

        final Map customAbsences = config.getCustomAbsences();
        final Map inactiveExclusions = config.getInactiveExclusions();
        final Map classifiers = config.getDomainClassifiers();
        final Map ids = config.getDetailedIdentifiers();
        // custom-data is written only when at least one of the four maps has entries; all four,
        // null ones included, are stored together as one Base64 string, and when all are empty or
        // null the old entry is removed.
        if ((customAbsences != null && !customAbsences.isEmpty()) || (inactiveExclusions != null && !inactiveExclusions.isEmpty())
                || (classifiers != null && !classifiers.isEmpty())
                || (ids != null && !ids.isEmpty())) {
            Map<String, Object> dataObjectMap = new HashMap<>();
            dataObjectMap.put("custom-absences", customAbsences);
            dataObjectMap.put("inactive-exclusions", inactiveExclusions);
            dataObjectMap.put("domain-classifiers", classifiers);
            dataObjectMap.put("detailed-identifiers", ids);

            activeProps.setProperty("custom-data", SerializationUtil.serialize((Serializable) dataObjectMap));

        } else {
            activeProps.remove("custom-data");
        }

        // Saving comes before the services are reconfigured, so the new values are already on disk
        // when configure runs.
        save();

        // Null values get the same defaults that were stored above; the ignore-absences flag comes
        // from ServiceManager, not from the host config.
        ActivityService.getInstance().configure(false,
                (config.getToMonitor() != null) ? config.getToMonitor() : true,
                config.isSimpleActivitiesEnabled(),
                ((config.getInactiveTimeout() != null) ? config.getInactiveTimeout() : 180),
                (config.getInactiveWarning() != null) ? config.getInactiveWarning() : true,
                ServiceManager.getInstance().isIgnoreAbsences(),
                ((config.getAbsenceTimeout() != null) ? config.getAbsenceTimeout() : 180),
                customAbsences, inactiveExclusions,
                (config.getConfirmWorkdayOnWeekend() != null) ? config.getConfirmWorkdayOnWeekend() : true,
                (config.getConfirmWorkAfterMinutesOfDay() != null) ? config.getConfirmWorkAfterMinutesOfDay() : -1,
                (config.getNotifyAfterUninterruptedMinutes() != null) ? config.getNotifyAfterUninterruptedMinutes() : -1);

        // The classifier and identifier maps are passed on as received, possibly null.
        EmbedResolver.loadProviders(classifiers);
        ServiceManager.getInstance().setDetailedIdentifiers(ids);
    }

    /**
     * It writes the properties to a file.
     */
    private static void save() {
        if (saveEnabled) {
            // Dev mode writes two files independently, the plain properties at filePath and an
            // encrypted copy at ./config.bin in the working directory; a failure in one is ignored
            // and does not stop the other.
            if (AppConfig.devMode) {
                try ( OutputStream output = new FileOutputStream(filePath)) {
                    activeProps.store(output, null);

                } catch (IOException io) {
                }

                try ( ByteArrayOutputStream objectData = new ByteArrayOutputStream()) {
                    activeProps.store(objectData, null);
                    try ( FileOutputStream fos = new FileOutputStream("./config.bin")) {
                        // The stored properties text is encrypted with AppConfig.keyBytes, the
                        // same key loadFiles uses to decrypt .bin files.
                        final byte[] sealed = Crypto.encrypt(objectData.toByteArray(), AppConfig.keyBytes);
                        fos.write(sealed);
                        fos.flush();
                    }

                } catch (Exception ex) {
                }

            } else {
                try ( ByteArrayOutputStream objectData = new ByteArrayOutputStream()) {
                    activeProps.store(objectData, null);
                    try ( FileOutputStream fos = new FileOutputStream(filePath)) {
                        final byte[] sealed = Crypto.encrypt(objectData.toByteArray(), AppConfig.keyBytes);
                        fos.write(sealed);
                        fos.flush();
                    }
                    // Reached only when the encrypted write did not throw, so the plain file is
                    // deleted only once its replacement exists; the marker is then cleared so
                    // later saves skip this step.
                    if (pendingDeleteFile != null) {
                        new File(pendingDeleteFile).delete();
                        pendingDeleteFile = null;
                    }
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Loads the default and remote configuration from the installation directory and the
     * user configuration from the data directory.
     */
    public static void load() {
        // The user path has no extension; loadFiles appends .bin or .properties.
        String userPath = DataDirectory.getPath() + File.separatorChar + "config";
        // On macOS the installation files come from a fixed system directory; elsewhere they come
        // from the directory in the currentDir system property.
        if (OsDetector.isMac()) {
            loadFiles(userPath, "/Library/Application Support/calvelia/Activities/config",
                    "/Library/Application Support/calvelia/Activities/config_remote");

        } else {
            loadFiles(userPath, System.getProperty("currentDir") + File.separatorChar + "config",
                    System.getProperty("currentDir") + File.separatorChar + "config_remote");
        }
    }

    /**
     * Each of the three sources is read the same way: the encrypted .bin if it exists and decrypts
     * and parses, otherwise the plain .properties; a missing or unreadable file leaves that set as
     * it was.
     */
    private static void loadFiles(String userPath, String defaultPath, String remotePath) {
        boolean defaultLoaded = false;
        boolean remoteLoaded = false;
        boolean userProfileLoaded = false;

        try {
            File binFile = new File(defaultPath + ".bin");
            if (binFile.exists()) {
                try ( FileInputStream objectData = new FileInputStream(binFile)) {
                    // new String without a charset decodes the decrypted bytes with the platform
                    // default charset.
                    String objectString = new String(Crypto.decrypt(FileUtils.readBytes(objectData),
                            AppConfig.keyBytes));
                    defaultProps.load(new StringReader(objectString));
                    defaultLoaded = true;
                } catch (Exception ex) {
                }
            }

            // The plain file is also tried when a .bin exists but fails to decrypt or parse.
            if (!defaultLoaded) {
                try ( FileInputStream fis = new FileInputStream(defaultPath + ".properties")) {
                    defaultProps.load(fis);
                }
            }

        } catch (IOException ex) {
        }

        try {
            File binFile = new File(remotePath + ".bin");
            if (binFile.exists()) {
                try ( FileInputStream objectData = new FileInputStream(binFile)) {
                    String objectString = new String(Crypto.decrypt(FileUtils.readBytes(objectData),
                            AppConfig.keyBytes));
                    remoteProps.load(new StringReader(objectString));
                    remoteLoaded = true;
                } catch (Exception ex) {
                }
            }

            if (!remoteLoaded) {
                try ( FileInputStream fis = new FileInputStream(remotePath + ".properties")) {
                    remoteProps.load(fis);
                }
            }

        } catch (IOException ex) {
        }

        try {
            File binFile = new File(userPath + ".bin");
            if (binFile.exists()) {
                try ( FileInputStream objectData = new FileInputStream(binFile)) {
                    String objectString = new String(Crypto.decrypt(FileUtils.readBytes(objectData),
                            AppConfig.keyBytes));
                    fileProps.load(new StringReader(objectString));
                    userProfileLoaded = true;
                } catch (Exception ex) {
                }
            }

            // userProfileLoaded stays false when the user settings came from the plain file or
            // from nowhere, and that decides the migration below.
            if (!userProfileLoaded) {
                try ( FileInputStream fis = new FileInputStream(userPath + ".properties")) {
                    fileProps.load(fis);
                }
            }

        } catch (IOException ex) {
        }

        // Dev mode edits a separate set kept in ./config.properties, so fileProps stays untouched;
        // the immediate save() also writes ./config.bin.
        if (AppConfig.devMode) {
            filePath = "./config.properties";
            activeProps = new Properties();

            try ( FileInputStream fis = new FileInputStream(filePath)) {
                activeProps.load(fis);
            } catch (IOException io) {
            }
            save();

        } else {
            filePath = userPath + ".bin";
            // Outside dev mode, edits go straight into fileProps and save() writes them to the
            // .bin path.
            activeProps = fileProps;

            // an unreadable settings file is kept rather than replaced by empty settings
            if (!userProfileLoaded && !new File(filePath).exists()) {
                // Any plain user file has already been loaded into fileProps; saving writes those
                // values encrypted to the .bin path and then deletes the plain file, and with no
                // plain file either, it creates a .bin holding an empty set.
                pendingDeleteFile = userPath + ".properties";
                save();
            }
        }
    }

    private static boolean saveEnabled = true;

}
