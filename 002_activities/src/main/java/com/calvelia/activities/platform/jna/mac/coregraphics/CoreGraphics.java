package com.calvelia.activities.platform.jna.mac.coregraphics;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.platform.mac.CoreFoundation;

/**
 * macOS CoreGraphics: the session dictionary and the (private) Spaces calls.
 */
public interface CoreGraphics extends Library {
    CoreGraphics INSTANCE = Native.load("CoreGraphics", CoreGraphics.class);

    Pointer CGSessionCopyCurrentDictionary();

    NativeLong CGSDefaultConnectionForThread();

    long CGSGetActiveSpace(NativeLong connection);

    CoreFoundation.CFArrayRef CGSCopySpacesForWindows(NativeLong connection, int mask, Pointer windowIds);
}
