package com.calvelia.activities.platform.jna.mac.foundation;

import static com.calvelia.activities.platform.jna.mac.foundation.Foundation.$$;
import static com.calvelia.activities.platform.jna.mac.foundation.Foundation.$sel;

import com.sun.jna.NativeLong;

/**
 * An NSAutoreleasePool for the Objective-C objects a Java thread creates.
 */
public class AutoreleasePool implements AutoCloseable {

    private final NativeLong pool;

    public AutoreleasePool() {
        pool = $$($$(Foundation.INSTANCE.objc_getClass("NSAutoreleasePool"), $sel("alloc")), $sel("init"));
    }

    @Override
    public void close() {
        $$(pool, $sel("drain"));
    }
}
