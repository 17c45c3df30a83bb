/*
 * Covers every screen with an undecorated, always-on-top dialog sized to that screen, showing lock
 * messages, an optional time label and three buttons (request, verify, lock). lockScreens starts a
 * single background LockMonitor thread; every 250 ms it passes the current dialogs to
 * UiUtil.closeUnknownWindows, drops dialogs that are undisplayable, have moved to another device
 * or are duplicates, adds one for each screen without one, and then resizes, refreshes and reshows
 * each dialog on the event thread. The static dialogs list is the shared state and also the lock
 * that guards monitor creation, teardown and every walk over the list. unlockScreens stops the
 * lock helper, interrupts the monitor, disposes every dialog and empties the list. In dev mode or
 * under a debugger, Escape exits the process and a double click unlocks.
 */
package com.calvelia.activities.absence;

import com.calvelia.activities.AppConfig;
import com.calvelia.activities.activity.ActivityManager;
import com.calvelia.activities.platform.PlatformManager;
import com.calvelia.activities.platform2.JavaVersion;
import com.calvelia.activities.platform2.OsDetector;
import com.calvelia.activities.platform2.TextUtils;
import com.calvelia.activities.ui.IconResource;
import com.calvelia.activities.ui.UiScale;
import com.calvelia.activities.widgets.PrimaryButton;
import com.calvelia.activities.desktop.ui.Spinner;
import com.calvelia.activities.service.ActivityService;
import com.calvelia.activities.service.AutoLockService;
import com.calvelia.activities.support.ConfigStore;
import com.calvelia.activities.support.DebugLog;
import com.calvelia.activities.support.DurationFormat;
import com.calvelia.activities.support.PersistentClock;
import com.calvelia.activities.support.ThrowableUtil;
import com.calvelia.activities.support.UiUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

public class LockedDialog extends JDialog {

    private static final Logger log = Logger.getLogger("LockedDialog");
    /**
     * Read and changed by the monitor thread, the verify worker threads and the static queries, so
     * every access synchronizes on this list, which doubles as the class-wide lock.
     */
    static final List<LockedDialog> dialogs = new ArrayList<>();
    /**
     * Non-null exactly while locking is active; volatile so the unsynchronized first checks in
     * startLocking, unlockScreens and the monitor loop see the latest value.
     */
    private static volatile LockMonitor monitor;
    public static final IconResource LOCK_ICON = new IconResource("/lock128@2x.png");
    /**
     * Package-visible so the verify handler of one dialog can reach the spinner area and the
     * verify button of every other dialog in the list.
     */
    final JComponent spinnerContainer;
    final PrimaryButton request;
    final PrimaryButton verify;
    final PrimaryButton lock;
    final JComponent requestContainer;
    /**
     * Captured at construction; the monitor drops the dialog once its graphics configuration
     * reports a different device ID.
     */
    private final String originalDeviceId;
    /**
     * Stays null when no time label is added (startLock with a null hour, or no startLock with a
     * non-null hour); refresh then only revalidates and repaints.
     */
    private Runnable updateState;

