package com.calvelia.activities.platform.jna.mac.coregraphics;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.platform.mac.CoreFoundation;

/**
 * macOS CoreGraphics: the session dictionary, the input idle time and the (private) Spaces calls.
 */
public interface CoreGraphics extends Library {
    CoreGraphics INSTANCE = Native.load("CoreGraphics", CoreGraphics.class);

    Pointer CGSessionCopyCurrentDictionary();

    NativeLong CGSDefaultConnectionForThread();

    long CGSGetActiveSpace(NativeLong connection);

    CoreFoundation.CFArrayRef CGSCopySpacesForWindows(NativeLong connection, int mask, Pointer windowIds);

    /** Seconds since the last input of the kind (-1: any) seen by the event source state (1: the combined session) */
    double CGEventSourceSecondsSinceLastEventType(int stateId, int eventType);
}
