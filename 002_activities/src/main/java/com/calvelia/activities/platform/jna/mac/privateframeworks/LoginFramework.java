/*
 * Loads the macOS private login framework through JNA into a shared INSTANCE that exposes its
 * native SACLockScreenImmediate function.
 */
package com.calvelia.activities.platform.jna.mac.privateframeworks;

import com.sun.jna.Library;
import com.sun.jna.Native;

public interface LoginFramework extends Library {
    LoginFramework INSTANCE = Native.load("/System/Library/PrivateFrameworks/login.framework/Versions/Current/login", LoginFramework.class);

    int SACLockScreenImmediate();
}