    public LockedDialog(GraphicsDevice device, String hour, boolean startLock) {
        // A null owner makes this a top-level window; a null modality type is treated by AWT as
        // modeless, so setVisible at the end returns at once. The device's default configuration
        // places the dialog on that screen.
        super((Window) null, "LockDialog", null, device.getDefaultConfiguration());
        originalDeviceId = device.getIDstring();
        // Without enabling these masks, processKeyEvent and processMouseEvent below would receive
        // nothing when no listeners are registered, so the Escape and double-click shortcuts exist
        // only in dev or debug mode.
        if (AppConfig.devMode || JavaVersion.isDebugging()) {
            this.enableEvents(MouseEvent.MOUSE_EVENT_MASK | KeyEvent.KEY_EVENT_MASK);
        }
        setType(Type.UTILITY);
        // Ignoring the close request and removing decorations leaves the buttons as the only way
        // to act on the dialog.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        setAutoRequestFocus(true);
        setUndecorated(true);
        setAlwaysOnTop(true);
        JPanel container = new JPanel();
        container.setLayout(new BoxLayout(container, BoxLayout.Y_AXIS));
        container.setBackground(Color.WHITE);
        container.setBorder(BorderFactory.createLineBorder(new Color(0x56, 0x8e, 0xc4), UiScale.scale(3)));
        //start add components
        //glue
        container.add(Box.createVerticalGlue());
        //lock icon
        JLabel iconLabel = new JLabel(LOCK_ICON);
        iconLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        container.add(wrapComponent(iconLabel));
        //space
        container.add(Box.createVerticalStrut(UiScale.scale(25)));
        //message 1
        JLabel message1Label = new JLabel("<html>" + TextUtils.getMessage("lockedDialog.message.1") + "</html>", SwingConstants.CENTER);
        message1Label.setFont(UiScale.defaultFont.deriveFont(UiScale.scale(28.0f)));
        message1Label.setAlignmentX(Component.CENTER_ALIGNMENT);
        container.add(message1Label);
        //message 2
        JLabel message2Label = new JLabel("<html>" + TextUtils.getMessage(startLock ? hour == null ? "lockedDialog.message.2.c" : "lockedDialog.message.2.d" : hour == null ? "lockedDialog.message.2" : "lockedDialog.message.2.b") + "</html>", SwingConstants.CENTER);
        message2Label.setFont(UiScale.defaultFont.deriveFont(UiScale.scale(28.0f)));
        message2Label.setAlignmentX(Component.CENTER_ALIGNMENT);
        container.add(message2Label);

        //space
        container.add(Box.createVerticalStrut(UiScale.scale(15)));
        //hour
        final JLabel hourLabel = new JLabel(hour == null ? "00:00" : hour, SwingConstants.CENTER);
        hourLabel.setFont(UiScale.defaultFont.deriveFont(UiScale.scale(32.0f)));
        hourLabel.setAlignmentX(Component.CENTER_ALIGNMENT);

        // Only two of the four flag combinations add the label: a null hour without startLock
        // shows the elapsed seconds of the ".autoLock" clock, and a non-null hour with startLock
        // shows the remaining lock time; the other two add neither label nor updater.
        if (hour == null) {
            if (!startLock) {
                final PersistentClock lockClock = PersistentClock.getOrCreate(".autoLock");
                updateState = () -> {
                    hourLabel.setText(DurationFormat.formatClock(lockClock.getElapsedSeconds()));
                    hourLabel.repaint();
                };
                JComponent wrapComponent = wrapComponent(hourLabel);
                container.add(wrapComponent);
            }
        } else {
            if (startLock) {
                updateState = () -> {
                    hourLabel.setText(DurationFormat.formatDuration(AutoLockService.getInstance().getRemainingLockTime()));
                    hourLabel.repaint();
                };
                JComponent wrapComponent = wrapComponent(hourLabel);
                container.add(wrapComponent);
            }
        }
        //space
        container.add(Box.createVerticalStrut(UiScale.scale(15)));

        //message 3
        JLabel message3Label = new JLabel("<html>" + TextUtils.getMessage((startLock && hour != null) ? "lockedDialog.message.3.b" : "lockedDialog.message.3") + "</html>", SwingConstants.CENTER);
        message3Label.setFont(UiScale.defaultFont.deriveFont(UiScale.scale(24.0f)));
        message3Label.setAlignmentX(Component.CENTER_ALIGNMENT);
        container.add(message3Label);
        //message 4
        JLabel message4Label = new JLabel("<html>" + TextUtils.getMessage(startLock ? hour != null ? "lockedDialog.message.4.c" : "lockedDialog.message.4.b" : "lockedDialog.message.4") + "</html>", SwingConstants.CENTER);
        message4Label.setFont(UiScale.defaultFont.deriveFont(UiScale.scale(24.0f)));
        message4Label.setAlignmentX(Component.CENTER_ALIGNMENT);
        container.add(message4Label);

        //space
        container.add(Box.createVerticalStrut(UiScale.scale(40)));
        //request button
        request = new PrimaryButton(new RequestFormAction(this,
                TextUtils.getMessage(startLock ? "lockedDialog.unlock.action" : "lockedDialog.request.action"), startLock, container));
        request.setAlignmentX(Component.CENTER_ALIGNMENT);
        // In dev or debug mode the button does not take keyboard focus, leaving key events to the
        // dialog, which carries the Escape shortcut.
        if (AppConfig.devMode || JavaVersion.isDebugging()) {
            request.setFocusable(false);
        }

        request.setPreferredSize(new Dimension(UiScale.scale(255), UiScale.scale(56)));
        request.setMinimumSize(new Dimension(UiScale.scale(255), UiScale.scale(56)));
        request.setFont(UiScale.defaultFont.deriveFont(UiScale.scale(18.0f)));
        requestContainer = wrapComponent(request);
        container.add(requestContainer);

        //spinner
        spinnerContainer = new JComponent() {
        };
        spinnerContainer.setLayout(new FlowLayout(FlowLayout.CENTER));
        spinnerContainer.setAlignmentX(Component.CENTER_ALIGNMENT);
        spinnerContainer.setMaximumSize(new Dimension(Integer.MAX_VALUE, UiScale.scale(35)));
        spinnerContainer.setPreferredSize(new Dimension(UiScale.scale(0), UiScale.scale(35)));

        //verify button
        verify = new PrimaryButton(new AbstractAction(TextUtils.getMessage("lockedDialog.verify")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                //spinner
                final Spinner spinner = new Spinner();
                spinner.setPreferredSize(new Dimension(UiScale.scale(30), UiScale.scale(30)));
                spinnerContainer.removeAll();
                spinnerContainer.add(spinner);
                spinnerContainer.repaint();

                //timer 
                final Timer timer = new Timer(40, event -> spinner.repaint());
                timer.setCoalesce(false);
                timer.start();

                // Disabling verify on every screen ensures only one refresh is in flight across
                // all dialogs until the countdown below re-enables them.
                synchronized (dialogs) {
                    for (LockedDialog dialog : dialogs) {
                        dialog.verify.setEnabled(false);
                    }
                }

                // refresh runs on its own daemon thread with a 64 KB stack so the event thread
                // stays free to animate the spinner.
                Thread waiter = new Thread(null, () -> {
                    try {
                        // A true result keeps the lock and replaces the spinner with the
                        // "yet-locked" note; false simply clears the spinner area.
                        if (AutoLockService.getInstance().refresh()) {
                            spinnerContainer.removeAll();
                            JLabel yetLabel = new JLabel(TextUtils.getMessage("lockedDialog.yet-locked"), SwingConstants.CENTER);
                            yetLabel.setVerticalAlignment(SwingConstants.TOP);
                            yetLabel.setForeground(Color.DARK_GRAY);
                            yetLabel.setFont(UiScale.defaultFont.deriveFont(UiScale.scale(14.0f)));
                            yetLabel.setPreferredSize(new Dimension(UiScale.scale(500), UiScale.scale(23)));
                            spinnerContainer.add(yetLabel);
                        } else {
                            spinnerContainer.removeAll();
                        }
                    } catch (Exception ex) {
                        // A failing refresh is logged, and the finally block still stops the timer
                        // and starts the countdown, so the buttons are never left disabled.
                        Logger.getLogger(LockedDialog.class.getName()).log(Level.SEVERE, null, ex);
                    } finally {
                        spinnerContainer.repaint();
                        timer.stop();
                        // Countdown on a further daemon thread: the label reads "(30)", "(29)" and
                        // so on down to "(1)", once per second, on every dialog. It then restores
                        // the plain text, re-enables verify and clears every spinner area; an
                        // interrupt only ends the countdown early.
                        Thread reenabler = new Thread(null, () -> {
                            for (int count = 30; count > 0; count--) {
                                synchronized (dialogs) {
                                    for (LockedDialog dialog : dialogs) {
                                        dialog.verify.setText(TextUtils.getMessage("lockedDialog.verify") + " (" + count + ")");
                                        dialog.verify.repaint();
                                    }
                                }
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException ex) {
                                    break;
                                }
                            }
                            synchronized (dialogs) {
                                for (LockedDialog dialog : dialogs) {
                                    dialog.verify.setText(TextUtils.getMessage("lockedDialog.verify"));
                                    dialog.verify.setEnabled(true);
                                    dialog.spinnerContainer.removeAll();
                                    dialog.spinnerContainer.repaint();
                                }
                            }
                        }, "LockedDialog ReEnabler", 65536L);
                        reenabler.setPriority(Thread.NORM_PRIORITY);
                        reenabler.setDaemon(true);
                        reenabler.start();
                    }
                }, "LockedDialog Waiter", 65536L);
                waiter.setPriority(Thread.NORM_PRIORITY);
                waiter.setDaemon(true);
                waiter.start();
            }

        });
        verify.setAlignmentX(Component.CENTER_ALIGNMENT);
        if (AppConfig.devMode || JavaVersion.isDebugging()) {
            verify.setFocusable(false);
        }
        verify.setPreferredSize(new Dimension(UiScale.scale(205), UiScale.scale(56)));
        verify.setMinimumSize(new Dimension(UiScale.scale(205), UiScale.scale(56)));
        verify.setFont(UiScale.defaultFont.deriveFont(UiScale.scale(18.0f)));

        container.add(wrapComponent(verify));
        container.add(spinnerContainer);

        //lock button
        lock = new PrimaryButton(new AbstractAction(TextUtils.getMessage("lockedDialog.lock")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // On macOS every dialog leaves full-screen mode before the desktop lock is
                // requested and re-enters it in the finally block, whether or not locking
                // succeeds.
                if (OsDetector.isMac()) {
                    synchronized (dialogs) {
                        for (LockedDialog dialog : dialogs) {
                            dialog.getGraphicsConfiguration().getDevice().setFullScreenWindow(null);
                        }
                    }
                    Thread waiter = new Thread(null, () -> {
                        try {
                            PlatformManager pm = PlatformManager.getInstance();
                            pm.lockDesktop();
                            int count = 0;
                            // After the first lockDesktop call, retries until checkIsLocked
                            // reports true: count runs 0 to 49, so there are at most 50 more calls
                            // 50 ms apart (about 2.5 s, 51 calls in all).
                            while (!pm.checkIsLocked() && (count++) < 50) {
                                pm.lockDesktop();
                                Thread.sleep(50);
                            }
                        } catch (Exception ex) {
                            Logger.getLogger(LockedDialog.class.getName()).log(Level.SEVERE, null, ex);
                        } finally {
                            synchronized (dialogs) {
                                for (LockedDialog dialog : dialogs) {
                                    dialog.getGraphicsConfiguration().getDevice().setFullScreenWindow(dialog);
                                }
                            }
                        }
                    }, "LockedDialog Waiter", 65536L);
                    waiter.setPriority(Thread.NORM_PRIORITY);
                    waiter.setDaemon(true);
                    waiter.start();
                } else {
                    // Other systems get a single lockDesktop call made directly on the event
                    // thread, with no follow-up check; a failure is only logged.
                    try {
                        PlatformManager pm = PlatformManager.getInstance();
                        pm.lockDesktop();
                    } catch (Exception ex) {
                        Logger.getLogger(LockedDialog.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
        });
        lock.setAlignmentX(Component.CENTER_ALIGNMENT);
        if (AppConfig.devMode || JavaVersion.isDebugging()) {
            lock.setFocusable(false);
        }
        lock.setPreferredSize(new Dimension(UiScale.scale(205), UiScale.scale(56)));
        lock.setMinimumSize(new Dimension(UiScale.scale(205), UiScale.scale(56)));
        lock.setFont(UiScale.defaultFont.deriveFont(UiScale.scale(18.0f)));

        container.add(wrapComponent(lock));

        //glue
        container.add(Box.createVerticalGlue());

        //end add components
        add(container);

        // Covers the whole bounds of its own screen; the monitor repeats this on every pass so a
        // resolution change is picked up.
        setSize(getGraphicsConfiguration().getBounds().width, getGraphicsConfiguration().getBounds().height);
        if (OsDetector.isMac()) {
            // Any failure to enter full-screen mode is swallowed so the dialog is still made
            // visible as a plain window.
            try {
                device.setFullScreenWindow(this);
            } catch (Throwable t) {
            }
        }
        // When created by the monitor, this constructor and setVisible run on the monitor thread
        // while it holds the dialogs lock.
        setVisible(true);

        // One beep per dialog created, so locking a setup with three screens beeps three times.
        UiScale.playBeep();
    }

    @Override
    protected void processWindowEvent(WindowEvent e) {
        // Swallowing deactivation keeps any window listeners from ever seeing the dialog lose
        // activation; all other window events pass through.
        if (e.getID() == WindowEvent.WINDOW_DEACTIVATED) {
            return;
        }
        super.processWindowEvent(e);
    }

    @Override
    protected void processKeyEvent(KeyEvent e) {
        if ((AppConfig.devMode || JavaVersion.isDebugging()) && e.getKeyCode() == KeyEvent.VK_ESCAPE) {
            System.exit(0);
        } else {
            super.processKeyEvent(e);
        }
    }

    @Override
    protected void processMouseEvent(MouseEvent e) {
        // Needs a double click; it tears down every dialog and the monitor, not only this one, and
        // then frees the activity resources.
        if ((AppConfig.devMode || JavaVersion.isDebugging()) && e.getClickCount() == 2) {
            unlockScreens();
            ActivityManager.getInstance().freeResources();
        } else {
            super.processMouseEvent(e);
        }

    }

    /**
     * Called on the event thread by the monitor on every pass, which is what keeps the time label
     * ticking.
     */
    private void refresh() {
        if (updateState != null) {
            updateState.run();
        }
        revalidate();
        repaint();
    }

    final JComponent wrapComponent(JComponent component) {
        return wrapComponent(component, FlowLayout.CENTER);
    }

    /**
     * The maximum height equals the preferred height so the vertical BoxLayout centers the child
     * at its natural size instead of stretching it, while it may still take the full width; zero
     * FlowLayout gaps add no padding.
     */
    final JComponent wrapComponent(JComponent component, int align) {
        JComponent buttonContainer = new JComponent() {
            @Override
            public Dimension getMaximumSize() {
                return new Dimension(Integer.MAX_VALUE, this.getPreferredSize().height);
            }
        };
        buttonContainer.setLayout(new FlowLayout(align, 0, 0));
        buttonContainer.setMinimumSize(new Dimension(0, 0));
        buttonContainer.add(component);
        return buttonContainer;
    }

    public static void lockScreens(String hour, boolean startLock) {
        startLocking(hour, startLock, false);
    }

    /**
     * Double-checked creation under the dialogs lock starts at most one monitor. If one is already
     * running with a different hour or startLock, the screens are unlocked and rebuilt once; e.g.
     * active with ("23:00", false) and called with (null, false) disposes everything and starts a
     * monitor for null. The replacing flag stops a second restart, and a call with matching
     * arguments does nothing.
     */
    private static void startLocking(String hour, boolean startLock, boolean replacing) {
        LockMonitor mon = monitor;
        if (mon == null) {
            synchronized (dialogs) {
                if (monitor == null) {
                    PlatformManager.getInstance().startLockHelper();
                    monitor = new LockMonitor(hour, startLock);
                    monitor.start();
                }
            }
        } else if (!replacing && (!Objects.equals(hour, mon.hour) || startLock != mon.startLock)) {
            unlockScreens();
            startLocking(hour, startLock, true);
        }
    }

    /**
     * Disposal is queued to the event thread, but the list is cleared at once, so isLocked turns
     * false before the windows actually close.
     */
    public static void unlockScreens() {
        if (monitor != null) {
            synchronized (dialogs) {
                if (monitor != null) {
                    PlatformManager.getInstance().stopLockHelper();
                    monitor.interrupt();
                    monitor = null;
                }
                for (LockedDialog dialog : dialogs) {
                    SwingUtilities.invokeLater(dialog::dispose);
                }
                dialogs.clear();
            }
        }
    }

    /**
     * True only while locked and the running monitor was started with the same startLock value.
     */
    public static boolean isLocked(boolean startLock) {
        synchronized (dialogs) {
            return isLocked() && monitor.startLock == startLock;
        }
    }

    /**
     * Counts as locked while any dialog is still listed or a monitor exists.
     */
    public static boolean isLocked() {
        synchronized (dialogs) {
            return !dialogs.isEmpty() || monitor != null;
        }
    }

    /**
     * Keeps the hour and startLock it was started with; startLocking compares them to decide
     * whether a new request needs a restart.
     */
    private static final class LockMonitor extends Thread {

        private final String hour;
        private final boolean startLock;

        public LockMonitor(String hour, boolean startLock) {
            super("LockedDialogProcess");
            this.hour = hour;
            this.startLock = startLock;
            // Daemon, so a running monitor does not keep the JVM alive on its own.
            setDaemon(true);
            setPriority(Thread.NORM_PRIORITY);
        }

        @Override
        public void run() {
            // Each pass prunes, adds, removes duplicates, updates and then sleeps; the loop ends
            // once it is interrupted or unlockScreens clears monitor.
            while (!isInterrupted() && monitor != null) {
                synchronized (dialogs) {
                    if (!isInterrupted()) {
                        if (!dialogs.isEmpty()) {
                            // A snapshot copy of the dialogs is passed, so the callee never
                            // touches the shared list itself.
                            ThrowableUtil.runQuietly(() -> UiUtil.closeUnknownWindows(new HashSet<>(dialogs)));
                        }
                        // Prune: an undisplayable dialog, or one whose screen ID no longer matches
                        // originalDeviceId, is removed from the list at once and disposed later on
                        // the event thread. If the ID comparison throws, the dialog is kept.
                        for (ListIterator<LockedDialog> it = dialogs.listIterator(); it.hasNext();) {
                            LockedDialog dialog = it.next();
                            if (!dialog.isDisplayable()) {
                                DebugLog.trace(() -> "LockedDialog removed because is not displayable: " + dialog.getGraphicsConfiguration().getDevice().getIDstring());
                                SwingUtilities.invokeLater(dialog::dispose);
                                it.remove();
                            } else {
                                try {
                                    if (!dialog.originalDeviceId.equals(dialog.getGraphicsConfiguration().getDevice().getIDstring())) {
                                        DebugLog.trace(() -> "LockedDialog removed because is not on original device: " + dialog.originalDeviceId);
                                        SwingUtilities.invokeLater(dialog::dispose);
                                        it.remove();
                                    }
                                } catch (Exception ex) {
                                }
                            }
                        }
                    }
                }

                // The screen list is read once per pass, so screens attached or removed mid-pass
                // are handled on the next one.
                final GraphicsDevice[] devices = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
                //add
                for (GraphicsDevice device : devices) {
                    // In dev or debug mode, screens whose display mode is 1050 pixels high get no
                    // dialog.
                    if ((AppConfig.devMode || JavaVersion.isDebugging()) && device.getDisplayMode().getHeight() == 1050) {
                        continue;
                    }
                    if (isInterrupted() || monitor == null) {
                        continue;
                    }
                    synchronized (dialogs) {
                        // Starting found as true when stopping means no new dialog is created
                        // after unlockScreens has run.
                        boolean found = isInterrupted() || monitor == null;
                        for (LockedDialog dialog : dialogs) {
                            if (sameDevice(device, dialog.getGraphicsConfiguration().getDevice())) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            // Building the dialog also shows it and beeps; warnings are reset each
                            // time a screen is newly covered.
                            dialogs.add(new LockedDialog(device, hour, startLock));
                            AutoLockService.getInstance().resetWarnings();
                            log.log(Level.INFO, "Install visual locker on device: {0}, hour:{1}, start:{2}",
                                    new Object[]{device.getIDstring(), hour, startLock});
                        }
                    }
                }
                //delete
                if (!isInterrupted() && monitor != null) {
                    synchronized (dialogs) {
                        for (GraphicsDevice device : devices) {
                            LockedDialog keep = null;
                            for (ListIterator<LockedDialog> it = dialogs.listIterator(); it.hasNext();) {
                                LockedDialog dialog = it.next();
                                if (sameDevice(device, dialog.getGraphicsConfiguration().getDevice())) {
                                    keep = dialog;
                                }
                            }
                            for (ListIterator<LockedDialog> it = dialogs.listIterator(); it.hasNext();) {
                                LockedDialog dialog = it.next();
                                if (sameDevice(device, dialog.getGraphicsConfiguration().getDevice()) && dialog != keep) {
                                    DebugLog.trace(() -> "LockedDialog removed because is invalid (duplicated): " + dialog.getGraphicsConfiguration().getDevice().getIDstring());
                                    SwingUtilities.invokeLater(dialog::dispose);
                                    it.remove();
                                }
                            }
                        }
                    }
                }

                // Each dialog's resize, refresh and reshow is queued to the event thread; a dialog
                // that is displayable but hidden is shown again and warnings are reset.
                if (!isInterrupted() && monitor != null) {
                    synchronized (dialogs) {
                        //update size and visible
                        for (LockedDialog dialog : dialogs) {
                            SwingUtilities.invokeLater(() -> {
                                dialog.setSize(dialog.getGraphicsConfiguration().getBounds().width, dialog.getGraphicsConfiguration().getBounds().height);
                                dialog.refresh();
                                if (!dialog.isShowing() && dialog.isDisplayable()) {
                                    dialog.setVisible(true);
                                    AutoLockService.getInstance().resetWarnings();
                                }
                            });
                        }
                    }
                }

                // The sleep clears the interrupt flag, so interrupt() restores it before leaving
                // the loop.
                try {
                    Thread.sleep(250);
                } catch (InterruptedException ex) {
                    interrupt();
                    break;
                }

            }
        }

        /**
         * Two devices count as the same when the objects are equal or their ID strings are equal,
         * so a new object for the same screen still matches.
         */
        private static boolean sameDevice(GraphicsDevice device, GraphicsDevice device2) {
            if (Objects.equals(device, device2)) {
                return true;
            } else {
                return Objects.equals(device.getIDstring(), device2.getIDstring());
            }
        }
    }

    /**
     * Manual harness: enables trace and debug logging, records the first activity as now, sets the
     * cross-platform look and feel with failures ignored, loads the configuration, locks every
     * screen with hour "23:00" without startLock for ten seconds, then unlocks and frees
     * resources.
     */
    public static void main(String[] args) throws InterruptedException, InvocationTargetException {
        DebugLog.setTraceEnabled(true);
        DebugLog.setDebugEnabled(true);
        ActivityService.getInstance().setFirstActivity(System.currentTimeMillis());
        SwingUtilities.invokeLater(() -> {
            try {
                UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
            } catch (Exception e) {
            }
        });
        ConfigStore.load();
        LockedDialog.lockScreens("23:00", false);
        Thread.sleep(10000);
        LockedDialog.unlockScreens();
        ActivityManager.getInstance().freeResources();
    }
}
