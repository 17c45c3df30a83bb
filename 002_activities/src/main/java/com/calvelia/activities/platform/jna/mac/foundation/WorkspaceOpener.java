package com.calvelia.activities.platform.jna.mac.foundation;

import static com.calvelia.activities.platform.jna.mac.foundation.Foundation.$$;
import static com.calvelia.activities.platform.jna.mac.foundation.Foundation.$sel;

import com.sun.jna.NativeLong;

/**
 * Opens a URL with NSWorkspace (System Preferences panes included).
 */
public final class WorkspaceOpener {

    private WorkspaceOpener() {
    }

    public static boolean open(String url) {
        NativeLong nsUrl = $$(Foundation.INSTANCE.objc_getClass("NSURL"), $sel("URLWithString:"), Foundation.nsString(url));
        NativeLong workspace = $$(Foundation.INSTANCE.objc_getClass("NSWorkspace"), $sel("sharedWorkspace"));
        return $$(workspace, $sel("openURL:"), nsUrl).intValue() != 0;
    }
}
