/*
 * Runs the application's system-tray presence as a singleton service. On start it picks a peer (a
 * TrayMenu on Linux, an AWT TrayIcon otherwise), gives it an icon chosen by operating system, and
 * registers a shutdown hook that tears the peer down again. The public methods forward logon
 * state, pause or absence status and popup notifications to that peer, and skip the work in
 * incognito mode or while disabled. The nested TrayIconPeer interface supplies the shared
 * preferences, presentation and meeting dialog flows; these send an event through Main and then
 * refresh the peer's own menu. The AWT peer builds a popup menu whose sections depend on
 * ServiceManager feature flags and AppConfig.devMode.
 */
package com.calvelia.activities.service;

import com.calvelia.activities.Main;
import com.calvelia.activities.AppConfig;
import com.calvelia.activities.platform.PlatformManager;
import com.calvelia.activities.platform2.OsDetector;
import com.calvelia.activities.platform2.JavaVersion;
import com.calvelia.activities.platform2.TextUtils;
import com.calvelia.activities.ui.IconResource;
import com.calvelia.activities.ui.UiScale;
import com.calvelia.activities.desktop.ui.MessageDialog;
import com.calvelia.activities.widgets.LabeledField;
import com.calvelia.activities.widgets.LimitedTextArea;
import com.calvelia.activities.absence.Icons;
import com.calvelia.activities.absence.PopupNotification;
import com.calvelia.activities.absence.PreferencesDialog;
import com.calvelia.activities.absence.SelectCustomTimeDialog;
import com.calvelia.activities.absence.UnlockRequestDialog;
import com.calvelia.activities.focus.dialog.SubFocusDialog;
import com.calvelia.activities.service.tray.TrayMenu;
import com.calvelia.activities.support.UiUtil;
import com.calvelia.activities.model.SubFocus;

import java.awt.AWTException;
import java.awt.Desktop;
import java.awt.Image;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

public class TrayIconManager extends Service {
    
    /**
     * Created eagerly when the class loads; the private constructor means getInstance always
     * returns this one object.
     */
    private final static TrayIconManager instance = new TrayIconManager();
    
    /**
     * Chosen in onStart and null before it runs, which is why updateLogon and updateMenu check it
     * before use; onStop and the shutdown hook do not.
     */
    private TrayIconPeer peer;
    
    /**
     * Gate for showNotification only; turning it off suppresses popups but leaves tray menu
     * updates working.
     */
    private boolean enabled = true;
    
    /**
     * Installed on the logon item by updateLogon while signed out; any failure from logon(true) is
     * logged so it does not escape into the AWT event dispatch.
     */
    private final ActionListener signInListener = event -> {
        try {
            UserService.getInstance().logon(true);
        } catch (Exception ex) {
            Logger.getLogger(TrayIconManager.class.getName()).log(Level.SEVERE, null, ex);
        }
    };
    
    /**
     * Installed on the logon item by updateLogon while signed in, replacing the sign-in listener.
     */
    private final ActionListener signOutListener = event -> UserService.getInstance().logout();

    private TrayIconManager() {
        // Passes the service name to the Service base class.
        super("TrayIcon");
    }
    
    @Override
    protected void onStart() throws Exception {
        // Linux gets the separate TrayMenu peer; every other system uses the AwtTrayIcon defined
        // below, which the Mac branch further down relies on when it casts peer.
        if (OsDetector.isLinux()) {
            peer = new TrayMenu();
        } else {
            peer = new AwtTrayIcon();
        }

        // Mac OS
        if (OsDetector.isMac()) {
            PlatformManager platformManager = PlatformManager.getInstance();
            String versionStr = OsDetector.getOsInfo().getVersion();
            // Systems older than 10.10 get a theme-dependent icon, white on a dark theme, plus a
            // background poll that swaps the icon when the theme changes; newer ones use one fixed
            // icon.
            if (TextUtils.isVersionBefore(versionStr, "10.10")) {
                // Holds the last theme seen so the polling task only calls updateIcon when the
                // theme actually flips, not every five seconds.
                AtomicBoolean darkMode = new AtomicBoolean(platformManager.isDarkTheme());
                peer.init(darkMode.get() ? Icons.TRAY_ICON_WHITE.getImage() : Icons.TRAY_ICON.getImage());
                // The fourth Thread argument is the requested stack size; the daemon flag keeps
                // this polling thread from holding the JVM open at exit.
                ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor(r -> {
                    Thread thread = new Thread(null, r, "Mac dark theme verifier", 1024);
                    thread.setPriority(Thread.NORM_PRIORITY);
                    thread.setDaemon(true);
                    return thread;
                });
                // First check runs five seconds after start, then five seconds after each check
                // finishes; for example, a switch to dark mode is picked up on the next check and
                // the white icon is set once.
                executorService.scheduleWithFixedDelay(() -> {
                    boolean newDarkMode = platformManager.isDarkTheme();
                    if (newDarkMode != darkMode.get()) {
                        darkMode.set(newDarkMode);
                        peer.updateIcon(newDarkMode ? Icons.TRAY_ICON_WHITE.getImage() : Icons.TRAY_ICON.getImage());
                    }
                }, 5, 5, TimeUnit.SECONDS);
            } else {
                peer.init(Icons.TRAY_ICON.getImage());
                // Only below Java 17 is the underlying AWT TrayIcon handed to the platform
                // manager; the outer class can read the nested class's private trayIcon field
                // directly.
                if (JavaVersion.getJavaVersion() < 17) {
                    platformManager.fixTrayIcon(((AwtTrayIcon) peer).trayIcon);
                }
            }

        // Windows or Linux
        } else {
            // On Windows the logo is scaled down to 16 by 16 pixels with smooth scaling before
            // use; Linux receives the logo image unscaled.
            peer.init(OsDetector.isWindows() ? UiScale.logoIcon.getImage().getScaledInstance(16, 16, Image.SCALE_SMOOTH) :
                UiScale.logoIcon.getImage());
        }

        // Exit handling
        Thread hook = new Thread(null, () -> {
            // Runs at JVM shutdown so the tray entry is removed even when onStop is never called.
            peer.destroy();
        }, "Destroy TrayIcon ShutdownHook", 64 * 1024);
        hook.setDaemon(false);
        hook.setPriority(Thread.NORM_PRIORITY);
        Runtime.getRuntime().addShutdownHook(hook);
    }

