package com.calvelia.activities.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.calvelia.activities.StandInApi;
import com.calvelia.activities.TestWindows;
import com.calvelia.activities.installer.platform.PlatformManager;
import com.calvelia.activities.platform2.TextUtils;
import com.calvelia.activities.support.ConfigStore;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InstallerTest {

    private static byte[] payload() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("activities/activities"));
            zip.write("#!/bin/sh\n".getBytes());
            zip.putNextEntry(new ZipEntry("activities/lib/agent.jar"));
            zip.write(new byte[]{1, 2, 3});
        }
        return bytes.toByteArray();
    }

    @Test
    void installStepsAgainstTheStandIn(@TempDir Path dir) throws Exception {
        try (StandInApi standIn = new StandInApi(dir)) {
            Files.writeString(standIn.data.resolve("users.properties"), "bob=bob-password\n");
            Files.writeString(standIn.data.resolve("accounts.properties"), "key-solo=Solo|bob\n");
            System.setProperty("api-url", standIn.url());

            assertNull(ActivitiesClient.authenticate("bob", "guess".toCharArray()));
            assertEquals(TextUtils.getMessage("mainDialog.invalid-user-or-pass"), ActivitiesClient.getLastError());

            String token = ActivitiesClient.authenticate("bob", "bob-password".toCharArray());
            assertEquals("key-solo", Main.chooseAccount(ActivitiesClient.fetchAccounts(token)));

            Path install = dir.resolve("install");
            Properties remote = ActivitiesClient.loadConfiguration("key-solo");
            Main.install(install.toFile(), "key-solo", remote, false, new ByteArrayInputStream(payload()));

            assertTrue(Files.isExecutable(install.resolve("activities/activities")));
            assertTrue(Files.exists(install.resolve("activities/lib/agent.jar")));
            System.setProperty("currentDir", install.resolve("activities").toString());
            ConfigStore.load();
            assertEquals("key-solo", ConfigStore.getValue("api-key"));
            assertEquals(standIn.url(), ConfigStore.getValue("api-url"));
            assertTrue(standIn.received("installer-events").contains("\"type\":\"I\""));
        }
    }

    @Test
    void linuxInstallThenUninstall(@TempDir Path dir) throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display for the uninstall refusal (xvfb-run)");
        PlatformManager platform = PlatformManager.getInstance();
        File install = dir.toFile();
        File launcher = new File(install, "activities/activities");
        launcher.getParentFile().mkdirs();
        Files.writeString(launcher.toPath(), "#!/bin/sh\n");

        platform.installApp(install, false, false, false, null);
        File entry = new File(System.getenv("XDG_CONFIG_DIRS").split(":")[0], "autostart/calvelia-activities.desktop");
        assertTrue(platform.isInstalled(install));
        assertTrue(launcher.canExecute());
        assertTrue(Files.readString(entry.toPath()).contains("Exec=\"" + launcher.getAbsolutePath() + "\""));

        FutureTask<Integer> refusal = new FutureTask<>(() -> Main.uninstallFlow(new File(install, "elsewhere")));
        new Thread(refusal).start();
        assertTrue(TestWindows.click(TextUtils.getMessage("base.ok")), "the refusal shows");
        assertEquals(1, refusal.get(10, TimeUnit.SECONDS));
        assertTrue(entry.exists() && launcher.exists());

        List<Object> progress = new ArrayList<>();
        platform.uninstallApp(install, false, (source, value) -> progress.add(value instanceof String[] ? ((String[]) value)[0] : value));
        assertFalse(launcher.getParentFile().exists());
        assertFalse(entry.exists());
        assertEquals(List.of(TextUtils.getMessage("installer.uninstalling-services"), 10,
                TextUtils.getMessage("installer.uninstalling-application"), 20,
                TextUtils.getMessage("installer.uninstall-application"), 95), progress);
    }
}
