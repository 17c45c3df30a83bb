package com.calvelia.activities.platform.jna.mac.foundation;

import com.sun.jna.Callback;
import com.sun.jna.Function;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;

/**
 * The Objective-C runtime (libobjc): messages, selectors, classes and instance variables.
 */
public interface Foundation extends Library {
    Foundation INSTANCE = Native.load("objc", Foundation.class);

    Pointer sel_registerName(String name);

    NativeLong objc_getClass(String name);

    NativeLong object_getIvar(NativeLong object, Pointer ivar);

    Pointer class_getInstanceVariable(NativeLong cls, String name);

    /** Sends a message, with its arguments passed as fixed ones: objc_msgSend is not variadic on arm64 */
    static NativeLong $$(NativeLong receiver, Pointer selector, Object... args) {
        Object[] call = new Object[args.length + 2];
        call[0] = receiver;
        call[1] = selector;
        System.arraycopy(args, 0, call, 2, args.length);
        return (NativeLong) Function.getFunction("objc", "objc_msgSend").invoke(NativeLong.class, call);
    }

    static Pointer $sel(String name) {
        return INSTANCE.sel_registerName(name);
    }

    /** An NSString of the text */
    static NativeLong nsString(String text) {
        return $$(INSTANCE.objc_getClass("NSString"), $sel("stringWithUTF8String:"), text);
    }

    /** Runs the block on the AppKit main thread (libdispatch main queue) and waits for it */
    static void runOnMainThreadAndWait(Runnable block) {
        Pointer mainQueue = NativeLibrary.getInstance("System").getGlobalVariableAddress("_dispatch_main_q");
        DispatchFunction work = context -> block.run();
        Dispatch.INSTANCE.dispatch_sync_f(mainQueue, null, work);
    }

    interface DispatchFunction extends Callback {
        void invoke(Pointer context);
    }

    interface Dispatch extends Library {
        Dispatch INSTANCE = Native.load("System", Dispatch.class);

        void dispatch_sync_f(Pointer queue, Pointer context, DispatchFunction work);
    }
}
