package com.calvelia.activities.activity;

import static com.calvelia.activities.platform.jna.mac.foundation.Foundation.$$;
import static com.calvelia.activities.platform.jna.mac.foundation.Foundation.$sel;

import com.calvelia.activities.platform.PlatformManager;
import com.calvelia.activities.platform.jna.mac.coregraphics.CoreGraphics;
import com.calvelia.activities.platform.jna.mac.foundation.Foundation;
import com.calvelia.activities.platform2.OsDetector;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.platform.unix.X11;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.WinUser;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.NativeLongByReference;
import com.sun.jna.ptr.PointerByReference;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads what the user works on: the foreground window's application and title, and the time since the last input.
 * Linux through Xlib (EWMH properties, the XScreenSaver extension), Windows through user32, macOS through AppKit.
 */
public final class ActivityManager {

    private static final Logger LOGGER = Logger.getLogger("ActivityManager");
    private static final ActivityManager instance = new ActivityManager();

    private X11.Display display;
    private X11.Window root;
    private X11.XErrorHandler previousHandler;
    private X11.XErrorHandler errorHandler;
    private boolean xssMissing;

    private ActivityManager() {
    }

    public static ActivityManager getInstance() {
        return instance;
    }

    /** What is in front at a moment */
    public static final class Sample {
        /** When it was read */
        public final long time;
        /** The application (window class or process name); null when nothing can be read */
        public final String application;
        /** The window title; null when not asked for or none */
        public final String title;
        /** Milliseconds since the last keyboard or mouse input; -1 when not asked for or unknown */
        public final long idleMillis;

        Sample(long time, String application, String title, long idleMillis) {
            this.time = time;
            this.application = application;
            this.title = title;
            this.idleMillis = idleMillis;
        }
    }

    /**
     * The foreground application at now; its window title when withTitle, its process name rather than its window class
     * when byProcess, the idle time when withIdle.
     */
    public synchronized Sample getCurrent(long now, boolean withTitle, boolean byProcess, boolean withIdle) {
        try {
            if (OsDetector.isWindows()) {
                return windowsCurrent(now, withTitle, withIdle);
            } else if (OsDetector.isMac()) {
                return macCurrent(now, withIdle);
            }
            return x11Current(now, withTitle, byProcess, withIdle);
        } catch (Throwable e) {
            LOGGER.log(Level.FINE, "Foreground window not readable", e);
            return new Sample(now, null, null, -1);
        }
    }

    /** The session is locked */
    public boolean isLocked() {
        if (OsDetector.isMac()) {
            return PlatformManager.getInstance().checkIsLocked();
        } else if (OsDetector.isWindows()) {
            return User32.INSTANCE.GetForegroundWindow() == null;
        }
        String session = System.getenv("XDG_SESSION_ID");
        if (session == null) {
            return false;
        }
        try {
            Process process = new ProcessBuilder("loginctl", "show-session", session, "-p", "LockedHint", "--value")
                    .redirectErrorStream(true).start();
            String answer = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            return process.waitFor(5, TimeUnit.SECONDS) && "yes".equals(answer);
        } catch (Exception e) {
            return false;
        }
    }

    /** Closes the native connection; the next sample opens it again */
    public synchronized void freeResources() {
        if (display != null) {
            X11.INSTANCE.XCloseDisplay(display);
            display = null;
        }
    }

    // ---------------------------------------------------------------- X11

