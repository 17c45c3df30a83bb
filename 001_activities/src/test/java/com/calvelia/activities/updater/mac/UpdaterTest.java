package com.calvelia.activities.updater.mac;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.calvelia.activities.StandInApi;
import com.calvelia.activities.installer.Version;
import com.calvelia.activities.platform2.Crypto;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdaterTest {

    private static final Path MOTHER = Path.of("/Library/Application Support/calvelia/Activities");

    private static String plist(String version) {
        return "<plist version=\"1.0\"><dict>\n<key>CFBundleShortVersionString</key>\n<string>" + version + "</string>\n</dict></plist>\n";
    }

    /** A release zip of the agent's folder in the stand-in's data */
    private static void release(StandInApi standIn, String version) throws Exception {
        Files.createDirectories(standIn.data.resolve("releases"));
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(standIn.data.resolve("releases/activities-" + version + ".zip").toFile()))) {
            zip.putNextEntry(new ZipEntry("activities/"));
            zip.putNextEntry(new ZipEntry("activities/Contents/"));
            zip.putNextEntry(new ZipEntry("activities/Contents/version.plist"));
            zip.write(plist(version).getBytes());
            zip.putNextEntry(new ZipEntry("activities/NEW.txt"));
            zip.write("new".getBytes());
        }
    }

    /** Runs the updater on the app folder; its output when it fails */
    private static String update(Path app) throws Exception {
        Path log = Files.createTempFile("updater", ".log");
        Process updater = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), Main.class.getName(), app.toString())
                .redirectErrorStream(true).redirectOutput(log.toFile()).start();
        return updater.waitFor() == 0 ? "" : Files.readString(log);
    }

    @Test
    void newerReleasesAreAppliedKeepingTheInstallationIdAndA304ChangesNothing(@TempDir Path dir) throws Exception {
        assumeTrue("root".equals(System.getProperty("user.name")), "the updater keeps its files under /Library: run as root");
        try (StandInApi standIn = new StandInApi(dir)) {
            release(standIn, "9.9.9");
            Files.createDirectories(MOTHER);
            Files.deleteIfExists(MOTHER.resolve("config.bin"));
            Files.writeString(MOTHER.resolve("config.properties"), "api-url=" + standIn.url() + "\napi-key=key-acme-1\n");
            Path app = Files.createDirectories(dir.resolve("opt/activities/Contents")).getParent();
            Files.writeString(app.resolve("Contents/version.plist"), plist("0.9.8.96"));
            Files.writeString(app.resolve("activities"), "#!/bin/sh\n");
            try {
                assertEquals("", update(app));
                assertTrue(Files.readString(app.resolve("Contents/version.plist")).contains("9.9.9"));
                assertEquals("new", Files.readString(app.resolve("NEW.txt")));
                byte[] config = Files.readAllBytes(MOTHER.resolve("config.bin"));
                Properties properties = new Properties();
                properties.load(new StringReader(new String(Crypto.decrypt(config, Version.SECRET))));
                assertTrue(properties.containsKey("installation-identification"));

                release(standIn, "9.9.10");
                assertEquals("", update(app));
                assertTrue(Files.readString(app.resolve("Contents/version.plist")).contains("9.9.10"));
                assertArrayEquals(config, Files.readAllBytes(MOTHER.resolve("config.bin")), "the installation keeps its id");

                Files.writeString(app.resolve("NEW.txt"), "kept");
                assertEquals("", update(app));
                assertEquals("kept", Files.readString(app.resolve("NEW.txt")));
                assertArrayEquals(config, Files.readAllBytes(MOTHER.resolve("config.bin")));
            } finally {
                Files.deleteIfExists(MOTHER.resolve("config.bin"));
                Files.deleteIfExists(MOTHER.resolve("config.properties"));
            }
        }
    }
}