    /**
     * A null logon value disables the logon item; true shows the sign-out entry; false and null
     * both show the sign-in entry.
     */
    public void updateLogon(Boolean logon) {

        // Check incognito
        if (ServiceManager.getInstance().isIncognito()) {
            // In incognito mode the tray menu's logon entry is left untouched.
            return;
        }

        // Update menu
        if (peer != null) {
            // Disabled only for null, so a known state of either kind keeps the item clickable.
            peer.enableLogon(logon != null);
            // The explicit null check is required because logon is a boxed Boolean and unboxing
            // null would throw.
            if (logon != null && logon) {
                peer.updateLogonMenu(TextUtils.getMessage("menu.sign-out"), Icons.SIGN_OUT_ICON, signOutListener);
            } else {
                peer.updateLogonMenu(TextUtils.getMessage("menu.sign-in"), Icons.SIGN_IN_ICON, signInListener);
            }
        }

    }
    
    /**
     * Passes straight through to the peer; with the AWT peer a value of -1 for forcePause and
     * presence means nothing is pending and the pause and absence menus are re-enabled.
     */
    public void updateMenu(long forcePause, String absence, long presence, boolean system) {
        if (peer != null) {
            peer.updateMenu(forcePause, absence, presence, system);
        }
    }
    
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Both the enabled flag and incognito mode drop the notification silently, without queuing it
     * for later.
     */
    public void showNotification(PopupNotification.PopupType type, String title, String message, int end) {
        if (!enabled) {
            return;
        }

        // Check incognito
        if (ServiceManager.getInstance().isIncognito()) {
            return;
        }

        // Show popup
        SwingUtilities.invokeLater(() -> {
            try {
                PopupNotification.show(type, Icons.APP_ICON, title, message, end);
            } catch (Throwable trw) {
                // Logged through the root logger with throwing, which records at FINER level, so
                // under a default logging setup a failed popup may leave no visible trace.
                Logger.getLogger("").throwing(TrayIconManager.class.getName(), "showTrayNotification", trw);
            }
        });
    }
    
    @Override
    protected void onStop() throws Exception {
        // Removes the tray entry; with the AWT peer the removal itself is queued on the Swing
        // event thread.
        peer.destroy();
    }
    
    public static TrayIconManager getInstance() {
        return instance;
    }
    
    //------------------------------------------------------------------------
    
    public interface TrayIconPeer {
        /**
         * Builds the menu and registers the icon; onStart calls it once before any other method
         * here.
         */
        void init(Image icon);
        void enableLogon(boolean value);
        void updateLogonMenu(String text, IconResource icon, ActionListener listener);
        void updateMenu(long forcePause, String absence, long presence, boolean system);
        void updateIcon(Image image);
        void destroy();
        
