package com.calvelia.activities;

import com.calvelia.activities.model.SubFocus;
import com.calvelia.activities.platform.PlatformManager;
import com.calvelia.activities.platform2.DataDirectory;
import com.calvelia.activities.platform2.SingleInstance;
import com.calvelia.activities.service.ActivityService;
import com.calvelia.activities.service.ServiceManager;
import com.calvelia.activities.support.ConfigStore;
import com.calvelia.activities.support.DebugLog;
import com.calvelia.activities.support.HostIdentity;
import com.calvelia.activities.support.KillerThread;
import com.calvelia.activities.support.SupportBundle;
import com.calvelia.activities.ui.UiScale;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.swing.JFileChooser;
import javax.swing.UIManager;

/**
 * The agent: records what the user works on. Started with -DcurrentDir=&lt;install dir&gt; (else the working
 * directory), where config.bin / config.properties and the .shutdown file are.
 */
public final class Main {

    private static final Logger LOGGER = Logger.getLogger("Main");

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        AppConfig.load();
        if (System.getProperty("currentDir") == null) {
            System.setProperty("currentDir", new File("").getAbsolutePath());
        }
        File logs = new File(DataDirectory.getPath(), "logs");
        logs.mkdirs();
        FileHandler handler = new FileHandler(new File(logs, "activities.log").getAbsolutePath(), 1024 * 1024, 3, true);
        handler.setFormatter(new SimpleFormatter());
        Logger.getLogger("").addHandler(handler);

        ConfigStore.load();
        DebugLog.initFlags();
        if (SingleInstance.tryAcquire("activities", HostIdentity.getProcessId())) {
            LOGGER.info("Activities is already running for this user.");
            System.exit(0);
        }
        LOGGER.log(Level.INFO, "Activities 0.9.8.96 starting in {0}.", System.getProperty("currentDir"));

        try {
            UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
            UiScale.createFonts();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Look and feel not set.", e);
        }
        UiScale.setSoundEnabled(Boolean.parseBoolean(ConfigStore.getStoredValue("sounds.enabled", "true")));

        PlatformManager platform = PlatformManager.getInstance();
        if (!platform.isConfigured(false)) {
            platform.configure(Arrays.asList(args).contains("firstlogon"));
        }

        Runtime.getRuntime().addShutdownHook(new Thread(() -> ServiceManager.getInstance().stop(), "Stop services"));
        ServiceManager.getInstance().start();
        // the services run on daemon threads: the agent lives until one of the exits below
        new CountDownLatch(1).await();
    }

    /** Ends the process now: in 3 seconds at the latest, even if the services do not stop */
    public static void halt(String reason) {
        LOGGER.log(Level.SEVERE, "Halting: {0}.", reason);
        new KillerThread(reason, true).start();
        System.exit(-1);
    }

    /** Another program (the updater) asked through the .shutdown file to stop */
    public static void exitService(String serviceName) {
        LOGGER.log(Level.INFO, "Stopping for \"{0}\".", serviceName);
        exit(serviceName);
    }

    /** The user chose Exit */
    public static void exitUser() {
        LOGGER.info("Stopping: exit chosen by the user.");
        exit("user");
    }

    /** Stops the services from a thread of its own (the caller may be one of them), forced if they hang */
    private static void exit(String reason) {
        new KillerThread(reason, false).start();
        new Thread(() -> System.exit(0), "Exit:" + reason).start();
    }

    /** Writes the support bundle into a folder the user picks (the home folder without a screen) */
    public static void exportSupport() throws Exception {
        File folder = new File(System.getProperty("user.home"));
        if (!GraphicsEnvironment.isHeadless()) {
            JFileChooser chooser = new JFileChooser(folder);
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            if (chooser.showSaveDialog(null) != JFileChooser.APPROVE_OPTION) {
                return;
            }
            folder = chooser.getSelectedFile();
        }
        SupportBundle.writeSupportBundle(folder);
        LOGGER.log(Level.INFO, "Support bundle written to {0}.", folder);
    }

    /** Pause until endMillis */
    public static void sendEvent(long endMillis, String message) {
        ActivityService.getInstance().setPaused(endMillis, message, false, false);
    }

    /** Resume */
    public static void sendDefaultEvent() {
        ActivityService.getInstance().setPaused(-1, null, false, false);
    }

    /** A presentation or meeting until endMillis */
    public static void sendFocusedEvent(long endMillis, String type, String message, SubFocus focus) {
        ActivityService.getInstance().startAbsence(endMillis, type, message, focus);
    }
}
