package com.calvelia.activities.platform.jna.mac.foundation;

import static com.calvelia.activities.platform.jna.mac.foundation.Foundation.$$;
import static com.calvelia.activities.platform.jna.mac.foundation.Foundation.$sel;

import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;

/**
 * An NSAppleScript.
 */
public class AppleScript {

    private final NativeLong script;

    public AppleScript(String source) {
        NativeLong allocated = $$(Foundation.INSTANCE.objc_getClass("NSAppleScript"), $sel("alloc"));
        script = $$(allocated, $sel("initWithSource:"), Foundation.nsString(source));
    }

    /** Runs the script; errorInfo receives the NSDictionary of a failure, or is null */
    public NativeLong execute(Pointer errorInfo) {
        NativeLong result = $$(script, $sel("executeAndReturnError:"), errorInfo);
        $$(script, $sel("release"));
        return result;
    }
}
