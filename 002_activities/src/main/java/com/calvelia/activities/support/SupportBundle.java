/*
 * Builds a diagnostic zip archive in memory and writes it to a timestamped file in the target
 * directory. writeSupportBundle first adds a generated summary of the host, JVM and settings. It
 * then adds the newest log files, configuration copies, and selected state and backup files from
 * the user data directory and the application directory. Text and file entries both pass through
 * addBytesEntry, and listNewestFiles picks which files are taken. The file is created only after
 * the zip stream has closed, so a failure partway leaves no file.
 */
package com.calvelia.activities.support;

import com.calvelia.activities.platform2.DataDirectory;
import com.calvelia.activities.platform2.FileUtils;
import com.calvelia.activities.platform2.OsDetector;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.attribute.FileTime;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class SupportBundle {

    public static void writeSupportBundle(File targetDirectory) throws IOException {

        // The name starts with a fourteen-digit local timestamp, from year down to seconds, so
        // bundles sort by creation time.
        File zipFile = new File(targetDirectory,
                new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + "-activities-support.zip");

        // The archive is buffered here so that its compressed size so far can be checked against
        // the 3 MiB cap in the loops below.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try (ZipOutputStream zipOut = new ZipOutputStream(outputStream)) {

            String dataDir = DataDirectory.getPath();

            // Each line is "Key:value" ending in CRLF, and the entry is stamped with the current
            // time. The lock line adds the lock file's modification time when that file exists.
            addTextEntry("agent-info.txt",
                    "Version:0.9.8.96\r\n"
                    + "Dir:" + System.getProperty("currentDir") + "\r\n"
                    + "Working Dir:" + dataDir + "\r\n"
                    + "Has Lock File:" + ((new File(dataDir, "activities.lock").exists()) ? "true (" + new Date(new File(dataDir, "activities.lock").lastModified()) + ")" : "false") + "\r\n"
                    + "OS:" + OsDetector.getOsCode() + ((OsDetector.is32BitOs()) ? "-x86:" : "-x64:") + OsDetector.getOsInfo().getVersion() + "\r\n"
                    + "JVM:" + System.getProperty("java.home") + " (" + System.getProperty("java.version") + ((OsDetector.is32BitJvm()) ? "-x86)" : "-x64)") + "\r\n"
                    + "Name:" + HostIdentity.getHostName() + "\r\n"
                    + "User:" + System.getProperty("user.name") + "\r\n"
                    + "Identifier:" + HostIdentity.getIdentifier() + "\r\n"
                    + "API-KEY:" + ConfigStore.getValue("api-key") + "\r\n"
                    + "Incognito:" + Boolean.valueOf(ConfigStore.getStoredValue("incognito", "false")) + "\r\n"
                    + "IdentifierByUser:" + Boolean.valueOf(ConfigStore.getValue("identifier-by-user", "false")) + "\r\n",
                    System.currentTimeMillis(),
                    zipOut
            );

            // A name ending in "/" makes an empty directory entry. The next putNextEntry closes it
            // implicitly.
            zipOut.putNextEntry(new ZipEntry("userLogs/"));
            for(File logFile : listLogFiles(new File(dataDir, "logs"))) {
                addFileEntry("userLogs/" + logFile.getName(), logFile, logFile.lastModified(), zipOut);
                // The cap is checked after each file, so the last file taken can push the archive
                // past 3 MiB. The buffer is shared, so once the cap is passed, each later capped
                // loop still takes one file before it stops.
                if(outputStream.size() > 3 * 1024 * 1024) break;
            }

            zipOut.putNextEntry(new ZipEntry("appLogs/"));
            // On macOS, application logs come from a fixed system folder. Elsewhere they come from
            // the directory in the currentDir property. The config files below use the same
            // choice.
            for(File logFile : listLogFiles(new File((OsDetector.isMac()) ? "/Library/Application Support/calvelia/Activities" : System.getProperty("currentDir"), "logs"))) {
                addFileEntry("appLogs/" + logFile.getName(), logFile, logFile.lastModified(), zipOut);
                if(outputStream.size() > 3 * 1024 * 1024) break;
            }

            if (OsDetector.isWindows()) {
                File watcherLogFile = new File(System.getProperty("currentDir"), "ActivitiesWatcherService.wrapper.log");
                if (watcherLogFile.exists()) {
                    addFileEntry("ActivitiesWatcherService.wrapper.log", watcherLogFile, watcherLogFile.lastModified(), zipOut);
                }
            }

            // The application copy and the user copy share a file name, so the user copy is stored
            // as config-user.bin to keep the two entries apart.
            File appFile = new File((OsDetector.isMac()) ? "/Library/Application Support/calvelia/Activities" : System.getProperty("currentDir"), "config.bin");
            if (appFile.exists()) {
                addFileEntry("config.bin", appFile, appFile.lastModified(), zipOut);
            }
            File userFile = new File(dataDir, "config.bin");
            if (userFile.exists()) {
                addFileEntry("config-user.bin", userFile, userFile.lastModified(), zipOut);
            }

            File appPropertiesFile = new File((OsDetector.isMac()) ? "/Library/Application Support/calvelia/Activities" : System.getProperty("currentDir"), "config.properties");
            if (appPropertiesFile.exists()) {
                addFileEntry("config.properties", appPropertiesFile, appPropertiesFile.lastModified(), zipOut);
            }
            File userPropertiesFile = new File(dataDir, "config.properties");
            if (userPropertiesFile.exists()) {
                addFileEntry("config-user.properties", userPropertiesFile, userPropertiesFile.lastModified(), zipOut);
            }
            
            zipOut.putNextEntry(new ZipEntry("userFocus/"));
            // The filter admits only files named .etag, .focuses or .last, so the limit of 3 takes
            // every one that exists.
            for(File focusFile : listNewestFiles(new File(dataDir, "focus"), focus -> focus.getName().equals(".etag") || focus.getName().equals(".focuses") || focus.getName().equals(".last"), 3)) {
                addFileEntry("userFocus/" + focusFile.getName(), focusFile, focusFile.lastModified(), zipOut);
            }

            zipOut.putNextEntry(new ZipEntry("userClocks/"));
            for(File clockFile : listNewestFiles(new File(dataDir, "clocks"), clock -> clock.getName().startsWith("."), 10)) {
                addFileEntry("userClocks/" + clockFile.getName(), clockFile, clockFile.lastModified(), zipOut);
            }

            File autolockFile = new File(dataDir, ".autolock");
            if(autolockFile.exists()) {
                addFileEntry("autolock", autolockFile, autolockFile.lastModified(), zipOut);
            }

            File healthFile = new File(dataDir, ".health");
            if(healthFile.exists()) {
                addFileEntry("health", healthFile, healthFile.lastModified(), zipOut);
            }

            File confirmationFile = new File(dataDir, ".confirmations");
            if(confirmationFile.exists()) {
                addFileEntry("confirmations", confirmationFile, confirmationFile.lastModified(), zipOut);
            }

            // Only the two newest db-*.bin.backup files are taken, and they are also subject to
            // the size cap.
            for(File backupFile : listNewestFiles(new File(dataDir), backup -> backup.getName().startsWith("db-") && backup.getName().endsWith(".bin.backup"), 2)) {
                addFileEntry(backupFile.getName(), backupFile, backupFile.lastModified(), zipOut);
                if(outputStream.size() > 3 * 1024 * 1024) break;
            }

            // finish writes the zip central directory. The try block then closes the stream before
            // its bytes are copied out.
            zipOut.finish();
        }
        try (FileOutputStream zipFileOut = new FileOutputStream(zipFile); ByteArrayInputStream inputStream = new ByteArrayInputStream(outputStream.toByteArray())) {
            FileUtils.copyStream(inputStream, zipFileOut);
        }
    }

    private static List<File> listLogFiles(File dir) throws IOException {
        // The pattern accepts a .log name followed by any number of ".digit" suffixes, so
        // "app.log" and "app.log.3" match but "app.log.12" does not.
        return listNewestFiles(dir, log -> log.getName().matches(".*\\.log(\\.[0-9])*"), 10);
    }

    /**
     * Returns up to n matching regular files, newest modification time first. A missing or
     * unreadable directory, for which listFiles returns null, gives an empty list.
     */
    private static List<File> listNewestFiles(File dir, FileFilter fileFilter, int n) throws IOException {
        if(dir.listFiles(fileFilter) == null) return new ArrayList<>();
        try (Stream<File> stream = Arrays.asList(dir.listFiles(fileFilter)).stream()) {
            // The Files from one listing are distinct, so the toMap keys cannot collide. Sorting
            // by reversed timestamp puts the newest first before limit trims the list to n.
            return stream.filter(File::isFile)
                    .collect(Collectors.toMap(Function.identity(), File::lastModified))
                    .entrySet().stream()
                    .sorted(Collections.reverseOrder(Map.Entry.comparingByValue()))
                    .limit(n)
                    .map(Map.Entry::getKey)
                    .collect(Collectors.toList());
        }
    }

    private static void addFileEntry(String path, File file, long modificationTime, ZipOutputStream zipOut) throws IOException {

        // The whole file is read in 32 KiB chunks before any entry is opened, so a read failure
        // leaves no partial entry.
        try (FileInputStream fileInputStream = new FileInputStream(file)) {

            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] data = new byte[8192 * 4]; int length;
            while ((length = fileInputStream.read(data)) != -1) {
                buffer.write(data, 0, length);
            }

            addBytesEntry(path, buffer.toByteArray(), modificationTime, zipOut);

        }

    }

    private static void addTextEntry(String path, String content, long modificationTime, ZipOutputStream zipOut) throws IOException {
        addBytesEntry(path, content.getBytes(), modificationTime, zipOut);
    }

    private static void addBytesEntry(String path, byte[] data, long modificationTime, ZipOutputStream zipOut) throws IOException {

        ZipEntry zipEntry = new ZipEntry(path);
        // The same timestamp is written as the DOS time and as the extended creation, access and
        // modification times.
        zipEntry.setTime(modificationTime);
        zipEntry.setCreationTime(FileTime.fromMillis(modificationTime));
        zipEntry.setLastAccessTime(FileTime.fromMillis(modificationTime));
        zipEntry.setLastModifiedTime(FileTime.fromMillis(modificationTime));

        zipOut.putNextEntry(zipEntry);
        zipOut.write(data);
        zipOut.closeEntry();

    }

}
