package com.calvelia.activities.platform.jna.mac.foundation;

import com.sun.jna.Pointer;
import com.sun.jna.platform.mac.CoreFoundation;

/**
 * A CFNumber owned by Java code.
 */
public class CFNumberHandle {

    private final CoreFoundation.CFNumberRef number;

    public CFNumberHandle(CoreFoundation.CFNumberRef number) {
        this.number = number;
    }

    public Pointer getId() {
        return number.getPointer();
    }

    public void release() {
        number.release();
    }
}
