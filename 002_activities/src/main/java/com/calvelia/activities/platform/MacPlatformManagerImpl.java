/*
 * Implements the macOS platform hooks through JNA calls into native frameworks and through
 * reflection on AWT internals. The Accessibility permission check runs on a short-lived daemon
 * thread under a 30-second TimeoutRunner. configure() opens the matching System Preferences pane,
 * then polls that same check once a second while a waiting dialog is shown. Tray icon repair and
 * the active-space test read native object pointers out of AWT peer fields and send Objective-C
 * messages to them. Native handles created here are released in finally blocks, and the reflected
 * fields for the space test are cached in static state shared by all instances.
 */
package com.calvelia.activities.platform;

import com.calvelia.activities.Main;
import com.calvelia.activities.activity.ActivityManager;
import com.calvelia.activities.platform2.OsDetector;
import com.calvelia.activities.platform2.TextUtils;
import com.calvelia.activities.widgets.WaitingDialog;
import com.calvelia.activities.platform.jna.mac.applicationservices.ApplicationServices;
import com.calvelia.activities.platform.jna.mac.coregraphics.CoreGraphics;
import com.calvelia.activities.platform.jna.mac.foundation.Foundation;
import com.calvelia.activities.platform.jna.mac.foundation.AppleScript;
import com.calvelia.activities.platform.jna.mac.foundation.CFNumberHandle;
import com.calvelia.activities.platform.jna.mac.foundation.AutoreleasePool;
import com.calvelia.activities.platform.jna.mac.foundation.CFDictionaryHandle;
import com.calvelia.activities.platform.jna.mac.foundation.WorkspaceOpener;
import com.calvelia.activities.platform.jna.mac.privateframeworks.LoginFramework;
import com.calvelia.activities.support.TimeoutRunner;
import com.calvelia.activities.support.UiUtil;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.platform.mac.CoreFoundation;
import com.sun.jna.ptr.LongByReference;

import java.awt.Component;
import java.awt.MenuComponent;
import java.awt.TrayIcon;
import java.awt.Window;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

public class MacPlatformManagerImpl extends PlatformManager {

    private static final Logger LOGGER = Logger.getLogger("MacPlatformManager");
    /**
     * Set before the reflective lookups run, so a failed lookup is never retried; any field left
     * null afterwards sends isInActiveSpace to the base class on every later call.
     */
    private static boolean DID_IN_ACTIVE_SPACE_REFLECTION;
    private static Field FIELD_PEER;
    private static Field FIELD_PLATFORM_WINDOW;
    private static Field FIELD_PTR;
    /**
     * Message of the last error logged by isInActiveSpace, so that a run of identical failures is
     * logged only once.
     */
    private String lastError;