    private Sample x11Current(long now, boolean withTitle, boolean byProcess, boolean withIdle) {
        if (display == null) {
            display = X11.INSTANCE.XOpenDisplay(null);
            if (display == null) {
                return new Sample(now, null, null, -1);
            }
            root = X11.INSTANCE.XDefaultRootWindow(display);
            if (errorHandler == null) {
                // a window can close while it is read: ignore this connection's errors, hand on the others
                errorHandler = (d, event) -> d.equals(display) || previousHandler == null ? 0 : previousHandler.apply(d, event);
                previousHandler = X11.INSTANCE.XSetErrorHandler(errorHandler);
            }
        }
        long idle = withIdle ? x11Idle() : -1;
        X11.Window window = activeWindow();
        if (window == null) {
            return new Sample(now, null, null, idle);
        }
        String application = byProcess ? processName(window) : null;
        if (application == null) {
            application = windowClass(window);
        }
        String title = withTitle ? text(window, "_NET_WM_NAME", X11.INSTANCE.XInternAtom(display, "UTF8_STRING", false)) : null;
        if (withTitle && title == null) {
            title = text(window, "WM_NAME", X11.XA_STRING);
        }
        return new Sample(now, application, title, idle);
    }

    /** The window manager's active window; without one, the top-level window that has the input focus */
    private X11.Window activeWindow() {
        Pointer active = property(root, "_NET_ACTIVE_WINDOW", X11.XA_WINDOW);
        if (active != null) {
            long id = active.getNativeLong(0).longValue();
            X11.INSTANCE.XFree(active);
            return id == 0 ? null : new X11.Window(id);
        }
        X11.WindowByReference focus = new X11.WindowByReference();
        XLib.INSTANCE.XGetInputFocus(display, focus, new IntByReference());
        X11.Window window = focus.getValue();
        while (window != null && window.longValue() > 1 && !window.equals(root) && windowClass(window) == null) {
            X11.WindowByReference parent = new X11.WindowByReference();
            PointerByReference children = new PointerByReference();
            if (X11.INSTANCE.XQueryTree(display, window, new X11.WindowByReference(), parent, children, new IntByReference()) == 0) {
                return null;
            }
            if (children.getValue() != null) {
                X11.INSTANCE.XFree(children.getValue());
            }
            window = parent.getValue();
        }
        return window == null || window.longValue() <= 1 || window.equals(root) ? null : window;
    }

    /** Xlib calls jna-platform does not declare */
    interface XLib extends Library {
        XLib INSTANCE = Native.load("X11", XLib.class);

        int XGetInputFocus(X11.Display display, X11.WindowByReference focus, IntByReference revertTo);
    }

    private Pointer property(X11.Window window, String name, X11.Atom type) {
        X11.AtomByReference actualType = new X11.AtomByReference();
        IntByReference format = new IntByReference();
        NativeLongByReference items = new NativeLongByReference();
        NativeLongByReference after = new NativeLongByReference();
        PointerByReference data = new PointerByReference();
        int status = X11.INSTANCE.XGetWindowProperty(display, window, X11.INSTANCE.XInternAtom(display, name, false),
                new NativeLong(0), new NativeLong(1024), false, type, actualType, format, items, after, data);
        if (status != X11.Success || data.getValue() == null) {
            return null;
        }
        if (items.getValue().longValue() == 0) {
            X11.INSTANCE.XFree(data.getValue());
            return null;
        }
        return data.getValue();
    }

    private String text(X11.Window window, String name, X11.Atom type) {
        Pointer value = property(window, name, type);
        if (value == null) {
            return null;
        }
        try {
            return value.getString(0, type.equals(X11.XA_STRING) ? "ISO-8859-1" : "UTF-8");
        } finally {
            X11.INSTANCE.XFree(value);
        }
    }

    /** WM_CLASS holds "instance\0class\0": the class names the application */
    private String windowClass(X11.Window window) {
        Pointer value = property(window, "WM_CLASS", X11.XA_STRING);
        if (value == null) {
            return null;
        }
        try {
            String instanceName = value.getString(0, "ISO-8859-1");
            String className = value.getString(instanceName.length() + 1, "ISO-8859-1");
            return className.isEmpty() ? instanceName : className;
        } finally {
            X11.INSTANCE.XFree(value);
        }
    }