        /**
         * Shows the preferences dialog parented on the dialog that UiUtil provides; an interrupt
         * is logged and the thread's interrupt flag restored so callers can still see it.
         */
        default void showPreferencesDialog() {
            try {
                UiUtil.showDialogAndRun((JDialog dialog) -> {
                    PreferencesDialog preferencesDialog = new PreferencesDialog(dialog);
                    preferencesDialog.setVisible(true);
                });
            } catch (InterruptedException ex) {
                Logger.getLogger(TrayIconManager.class.getName()).log(Level.SEVERE, null, ex);
                Thread.currentThread().interrupt();
            } catch (InvocationTargetException ex) {
                Logger.getLogger(TrayIconManager.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        
        /**
         * Asks for a presentation subject ending at endTime; on confirmation it may ask for a
         * sub-focus, sends the focused event and switches this peer's menu to the presentation
         * state.
         */
        default void promptPresentation(long endTime) {
            try {
                UiUtil.showDialogAndRun((JDialog dialog) -> {
                    // The text area's value is the subject; confirming with it blank is refused by
                    // the validator below.
                    LimitedTextArea limitedTextArea = new LimitedTextArea("presentation.message.label", 150);
                    limitedTextArea.getTextArea().setRows(2);
                    limitedTextArea.requestFocusInWindow();
                    // A LinkedHashMap keeps insertion order, so the decline option with id 2 is
                    // listed before the start option with id 1.
                    LinkedHashMap<Integer, String> options = new LinkedHashMap<>();
                    options.put(2, TextUtils.getMessage("base.no"));
                    options.put(1, TextUtils.getMessage("presentation.start"));                
                    if (MessageDialog.showMessage(dialog, 
                        TextUtils.getMessage("presentation.title"), 
                        new IconResource("/picture72@2x.png"), 
                        TextUtils.getMessage("presentation.message", new Date(endTime)), 
                        false, new LabeledField[] { limitedTextArea }, options, id -> {
                        // Returning false keeps the dialog open: pressing start with a null or
                        // whitespace-only subject refocuses the field and shows the required
                        // message, which reuses the meeting key.
                        if (id == 1 && (limitedTextArea.getValue() == null || limitedTextArea.getValue().trim().length() == 0)) {
                            limitedTextArea.requestFocusInWindow();
                            limitedTextArea.setMessage(TextUtils.getMessage("meeting.required"));
                            return false;
                        }
                        return true;
                    }) == 1) { 
                        SubFocus activeFocus = null;
                        // A sub-focus is asked for in dev mode, or when focus mode is on and at
                        // least one focus exists; otherwise null is sent as the focus.
                        if (AppConfig.devMode 
                            || (ServiceManager.getInstance().isFocus() && FocusService.getInstance().hasFocuses())) {
                            SubFocusDialog createDialog = new SubFocusDialog(
                                dialog, TextUtils.getMessage("presentation.title"));
                            createDialog.setVisible(true);
                            activeFocus = createDialog.getSelectedFocus();
                        }
                        Main.sendFocusedEvent(endTime, "presentation", limitedTextArea.getValue(), activeFocus);
                        // Pause end is -1 and presence is endTime, so the AWT peer disables the
                        // pause and absence menus, enables resume and shows the status from key
                        // menu.presentation.status.
                        updateMenu(-1, "presentation", endTime, false);
                    }
                });
            } catch (InterruptedException ex) {
                Logger.getLogger(TrayIconManager.class.getName()).log(Level.SEVERE, null, ex);
                Thread.currentThread().interrupt();
            } catch (InvocationTargetException ex) {
                Logger.getLogger(TrayIconManager.class.getName()).log(Level.SEVERE, null, ex);
            }            
        }
        
        /**
         * Same flow as promptPresentation with the meeting texts, icon and event name, ending in
         * the menu.meeting.status status text.
         */
        default void promptMeeting(long endTime) {
            try {
                UiUtil.showDialogAndRun((JDialog dialog) -> {
                    LimitedTextArea limitedTextArea = new LimitedTextArea("meeting.message.label", 150);
                    limitedTextArea.getTextArea().setRows(2);
                    limitedTextArea.requestFocusInWindow();
                    LinkedHashMap<Integer, String> options = new LinkedHashMap<>();
                    options.put(2, TextUtils.getMessage("base.no"));
                    options.put(1, TextUtils.getMessage("meeting.start"));
                    if (MessageDialog.showMessage(dialog, 
                        TextUtils.getMessage("meeting.title"), 
                        new IconResource("/clock72@2x.png"), 
                        TextUtils.getMessage("meeting.message", new Date(endTime)), 
                        false, new LabeledField[] { limitedTextArea }, options, id -> {
                        // Blocks an empty meeting subject the same way: the dialog stays open
                        // until text is entered or the decline option is chosen.
                        if (id == 1 && (limitedTextArea.getValue() == null || limitedTextArea.getValue().trim().length() == 0)) {
                            limitedTextArea.requestFocusInWindow();
                            limitedTextArea.setMessage(TextUtils.getMessage("meeting.required"));
                            return false;
                        }
                        return true;
                    }) == 1) {
                        SubFocus activeFocus = null;
                        if (AppConfig.devMode 
                            || (ServiceManager.getInstance().isFocus() && FocusService.getInstance().hasFocuses())) {
                            SubFocusDialog createDialog = new SubFocusDialog(
                                dialog, TextUtils.getMessage("meeting.title"));
                            createDialog.setVisible(true);
                            activeFocus = createDialog.getSelectedFocus();
                        }
                        Main.sendFocusedEvent(endTime, "meeting", limitedTextArea.getValue(), activeFocus);
                        // Sets the absence state for meetings; Resume later returns the menu to
                        // normal through updateMenu with both times at -1.
                        updateMenu(-1, "meeting", endTime, false);
                    }
                });
            } catch (InterruptedException ex) {
                Logger.getLogger(TrayIconManager.class.getName()).log(Level.SEVERE, null, ex);
                Thread.currentThread().interrupt();
            } catch (InvocationTargetException ex) {
                Logger.getLogger(TrayIconManager.class.getName()).log(Level.SEVERE, null, ex);
            }            
        }
    }
    
    //------------------------------------------------------------------------
    
    private static class AwtTrayIcon implements TrayIconPeer {
        
        /**
         * Set in init and used by updateIcon and destroy, so those must not run before init.
         */
        private TrayIcon trayIcon;
        
        /**
         * Created only in dev mode; when null, enableLogon and updateLogonMenu do nothing.
         */
        private MenuItem logonItem;
        /**
         * Absence, presentation and meeting menus exist only when anticipation is enabled;
         * updateMenu null-checks absenceMenu.
         */
        private Menu absenceMenu;
        private Menu presentationMenu;
        private Menu meetingMenu;
        /**
         * Exists only when pausing is enabled.
         */
        private Menu pauseMenu;
        /**
         * Created whenever anticipation or pausing is on and starts disabled; updateMenu enables
         * it while a pause or absence is active.
         */
        private MenuItem resumeItem;
        /**
         * Stops a second exit prompt from opening while one is already being shown; read and
         * written only inside invokeLater tasks.
         */
        private boolean exiting = false;
        /**
         * Disabled item used as a status line; its label is rewritten by setStatusText.
         */
        private MenuItem statusItem;
        /**
         * Created only in focus mode; updateMenu enables it only while FocusService has focuses.
         */
        private Menu focusMenu;
        
        public AwtTrayIcon() {
        }
        
        @Override
        public void init(Image icon) {
            // The icon is created first so the popup menu built below can be attached before the
            // icon joins the system tray.
            this.trayIcon = new TrayIcon(icon);
            
            // Tray Icon menu
            PopupMenu traymenu = new PopupMenu();
            // Menu text uses the default UI font at a 10-point size scaled for the display.
            traymenu.setFont(UiScale.defaultFont.deriveFont(UiScale.scale(10f)));
            
            // App name and version
            MenuItem nameItem = new MenuItem("Activities Agent - 0.9.8.96") {{
                // Disabled so the name line is a label and cannot be clicked.
                setEnabled(false);
            }};
            traymenu.add(nameItem);
            
            // Status
            statusItem = new MenuItem("...") {{
                // Shows a placeholder until the first updateMenu call sets a real status.
                setEnabled(false);
            }};
            traymenu.add(statusItem);
            
            traymenu.addSeparator();
            
            // Focus Widget menu
            if (ServiceManager.getInstance().isFocus()) {
                focusMenu = new Menu(TextUtils.getMessage("menu.focusWidget"));
                traymenu.add(focusMenu);
                
                MenuItem revealWidgetItem = new MenuItem(TextUtils.getMessage("menu.showFocusWidget"));
                revealWidgetItem.addActionListener(event -> {
                    FocusService.getInstance().forceRevealWidgets();
                });
                focusMenu.add(revealWidgetItem);
                focusMenu.addSeparator();
                    
                MenuItem resetWidgetItem = new MenuItem(TextUtils.getMessage("menu.resetFocusWidget"));
                resetWidgetItem.addActionListener(event -> {
                    FocusService.getInstance().resetWidgetPositions();
                });
                focusMenu.add(resetWidgetItem);
                // Separator between the focus widget submenu and the preferences entry.
                traymenu.addSeparator();
                
                MenuItem prefItem = new MenuItem(TextUtils.getMessage("menu.preferences"));
                prefItem.addActionListener(event -> {
                    showPreferencesDialog();
                });
                traymenu.add(prefItem);
                traymenu.addSeparator();
            }

            // Export option
            MenuItem exportItem = new MenuItem(TextUtils.getMessage("menu.export-data"));
            // Errors while exporting are logged; the menu stays usable.
            exportItem.addActionListener(event -> {
                try {
                    Main.exportSupport();
                } catch (Exception ex) {
                    Logger.getLogger(TrayIconManager.class.getName()).log(Level.SEVERE, null, ex);
                }
            });
            traymenu.add(exportItem);

            // Web client
            if (ServiceManager.getInstance().isMonitor()) {
                MenuItem webItem = new MenuItem(TextUtils.getMessage("menu.go-to-site"));
                webItem.addActionListener(event -> {
                    try {
                        // Desktop browsing can fail on systems without desktop support; the
                        // exception is caught and logged like any other.
                        Desktop.getDesktop().browse(URI.create("https://portal.example/dashboard#!activities"));
                    } catch (Exception ex) {
                        Logger.getLogger(TrayIconManager.class.getName()).log(Level.SEVERE, null, ex);
                    }
                });
                traymenu.add(webItem);
            }
            
            // Logon option
            if (AppConfig.devMode) {
                logonItem = new MenuItem(TextUtils.getMessage("menu.sign-in"));
                logonItem.setEnabled(false);
                traymenu.add(logonItem);
            }
            
            // Unlock request menu
            if (ServiceManager.getInstance().isAutolock()) {
                traymenu.addSeparator();
                MenuItem memoryItem = new MenuItem(TextUtils.getMessage("menu.unlock-request"));
                memoryItem.addActionListener(event -> {
                    UnlockRequestDialog.showDialog();
                });
                traymenu.add(memoryItem);
            }

            // Absence and Pause menus
            boolean anticipate = ServiceManager.getInstance().isAnticipate();
            boolean pause = ServiceManager.getInstance().isPauseEnabled();
            // The separator and resume item appear only when at least one of anticipation or
            // pausing is on.
            if (anticipate || pause) {
                traymenu.addSeparator();

                // Absence menu
                if (anticipate) {

                    // Anticipate Break menu
                    absenceMenu = new Menu(TextUtils.getMessage("menu.anticipate-absence"));
                    traymenu.add(absenceMenu);

                    // Presentation menu
                    presentationMenu = new Menu(TextUtils.getMessage("menu.presentation"));
                    absenceMenu.add(presentationMenu);
                    
                    MenuItem presentationFifteenItem = new MenuItem(TextUtils.getMessage("menu.time.15"));
                    presentationFifteenItem.addActionListener(event -> {
                        // 900000 ms is 15 minutes; each item below adds its label's minutes times
                        // 60000 to the current time, up to 16200000 ms for 270 minutes.
                        promptPresentation(System.currentTimeMillis() + 900000L);
                    });
                    presentationMenu.add(presentationFifteenItem);

                    MenuItem presentationThirtyItem = new MenuItem(TextUtils.getMessage("menu.time.30"));
                    presentationThirtyItem.addActionListener(event -> {
                        promptPresentation(System.currentTimeMillis() + 1800000L);
                    });
                    presentationMenu.add(presentationThirtyItem);

                    MenuItem presentationSixtyItem = new MenuItem(TextUtils.getMessage("menu.time.60"));
                    presentationSixtyItem.addActionListener(event -> {
                        promptPresentation(System.currentTimeMillis() + 3600000L);
                    });
                    presentationMenu.add(presentationSixtyItem);
                            
                    MenuItem presentationNintyItem = new MenuItem(TextUtils.getMessage("menu.time.90"));
                    presentationNintyItem.addActionListener(event -> {
                        promptPresentation(System.currentTimeMillis() + 5400000L);
                    });
                    presentationMenu.add(presentationNintyItem);
                            
                    MenuItem presentation120Item = new MenuItem(TextUtils.getMessage("menu.time.120"));
                    presentation120Item.addActionListener(event -> {
                        promptPresentation(System.currentTimeMillis() + 7200000L);
                    });
                    presentationMenu.add(presentation120Item);
                                                        
                    MenuItem presentation150Item = new MenuItem(TextUtils.getMessage("menu.time.150"));
                    presentation150Item.addActionListener(event -> {
                        promptPresentation(System.currentTimeMillis() + 9000000L);
                    });
                    presentationMenu.add(presentation150Item);
                            
                    MenuItem presentation180Item = new MenuItem(TextUtils.getMessage("menu.time.180"));
                    presentation180Item.addActionListener(event -> {
                        promptPresentation(System.currentTimeMillis() + 10800000L);
                    });
                    presentationMenu.add(presentation180Item);
                            
                    MenuItem presentation210Item = new MenuItem(TextUtils.getMessage("menu.time.210"));
                    presentation210Item.addActionListener(event -> {
                        promptPresentation(System.currentTimeMillis() + 12600000L);
                    });
                    presentationMenu.add(presentation210Item);

                    MenuItem presentation240Item = new MenuItem(TextUtils.getMessage("menu.time.240"));
                    presentation240Item.addActionListener(event -> {
                        promptPresentation(System.currentTimeMillis() + 14400000L);
                    });
                    presentationMenu.add(presentation240Item);

                    MenuItem presentation270Item = new MenuItem(TextUtils.getMessage("menu.time.270"));
                    presentation270Item.addActionListener(event -> {
                        promptPresentation(System.currentTimeMillis() + 16200000L);
                    });
                    presentationMenu.add(presentation270Item);
                     
                    presentationMenu.addSeparator();
                    
                    // Lets the user pick an end time instead of a fixed length; the chosen date
                    // then goes through the same confirmation as the fixed items.
                    MenuItem presentationOtherItem = new MenuItem(TextUtils.getMessage("menu.time.until"));
                    presentationOtherItem.addActionListener(event -> {
                        try {
                            UiUtil.showDialogAndRun((JDialog dialog) -> {
                                SelectCustomTimeDialog selectCustomTimeDialog = new SelectCustomTimeDialog(dialog, 15, 16) {
                                    @Override
                                    protected void select(Date date, String message) {
                                        // The message given by the time dialog is ignored here,
                                        // because promptPresentation asks for its own subject.
                                        AwtTrayIcon.this.promptPresentation(date.getTime());
                                    }
                                };
                                selectCustomTimeDialog.setVisible(true);
                            });
                        } catch (InterruptedException ex) {
                            Logger.getLogger(TrayIconManager.class.getName()).log(Level.SEVERE, null, ex);
                            Thread.currentThread().interrupt();
                        } catch (InvocationTargetException ex) {
                            Logger.getLogger(TrayIconManager.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    });
                    presentationMenu.add(presentationOtherItem);
          
                    // Meeting menu
                    meetingMenu = new Menu(TextUtils.getMessage("menu.meeting"));
                    absenceMenu.add(meetingMenu);
                    
                    // The meeting submenu mirrors the presentation one, from 900000 ms (15
                    // minutes) up to 16200000 ms (270 minutes), each feeding promptMeeting.
                    MenuItem meetingFifteenItem = new MenuItem(TextUtils.getMessage("menu.time.15"));
                    meetingFifteenItem.addActionListener(event -> {
                        promptMeeting(System.currentTimeMillis() + 900000L);
                    });
                    meetingMenu.add(meetingFifteenItem);

                    MenuItem meetingThirtyItem = new MenuItem(TextUtils.getMessage("menu.time.30"));
                    meetingThirtyItem.addActionListener(event -> {
                        promptMeeting(System.currentTimeMillis() + 1800000L);
                    });
                    meetingMenu.add(meetingThirtyItem);

                    MenuItem meetingSixtyItem = new MenuItem(TextUtils.getMessage("menu.time.60"));
                    meetingSixtyItem.addActionListener(event -> {
                        promptMeeting(System.currentTimeMillis() + 3600000L);
                    });
                    meetingMenu.add(meetingSixtyItem);

                    MenuItem meetingNintyItem = new MenuItem(TextUtils.getMessage("menu.time.90"));
                    meetingNintyItem.addActionListener(event -> {
                        promptMeeting(System.currentTimeMillis() + 5400000L);
                    });
                    meetingMenu.add(meetingNintyItem);

                    MenuItem meeting120Item = new MenuItem(TextUtils.getMessage("menu.time.120"));
                    meeting120Item.addActionListener(event -> {
                        promptMeeting(System.currentTimeMillis() + 7200000L);
                    });
                    meetingMenu.add(meeting120Item);
                                                        
                    MenuItem meeting150Item = new MenuItem(TextUtils.getMessage("menu.time.150"));
                    meeting150Item.addActionListener(event -> {
                        promptMeeting(System.currentTimeMillis() + 9000000L);
                    });
                    meetingMenu.add(meeting150Item);
                            
                    MenuItem meeting180Item = new MenuItem(TextUtils.getMessage("menu.time.180"));
                    meeting180Item.addActionListener(event -> {
                        promptMeeting(System.currentTimeMillis() + 10800000L);
                    });
                    meetingMenu.add(meeting180Item);

                    MenuItem meeting210Item = new MenuItem(TextUtils.getMessage("menu.time.210"));
                    meeting210Item.addActionListener(event -> {
                        promptMeeting(System.currentTimeMillis() + 12600000L);
                    });
                    meetingMenu.add(meeting210Item);
                            
                    MenuItem meeting240Item = new MenuItem(TextUtils.getMessage("menu.time.240"));
                    meeting240Item.addActionListener(event -> {
                        promptMeeting(System.currentTimeMillis() + 14400000L);
                    });
                    meetingMenu.add(meeting240Item);

                    MenuItem meeting270Item = new MenuItem(TextUtils.getMessage("menu.time.270"));
                    meeting270Item.addActionListener(event -> {
                        promptMeeting(System.currentTimeMillis() + 16200000L);
                    });
                    meetingMenu.add(meeting270Item);

                    meetingMenu.addSeparator();
                    
                    MenuItem meetingOtherItem = new MenuItem(TextUtils.getMessage("menu.time.until"));
                    meetingOtherItem.addActionListener(event -> {
                        try {
                            UiUtil.showDialogAndRun((JDialog dialog) -> {
                                SelectCustomTimeDialog selectCustomTimeDialog = new SelectCustomTimeDialog(dialog, 15, 16) {
                                    @Override
                                    protected void select(Date date, String message) {
                                        // Hands the chosen time to promptMeeting, which asks for
                                        // the subject and confirmation.
                                        AwtTrayIcon.this.promptMeeting(date.getTime());
                                    }
                                };
                                selectCustomTimeDialog.setVisible(true);
                            });
                        } catch (InterruptedException ex) {
                            Logger.getLogger(TrayIconManager.class.getName()).log(Level.SEVERE, null, ex);
                            Thread.currentThread().interrupt();
                        } catch (InvocationTargetException ex) {
                            Logger.getLogger(TrayIconManager.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    });
                    meetingMenu.add(meetingOtherItem);
                }

                // Pause menu
                if (pause) {
                    pauseMenu = new Menu(TextUtils.getMessage("menu.pause"));
                    traymenu.add(pauseMenu);
                    
                    MenuItem fiveItem = new MenuItem(TextUtils.getMessage("menu.time.5"));
                    fiveItem.addActionListener(event -> {
                        // Each pause item passes its minute count to pauseFor, which converts it
                        // to an absolute end time.
                        pauseFor(5);
                    });
                    pauseMenu.add(fiveItem);

                    MenuItem tenItem = new MenuItem(TextUtils.getMessage("menu.time.10"));
                    tenItem.addActionListener(event -> {
                        pauseFor(10);
                    });
                    pauseMenu.add(tenItem);

                    MenuItem fifteenItem = new MenuItem(TextUtils.getMessage("menu.time.15"));
                    fifteenItem.addActionListener(event -> {
                        pauseFor(15);
                    });
                    pauseMenu.add(fifteenItem);

                    MenuItem thirtyItem = new MenuItem(TextUtils.getMessage("menu.time.30"));
                    thirtyItem.addActionListener(event -> {
                        pauseFor(30);
                    });
                    pauseMenu.add(thirtyItem);

                    MenuItem sixtyItem = new MenuItem(TextUtils.getMessage("menu.time.60"));
                    sixtyItem.addActionListener(event -> {
                        pauseFor(60);
                    });
                    pauseMenu.add(sixtyItem);

                    MenuItem ninetyItem = new MenuItem(TextUtils.getMessage("menu.time.90"));
                    ninetyItem.addActionListener(event -> {
                        pauseFor(90);
                    });
                    pauseMenu.add(ninetyItem);

                    MenuItem hundredTwentyItem = new MenuItem(TextUtils.getMessage("menu.time.120"));
                    hundredTwentyItem.addActionListener(event -> {
                        pauseFor(120);
                    });
                    pauseMenu.add(hundredTwentyItem);

                    pauseMenu.addSeparator();
                    
                    MenuItem otherItem = new MenuItem(TextUtils.getMessage("menu.time.until"));
                    otherItem.addActionListener(event -> {
                        try {
                            UiUtil.showDialogAndRun((JDialog dialog) -> {
                                // The pause variant uses different constructor arguments from the
                                // absence time pickers and passes true as a fourth argument.
                                SelectCustomTimeDialog selectCustomTimeDialog = new SelectCustomTimeDialog(dialog, 15, 7, true) {
                                    @Override
                                    protected void select(Date date, String message) {
                                        long endTime = date.getTime();
                                        // Unlike the fixed pause items, this sends the message
                                        // typed in the time dialog along with the end time.
                                        Main.sendEvent(endTime, message);
                                        // A real end time with presence -1 switches the menu to
                                        // the pause state and shows the menu.pause.status text.
                                        AwtTrayIcon.this.updateMenu(endTime, null, -1, false);
                                    }
                                };
                                selectCustomTimeDialog.setVisible(true);
                            });
                        } catch (InterruptedException ex) {
                            Logger.getLogger(TrayIconManager.class.getName()).log(Level.SEVERE, null, ex);
                            Thread.currentThread().interrupt();
                        } catch (InvocationTargetException ex) {
                            Logger.getLogger(TrayIconManager.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    });
                    pauseMenu.add(otherItem); 
                }

                // Resume option
                resumeItem = new MenuItem(TextUtils.getMessage("menu.resume"));
                resumeItem.setEnabled(false);
                // Sends the default event and resets both times to -1, which re-enables the pause
                // and absence menus and disables this item again.
                resumeItem.addActionListener(event -> {
                    Main.sendDefaultEvent();
                    updateMenu(-1, null, -1, false);
                });
                traymenu.add(resumeItem);
            }

            // Exit option
            if (AppConfig.devMode) {
                traymenu.addSeparator();
                MenuItem exitItem = new MenuItem(TextUtils.getMessage("menu.exit")) {{
                    addActionListener((ActionEvent event) -> {
                        SwingUtilities.invokeLater(() -> {
                            // The flag is set before the dialog and cleared in finally, so a
                            // second click while the prompt is open is ignored and a failed prompt
                            // does not block later exits.
                            if (!exiting) {
                                exiting = true;
                                try {
                                    UiUtil.showDialogAndRun((JDialog dialog) -> {
                                        // Only answer 1 exits; the exit call is queued again on
                                        // the event thread so it runs after the dialog flow has
                                        // returned.
                                        if (MessageDialog.showQuestion(dialog, 
                                                TextUtils.getMessage("menu.exit.prompt.title"), 
                                                TextUtils.getMessage("menu.exit.prompt.message")) == 1) {
                                            SwingUtilities.invokeLater(() -> {
                                                Main.exitUser();
                                            });
                                        }
                                    });
                                } catch (InterruptedException ex) {
                                    Logger.getLogger(TrayIconManager.class.getName()).log(Level.SEVERE, null, ex);
                                    Thread.currentThread().interrupt();
                                } catch (InvocationTargetException ex) {
                                    Logger.getLogger(TrayIconManager.class.getName()).log(Level.SEVERE, null, ex);
                                } finally {
                                    exiting = false;
                                }
                            }
                        });
                    });
                }};
                traymenu.add(exitItem);
            }
            // The popup must be attached before the icon is added so the first click already shows
            // the full menu.
            trayIcon.setPopupMenu(traymenu);
            
            try {
                SystemTray.getSystemTray().add(trayIcon);
            } catch (AWTException trw) {
                // A tray that refuses the icon turns into an unchecked exception, which propagates
                // out of init and onStart.
                throw new RuntimeException(trw);
            }
        }
        
        /**
         * Queues the label change on the Swing event thread, so it can be called from any thread.
         */
        public void setStatusText(String message) {
            SwingUtilities.invokeLater(() -> {
                statusItem.setLabel(message);
            });
        }
        
        /**
         * Converts minutes to an absolute time; for example 5 minutes gives now plus 300000 ms,
         * sent with no message and shown as a pause.
         */
        private void pauseFor(long minutes) {
            long endTime = System.currentTimeMillis() + minutes * 60L * 1000L;
            Main.sendEvent(endTime, null);
            updateMenu(endTime, null, -1, false);
        }
        
        @Override
        public void enableLogon(boolean value) {
            if (logonItem != null) {
                SwingUtilities.invokeLater(() -> {
                    logonItem.setEnabled(value);
                });
            }
        }

        @Override
        public void updateLogonMenu(String text, IconResource icon, ActionListener listener) {
            if (logonItem != null) {
                SwingUtilities.invokeLater(() -> {
                    logonItem.setLabel(text);
                    // Removes every earlier listener first, so a click runs only the action for
                    // the current state instead of both sign-in and sign-out.
                    for (ActionListener previous : logonItem.getActionListeners()) {
                        logonItem.removeActionListener(previous);
                    }
                    logonItem.addActionListener(listener);
                });
            }
        }

        @Override
        public void updateMenu(long endTime, String absence, long presence, boolean automatic) {
            SwingUtilities.invokeLater(() -> {
                // True only when neither a pause nor an absence is active; for example
                // pauseFor(10) passes a real endTime, making this false, so pause and absence lock
                // and resume unlocks.
                boolean enabled = endTime == -1 && presence == -1;
                if (pauseMenu != null) {
                    pauseMenu.setEnabled(enabled);
                }
                if (absenceMenu != null) {
                    absenceMenu.setEnabled(enabled);
                }
                if (resumeItem != null) {
                    resumeItem.setEnabled(!enabled);
                }
                if (focusMenu != null) {
                    // Refreshed on every call, so the focus menu follows whether FocusService
                    // currently has focuses.
                    focusMenu.setEnabled(FocusService.getInstance().hasFocuses());
                }
                if (enabled) {
                    setStatusText(TextUtils.getMessage("menu.resumed.status"));
                } else {
                    // A pause takes priority in the status text; the automatic flag picks the
                    // auto-pause text, otherwise the absence name is built into the key, such as
                    // menu.meeting.status.
                    if (endTime != -1) {
                        setStatusText(TextUtils.getMessage(automatic ? "menu.pause.status.auto" : "menu.pause.status", new Date(endTime)));
                    } else {
                        setStatusText(TextUtils.getMessage("menu." + absence + ".status", new Date(presence)));
                    }
                }
            });
        }
        
        @Override
        public void updateIcon(Image image) {
            // Runs on the calling thread; the Mac theme poll calls it from its own background
            // thread.
            trayIcon.setImage(image);
        }
        
        @Override
        public void destroy() {
            SwingUtilities.invokeLater(() -> {
                // Queued on the Swing event thread, so the icon is removed some time after destroy
                // returns rather than immediately.
                SystemTray.getSystemTray().remove(trayIcon);
            });
        }
    };

}
