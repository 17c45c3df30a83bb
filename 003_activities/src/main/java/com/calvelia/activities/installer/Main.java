package com.calvelia.activities.installer;

import com.calvelia.activities.desktop.IOUtils;
import com.calvelia.activities.desktop.toolkit.UiToolkit;
import com.calvelia.activities.desktop.ui.CheckBox;
import com.calvelia.activities.desktop.ui.Field;
import com.calvelia.activities.desktop.ui.LoginDialog;
import com.calvelia.activities.desktop.ui.MessageDialog;
import com.calvelia.activities.desktop.ui.SelectAccountDialog;
import com.calvelia.activities.desktop.ui.WaitingDialog;
import com.calvelia.activities.installer.platform.PlatformManager;
import com.calvelia.activities.platform2.Crypto;
import com.calvelia.activities.platform2.MachineId;
import com.calvelia.activities.platform2.OsDetector;
import com.calvelia.activities.platform2.TextUtils;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Map;
import java.util.Observer;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.UIManager;

/**
 * The installer: sign-in, account, installer version check, remote configuration, install and install report.
 * Start: installer.Main [&lt;install dir&gt;], or installer.Main -uninstall [&lt;install dir&gt;].
 */
public final class Main {

    public static Logger LOGGER = Logger.getLogger("Installer");
    /** The agent's files (its jar, libraries and launcher), packed by the build onto the installer's class path */
    public static final String PAYLOAD = "activities-payload.zip";
    private static final String PORTAL = "https://portal.example";

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        LOGGER.setLevel(InstallerConstants.verboseLogging ? Level.ALL : Level.INFO);
        boolean uninstall = args.length > 0 && "-uninstall".equals(args[0]);
        int dirArg = uninstall ? 1 : 0;
        PlatformManager platform = PlatformManager.getInstance();
        File dir = new File(args.length > dirArg ? args[dirArg] : platform.getDefaultDir()).getAbsoluteFile();

        UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
        UiToolkit.installClipboardShortcuts();
        platform.updateGUIIcon(UiToolkit.appIcon.getImage());
        try {
            platform.checkRequeriments(!uninstall);
        } catch (RequerimentException e) {
            if (!e.isIgnorable()) {
                MessageDialog.showError(null, TextUtils.getMessage("installer.title"), e.getMessage());
                System.exit(1);
            } else if (MessageDialog.showWarning(null, TextUtils.getMessage("installer.title"), e.getMessage()) != MessageDialog.OPTION_YES) {
                System.exit(1);
            }
        }
        System.exit(uninstall ? uninstallFlow(dir) : installFlow(dir));
    }

    private static int installFlow(File defaultDir) throws Exception {
        String[] token = new String[1];
        new LoginDialog(null, PORTAL) {
            @Override
            protected String logon(WaitingDialog waitingDialog, String user, char[] password) {
                try {
                    token[0] = ActivitiesClient.authenticate(user, password);
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "Sign-in failed", e);
                    return TextUtils.getMessage("mainDialog.server-connection-problems");
                }
                return token[0] == null ? ActivitiesClient.getLastError() : null;
            }
        }.setVisible(true);
        if (token[0] == null) {
            return 1;
        }
        Map<String, String> accounts = ActivitiesClient.fetchAccounts(token[0]);
        if (accounts.isEmpty()) {
            MessageDialog.showError(null, TextUtils.getMessage("installer.title"), TextUtils.getMessage("installer.no-account"));
            return 1;
        }
        String apiKey = chooseAccount(accounts);
        if (apiKey == null) {
            return 1;
        }
        if (!InstallerConstants.skipUpdateCheck && !ActivitiesClient.isInstallerUpToDate(apiKey)) {
            if (ActivitiesClient.getLastError() != null) {
                MessageDialog.showError(null, TextUtils.getMessage("installer.title"), ActivitiesClient.getLastError());
                return 1;
            }
            LOGGER.info("A newer installer is available.");
            if (MessageDialog.showWarning(null, TextUtils.getMessage("installer.title"),
                    TextUtils.getMessage("installer.outdated", PORTAL)) != MessageDialog.OPTION_YES) {
                return 1;
            }
        }
        Properties remote = ActivitiesClient.loadConfiguration(apiKey);
        if (remote == null) {
            MessageDialog.showError(null, TextUtils.getMessage("installer.title"), TextUtils.getMessage("mainDialog.server-connection-problems"));
            return 1;
        }

        JTextField dirField = new JTextField(defaultDir.getAbsolutePath());
        CheckBox clearData = new CheckBox(TextUtils.getMessage("installer.clear-data"), false);
        if (MessageDialog.showQuestion(null, TextUtils.getMessage("installer.title"), TextUtils.getMessage("installer.install.question"),
                new JComponent[]{new Field("installer.dir", null, dirField), clearData}) != MessageDialog.OPTION_YES) {
            return 1;
        }
        File dir = new File(dirField.getText()).getAbsoluteFile();
        Exception failure = runWaiting(TextUtils.getMessage("installer.installing"),
                () -> install(dir, apiKey, remote, clearData.isSelected(), PlatformManager.getInstance().getOfflineInstallerFile(PAYLOAD)));
        if (failure != null) {
            MessageDialog.showError(null, TextUtils.getMessage("installer.title"), TextUtils.getMessage("installer.failed", String.valueOf(failure.getMessage())));
            return 1;
        }
        MessageDialog.showInfo(null, TextUtils.getMessage("installer.title"), TextUtils.getMessage("installer.installed", dir));
        return 0;
    }

    static int uninstallFlow(File dir) throws Exception {
        if (!PlatformManager.getInstance().isInstalled(dir)) {
            MessageDialog.showError(null, TextUtils.getMessage("installer.title"), TextUtils.getMessage("installer.not-installed", dir));
            return 1;
        }
        CheckBox clearData = new CheckBox(TextUtils.getMessage("installer.clear-data"), false);
        if (MessageDialog.showQuestion(null, TextUtils.getMessage("installer.title"), TextUtils.getMessage("installer.uninstall.question", dir),
                new JComponent[]{clearData}) != MessageDialog.OPTION_YES) {
            return 1;
        }
        Observer progress = (source, value) -> LOGGER.log(Level.INFO, "Uninstall: {0}",
                value instanceof String[] ? ((String[]) value)[0] : value);
        Exception failure = runWaiting(TextUtils.getMessage("installer.uninstalling-application"),
                () -> uninstall(dir, clearData.isSelected(), progress));
        if (failure != null) {
            MessageDialog.showError(null, TextUtils.getMessage("installer.title"), TextUtils.getMessage("installer.failed", String.valueOf(failure.getMessage())));
            return 1;
        }
        MessageDialog.showInfo(null, TextUtils.getMessage("installer.title"), TextUtils.getMessage("installer.uninstall-application"));
        return 0;
    }

    interface Step {
        void run() throws Exception;
    }

    /** Runs the step behind a waiting dialog, started once the dialog is open; the step's failure or null */
    private static Exception runWaiting(String message, Step step) {
        Exception[] failure = new Exception[1];
        WaitingDialog waiting = new WaitingDialog(message);
        waiting.addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                new Thread(() -> {
                    try {
                        step.run();
                    } catch (Exception ex) {
                        LOGGER.log(Level.SEVERE, message, ex);
                        failure[0] = ex;
                    } finally {
                        waiting.dispose();
                    }
                }, "Installer").start();
            }
        });
        waiting.setVisible(true);
        return failure[0];
    }

    /** The api-key of the user's account (api-key to name): the only one, or the one the user picks; null when cancelled */
    static String chooseAccount(Map<String, String> accounts) {
        if (accounts.size() == 1) {
            return accounts.keySet().iterator().next();
        }
        String[] chosen = new String[1];
        new SelectAccountDialog(null, accounts) {
            @Override
            public void select(String accountName, String apiKey) {
                chosen[0] = apiKey;
            }
        }.setVisible(true);
        return chosen[0];
    }

    /** Unpacks the agent into dir, writes its configuration, makes it start at login and reports the install */
    static void install(File dir, String apiKey, Properties remote, boolean clearData, InputStream payload) throws Exception {
        PlatformManager platform = PlatformManager.getInstance();
        platform.stopApp(dir);
        unpack(payload, dir);
        Properties config = new Properties();
        config.putAll(remote);
        config.setProperty("api-key", apiKey);
        config.setProperty("api-url", ActivitiesClient.apiUrl());
        config.setProperty("identification", MachineId.getNetworkUuid());
        config.setProperty("installation-identification", UUID.randomUUID().toString());
        config.setProperty("use-system-proxy", String.valueOf(!Version.VPS || Version.VPS_PROXY_USE_SYSTEM_SETTINGS));
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        config.store(text, null);
        File configFile = configFile(dir);
        configFile.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(configFile)) {
            out.write(Crypto.encrypt(text.toByteArray(), Version.SECRET));
        }
        platform.installApp(dir, clearData, false, false, null);
        if (InstallerConstants.autoStart) {
            PlatformManager.markToWatcherStartAppForAllUsers();
        }
        ActivitiesClient.sendInstallerEvent(apiKey, config.getProperty("identification"), true,
                Boolean.parseBoolean(remote.getProperty("incognito")), Boolean.parseBoolean(remote.getProperty("identifier-by-user")));
    }

    /** Stops and removes the agent, and reports it with the installed configuration's api-key */
    static void uninstall(File dir, boolean clearData, Observer progress) throws Exception {
        Properties config = new Properties();
        File configFile = configFile(dir);
        if (configFile.exists()) {
            config.load(new StringReader(new String(Crypto.decrypt(Files.readAllBytes(configFile.toPath()), Version.SECRET))));
        }
        PlatformManager platform = PlatformManager.getInstance();
        platform.stopApp(dir);
        platform.uninstallApp(dir, clearData, progress);
        if (config.getProperty("api-key") != null) {
            ActivitiesClient.sendInstallerEvent(config.getProperty("api-key"), config.getProperty("identification"), false,
                    Boolean.parseBoolean(config.getProperty("incognito")), Boolean.parseBoolean(config.getProperty("identifier-by-user")));
        }
    }

    /** Where the agent reads config.bin: macOS the shared application support folder, Linux the agent's folder, else dir */
    static File configFile(File dir) {
        if (OsDetector.isMac()) {
            return new File("/Library/Application Support/calvelia/Activities", "config.bin");
        }
        return new File(OsDetector.isLinux() ? new File(dir, PlatformManager.getInstance().getExecutableFilename()) : dir, "config.bin");
    }

    private static void unpack(InputStream payload, File dir) throws Exception {
        if (payload == null) {
            throw new IllegalStateException("The agent's files (" + PAYLOAD + ") are not on the installer's class path.");
        }
        try (ZipInputStream zip = new ZipInputStream(payload)) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                File file = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    file.getParentFile().mkdirs();
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        IOUtils.transfer(zip, out);
                    }
                }
            }
        }
    }
}