    private String processName(X11.Window window) {
        Pointer value = property(window, "_NET_WM_PID", X11.XA_CARDINAL);
        if (value == null) {
            return null;
        }
        long pid = value.getNativeLong(0).longValue();
        X11.INSTANCE.XFree(value);
        try {
            return new String(Files.readAllBytes(new File("/proc/" + pid + "/comm").toPath()), StandardCharsets.UTF_8).trim();
        } catch (Exception e) {
            return null;
        }
    }

    private long x11Idle() {
        if (xssMissing) {
            return -1;
        }
        try {
            XScreenSaverInfo info = new XScreenSaverInfo();
            if (Xss.INSTANCE.XScreenSaverQueryInfo(display, root, info) != 0) {
                return info.idle.longValue();
            }
        } catch (UnsatisfiedLinkError e) {
            xssMissing = true;
            LOGGER.warning("libXss (XScreenSaver extension) missing: idle time unknown.");
        }
        return -1;
    }

    /** The XScreenSaver extension (libXss) */
    interface Xss extends Library {
        Xss INSTANCE = Native.load("Xss", Xss.class);

        int XScreenSaverQueryInfo(X11.Display display, X11.Drawable drawable, XScreenSaverInfo info);
    }

    @Structure.FieldOrder({"window", "state", "kind", "tilOrSince", "idle", "eventMask"})
    public static class XScreenSaverInfo extends Structure {
        public X11.Window window;
        public int state;
        public int kind;
        public NativeLong tilOrSince;
        public NativeLong idle;
        public NativeLong eventMask;
    }

    // ------------------------------------------------------------ Windows

    private Sample windowsCurrent(long now, boolean withTitle, boolean withIdle) {
        long idle = -1;
        if (withIdle) {
            WinUser.LASTINPUTINFO input = new WinUser.LASTINPUTINFO();
            if (User32.INSTANCE.GetLastInputInfo(input)) {
                idle = Integer.toUnsignedLong(Kernel32.INSTANCE.GetTickCount() - input.dwTime);
            }
        }
        WinDef.HWND window = User32.INSTANCE.GetForegroundWindow();
        if (window == null) {
            return new Sample(now, null, null, idle);
        }
        String title = null;
        if (withTitle) {
            char[] buffer = new char[1024];
            title = new String(buffer, 0, User32.INSTANCE.GetWindowText(window, buffer, buffer.length));
        }
        IntByReference pid = new IntByReference();
        User32.INSTANCE.GetWindowThreadProcessId(window, pid);
        String application = null;
        WinNT.HANDLE process = Kernel32.INSTANCE.OpenProcess(WinNT.PROCESS_QUERY_LIMITED_INFORMATION, false, pid.getValue());
        if (process != null) {
            try {
                char[] path = new char[1024];
                IntByReference size = new IntByReference(path.length);
                if (Kernel32.INSTANCE.QueryFullProcessImageName(process, 0, path, size)) {
                    application = new File(new String(path, 0, size.getValue())).getName();
                }
            } finally {
                Kernel32.INSTANCE.CloseHandle(process);
            }
        }
        return new Sample(now, application, title, idle);
    }

    // -------------------------------------------------------------- macOS

    private Sample macCurrent(long now, boolean withIdle) {
        long idle = withIdle
                ? (long) (CoreGraphics.INSTANCE.CGEventSourceSecondsSinceLastEventType(1, -1) * 1000) : -1;
        NativeLong workspace = $$(Foundation.INSTANCE.objc_getClass("NSWorkspace"), $sel("sharedWorkspace"));
        NativeLong front = $$(workspace, $sel("frontmostApplication"));
        if (front.longValue() == 0) {
            return new Sample(now, null, null, idle);
        }
        NativeLong name = $$($$(front, $sel("localizedName")), $sel("UTF8String"));
        return new Sample(now, name.longValue() == 0 ? null : new Pointer(name.longValue()).getString(0, "UTF-8"), null, idle);
    }
}
