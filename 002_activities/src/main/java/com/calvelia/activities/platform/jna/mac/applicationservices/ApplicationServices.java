package com.calvelia.activities.platform.jna.mac.applicationservices;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * macOS ApplicationServices: the Accessibility (TCC) permission.
 */
public interface ApplicationServices extends Library {
    ApplicationServices INSTANCE = Native.load("ApplicationServices", ApplicationServices.class);

    boolean AXIsProcessTrusted();

    boolean AXIsProcessTrustedWithOptions(Pointer options);
}