    @Override
    public boolean isConfigured(boolean keepAlive) {
        // Single worker with a SynchronousQueue and no backlog; the thread is a daemon, so a
        // native call that hangs does not keep the JVM from exiting; 131072 is the requested stack
        // size.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 1L, TimeUnit.SECONDS, new SynchronousQueue<>(), task -> {
            Thread thread = new Thread(null, task, "MacPlataformManager:isConfigured", 131072L);
            thread.setDaemon(true);
            thread.setPriority(Thread.NORM_PRIORITY);
            return thread;
        });
        TimeoutRunner timeoutRunner = new TimeoutRunner("MacPlataformManager:isConfigured", true,  executor);

        boolean result = false;
        try {
            // The fallback supplier yields false once 30 seconds pass, but a single timeout then
            // halts the application below instead of returning that false.
            result = timeoutRunner.callWithTimeout(() -> {
                try {
                    // Versions up to 10.8 use the plain trust query; newer ones pass an options
                    // dictionary built from the prompt key and the string YES, so the system may
                    // ask the user to grant access.
                    if (TextUtils.isVersionAtMost(OsDetector.getOsInfo().getVersion(), "10.8")) {
                        LOGGER.info("Checking macOS Accessibility permission (AXIsProcessTrusted)...");
                        return ApplicationServices.INSTANCE.AXIsProcessTrusted();
                    }

                    CFDictionaryHandle options = CFDictionaryHandle.create(
                            CoreFoundation.CFStringRef.createCFString("YES"),
                            CoreFoundation.CFStringRef.createCFString("AXTrustedCheckOptionPrompt"), null);
                    try {
                        LOGGER.info("Checking macOS Accessibility permission (AXIsProcessTrustedWithOptions)...");
                        return ApplicationServices.INSTANCE.AXIsProcessTrustedWithOptions(options.getId());
                    } finally {
                        // Released even when the native call throws, so the dictionary never
                        // leaks.
                        options.release();
                    }
                } catch (Exception e) {
                    // Any failure inside the task is logged and reported as not trusted.
                    LOGGER.log(Level.SEVERE, null, e);
                }
                return false;
            }, () -> false, 30, TimeUnit.SECONDS);
            LOGGER.log(Level.INFO, "Result of macOS Accessibility permission: {0}", result);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before halting, since the call cannot produce a
            // trustworthy answer.
            Thread.currentThread().interrupt();
            Main.halt("MacPlataformManager:isConfigured interrupted.");
        } catch (Throwable e) {
            LOGGER.log(Level.SEVERE, "Error during MacPlataformManager:isConfigured execution.", e);
        } finally {
            // shutdownNow also interrupts a worker still blocked after a timeout, so the thread
            // does not linger.
            executor.shutdownNow();
        }
        if (timeoutRunner.getTimeoutCount() >= 1) {
            Main.halt("MacPlataformManager:isConfigured timeout:" + timeoutRunner.getTimeoutCount());
        }
        return result;
    }

    @Override
    public void configure(boolean firstLogon) {
        try {
            ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 1L, TimeUnit.SECONDS, new SynchronousQueue<>(), task -> {
                Thread thread = new Thread(null, task, "MacPlataformManager:configure", 131072L);
                thread.setDaemon(true);
                thread.setPriority(Thread.NORM_PRIORITY);
                return thread;
            });
            TimeoutRunner timeoutRunner = new TimeoutRunner("MacPlataformManager:configure", true,  executor);
            try {
                // Prepare step: it opens the settings page only; the user's grant is detected
                // later by polling.
                timeoutRunner.runWithTimeout(() -> {
                    // Collects Objective-C objects autoreleased by the AppleScript or workspace
                    // calls; it is closed in finally so they are freed on every path.
                    AutoreleasePool pool = new AutoreleasePool();
                    try {
                        try {
                            // Failures are ignored and the result is discarded, so this call
                            // cannot stop the settings page from opening.
                            ActivityManager.getInstance().getCurrent(System.currentTimeMillis(), false, false, false);
                        } catch (Throwable th) {
                        }

                        String script = null;
                        // Three branches by OS version: up to 10.8 the universal access pane, up
                        // to the 12.9999 bound the security pane's accessibility anchor, otherwise
                        // a settings URL.
                        if (TextUtils.isVersionAtMost(OsDetector.getOsInfo().getVersion(), "10.8")) {
                            script = "tell application \"System Preferences\"\n"
                                    + " set the current pane to pane id \"com.apple.preference.universalaccess\"\n"
                                    + " activate \n"
                                    + "end tell";
                        } else if (TextUtils.isVersionAtMost(OsDetector.getOsInfo().getVersion(), "12.9999")) {
                            script = "tell application \"System Preferences\"\n"
                                    + " reveal anchor \"Privacy_Accessibility\" of pane id \"com.apple.preference.security\" \n"
                                    + " activate \n"
                                    + "end tell";
                        } else {
                            // Opened directly here, which leaves script null so the AppleScript
                            // step below is skipped.
                            WorkspaceOpener.open("x-apple.systempreferences:com.apple.preference.security?Privacy_Accessibility");
                        }
                        if (script != null) {
                            new AppleScript(script).execute(null);
                        }
                    } finally {
                        pool.close();
                    }
                }, 30, TimeUnit.SECONDS);
                // Unlike isConfigured, a timeout here is only logged and the flow goes on to wait
                // for the grant.
                if (timeoutRunner.getTimeoutCount() >= 1) {
                    LOGGER.warning("MacPlataformManager:configure timeout (prepare).");
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                Main.halt("MacPlataformManager:configure interrupted.");
            } catch (Throwable e) {
                LOGGER.log(Level.SEVERE, "Error during MacPlataformManager:configure execution.", e);
            } finally {
                executor.shutdownNow();
            }

            UiUtil.showDialogAndRun(parent -> {
                WaitingDialog waitingDialog = new WaitingDialog(parent, TextUtils.getMessage("mac.waiting.tcc"));

                // Polls once a second: count is raised before each sleep and the check runs only
                // while count is at most 60. A grant seen on the 5th check ends the loop with
                // count 5; with no grant, count reaches 61, the check short-circuits and the
                // application halts.
                Thread waiterThread = new Thread(null, () -> {
                    int count = 0;
                    do {
                        count++;
                        try {
                            Thread.sleep(1000L);
                        } catch (InterruptedException ex) {
                            Thread.currentThread().interrupt();
                            break;
                        }
                    } while (count <= 60 && !isConfigured(true));
                    if (count > 60) {
                        Main.halt("MacPlataformManager:configure macOs tcc configuration timeout.");
                    }
                    // Disposal is queued on the Swift event thread whether the wait ended by grant
                    // or by interrupt.
                    SwingUtilities.invokeLater(waitingDialog::dispose);
                }, "Mac TCC Waiter", 65536L);
                waiterThread.setPriority(Thread.NORM_PRIORITY);
                waiterThread.setDaemon(true);
                // Started before the dialog is shown, so polling runs while the dialog is up.
                waiterThread.start();

                waitingDialog.setVisible(true);
            });
        } catch (Exception th) {
        }
        // Exceptions above are swallowed, so this final check alone decides whether configure
        // succeeds.
        if (!isConfigured(false))
            throw new RuntimeException("Not allowed access to TCC.");
    }

    @Override
    public void toFront(Window window) {
        super.toFront(window);
    }

    @Override
    public boolean isDarkTheme() {
        try {
            // Returns true only when the command exits with status 0, meaning the global
            // AppleInterfaceStyle key could be read; any other status or a launch failure gives
            // false.
            Process proc = Runtime.getRuntime().exec(new String[] {"defaults", "read", "-g", "AppleInterfaceStyle"});
            return proc.waitFor() == 0;
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        } catch (IOException ioe) {
        }
        return false;
    }

    @Override
    public void fixTrayIcon(final TrayIcon trayIcon) {
        try {
            // Reads the native object pointer held in the ptr field of the peers behind the tray
            // icon and its popup menu.
            Class<?> clazz = Class.forName("sun.lwawt.macosx.CFRetainedResource");
            Field ptrField = clazz.getDeclaredField("ptr");
            ptrField.setAccessible(true);

            Field peerField = TrayIcon.class.getDeclaredField("peer");
            peerField.setAccessible(true);
            final long peer = ptrField.getLong(peerField.get(trayIcon));

            Field menuPeerField = MenuComponent.class.getDeclaredField("peer");
            menuPeerField.setAccessible(true);
            final long popupMenuPeer = ptrField.getLong(menuPeerField.get(trayIcon.getPopupMenu()));

            final NativeLong nlPeer = new NativeLong(peer);

            // Walks from the tray peer to its status item, that item's view, the view's class, and
            // the image instance variable on that view.
            final NativeLong theItem = Foundation.$$(nlPeer, Foundation.$sel("theItem"));
            final NativeLong view = Foundation.$$(theItem, Foundation.$sel("view"));
            final NativeLong theClass = Foundation.$$(view, Foundation.$sel("class"));
            final NativeLong theImagePeer = Foundation.INSTANCE.object_getIvar(view,
                    Foundation.INSTANCE.class_getInstanceVariable(theClass, "image"));

            // AppKit objects are changed on the main thread, and the call waits so the fix is
            // complete on return.
            Foundation.runOnMainThreadAndWait(() -> {
                // Removes the custom view, then sets the image as a template on the item's button
                // and attaches the popup menu's native menu. Any failure leaves the icon as it
                // was, since all errors are swallowed.
                Foundation.$$(theItem, Foundation.$sel("setView:"), (Object) null);

                //Fixing NSMenu associated with the tray icon.
                final Pointer statusItemSelBtn = Foundation.$sel("button");
                Foundation.$$(theItem, statusItemSelBtn, (Object) null);
                Foundation.$$(theImagePeer, Foundation.$sel("setTemplate:"), true);
                Foundation.$$(Foundation.$$(theItem, statusItemSelBtn), Foundation.$sel("setImage:"), theImagePeer);
                Foundation.$$(theItem, Foundation.$sel("setMenu:"),
                        Foundation.$$(new NativeLong(popupMenuPeer), Foundation.$sel("menu")));
            });
        } catch (Throwable e) {
        }
    }

    @Override
    public boolean lockDesktop() {
        try {
            // Succeeds only when the native call returns 0; any exception is rethrown unchecked.
            return LoginFramework.INSTANCE.SACLockScreenImmediate() == 0;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean checkIsLocked() {
        CFDictionaryHandle sessionDict = null;
        try {
            // The session dictionary is a copy, so it is released in finally.
            sessionDict = new CFDictionaryHandle(CoreGraphics.INSTANCE.CGSessionCopyCurrentDictionary());
            // A nonzero value for the lock key means the screen is locked.
            return sessionDict.getValue("CGSSessionScreenIsLocked").intValue() != 0;
        } finally {
            if (sessionDict != null) {
                sessionDict.release();
            }
        }
    }

    @Override
    public boolean isInActiveSpace(Collection<? extends Window> windows) {
        if (windows == null || windows.isEmpty())
            return super.isInActiveSpace(windows);
        boolean active = true;
        try {
            if (!DID_IN_ACTIVE_SPACE_REFLECTION) {
                DID_IN_ACTIVE_SPACE_REFLECTION = true;
                FIELD_PEER = Component.class.getDeclaredField("peer");
                FIELD_PEER.setAccessible(true);
                FIELD_PLATFORM_WINDOW = Class.forName("sun.lwawt.LWWindowPeer").getDeclaredField("platformWindow");
                FIELD_PLATFORM_WINDOW.setAccessible(true);
                FIELD_PTR = Class.forName("sun.lwawt.macosx.CFRetainedResource").getDeclaredField("ptr");
                FIELD_PTR.setAccessible(true);
            }
            // Reached with all three fields only when the reflective lookup fully succeeded.
            if (FIELD_PEER != null && FIELD_PLATFORM_WINDOW != null && FIELD_PTR != null) {
                long peer;
                // Starts false and becomes true only on a match, so a collection with no
                // displayable window yields false.
                active = false;
                final NativeLong connection = CoreGraphics.INSTANCE.CGSDefaultConnectionForThread();
                final long activeSpace = CoreGraphics.INSTANCE.CGSGetActiveSpace(connection);
                for (final Window window : windows) {
                    if (window.isDisplayable()) {
                        peer = FIELD_PTR.getLong(FIELD_PLATFORM_WINDOW.get(FIELD_PEER.get(window)));
                        // The window number, read from the native window through the peer chain,
                        // is boxed as a CFNumber because the spaces query takes one.
                        final CoreFoundation.CFNumberRef windowIDValue = CoreFoundation.INSTANCE.CFNumberCreate(null, CoreFoundation.CFNumberType.kCFNumberLongLongType.typeIndex(), new LongByReference(Foundation.$$(new NativeLong(peer), Foundation.$sel("windowNumber")).longValue()));
                        try {
                            final CFNumberHandle windowID = new CFNumberHandle(windowIDValue);
                            // 7: mask covering all space kinds
                            final CoreFoundation.CFArrayRef spaceIds = CoreGraphics.INSTANCE.CGSCopySpacesForWindows(connection, 7, windowID.getId());
                            try {
                                // Only the first space reported for the window is compared with
                                // the active space.
                                if (spaceIds != null && spaceIds.getCount() > 0) {
                                    final CoreFoundation.CFNumberRef firstSpaceId = new CoreFoundation.CFNumberRef(spaceIds.getValueAtIndex(0));
                                    if (firstSpaceId.longValue() == activeSpace) {
                                        active = true;
                                        break;
                                    }
                                } else {
                                    // A window that reports no space is treated as visible, so the
                                    // result is true.
                                    active = true;
                                    break;
                                }
                            } finally {
                                if (spaceIds != null) {
                                    spaceIds.release();
                                }
                            }
                        } finally {
                            if (windowIDValue != null) {
                                windowIDValue.release();
                            }
                        }
                    }
                }
                return active;
            }
            // Reached only when some reflected field is null, which clears the remembered error
            // before deferring to the base class.
            lastError = null;
        } catch (Throwable e) {
            // Logs each distinct failure message once; whether logged or not, an error counts as
            // being in the active space.
            if (lastError != null && lastError.equals(e.getMessage())) {
                return true;
            }
            lastError = e.getMessage();
            LOGGER.log(Level.SEVERE, "Error while getting active workspace information.", e);
            return true;
        }
        return super.isInActiveSpace(windows);
    }
}
