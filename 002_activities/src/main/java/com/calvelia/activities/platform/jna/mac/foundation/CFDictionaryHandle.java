package com.calvelia.activities.platform.jna.mac.foundation;

import com.sun.jna.Pointer;
import com.sun.jna.platform.mac.CoreFoundation;
import com.sun.jna.platform.mac.CoreFoundation.CFDictionaryRef;
import com.sun.jna.platform.mac.CoreFoundation.CFIndex;
import com.sun.jna.platform.mac.CoreFoundation.CFMutableDictionaryRef;
import com.sun.jna.platform.mac.CoreFoundation.CFStringRef;
import com.sun.jna.platform.mac.CoreFoundation.CFTypeRef;

/**
 * A CFDictionary owned by Java code (released with {@link #release()}).
 */
public class CFDictionaryHandle {

    private final CFDictionaryRef dictionary;

    public CFDictionaryHandle(Pointer dictionary) {
        this.dictionary = new CFDictionaryRef(dictionary);
    }

    /** value, key, value, key, ... up to the end or a null */
    public static CFDictionaryHandle create(Object... objectsAndKeys) {
        CFMutableDictionaryRef dict = CoreFoundation.INSTANCE.CFDictionaryCreateMutable(null, new CFIndex(0), null, null);
        for (int i = 0; i + 1 < objectsAndKeys.length && objectsAndKeys[i] != null; i += 2) {
            CoreFoundation.INSTANCE.CFDictionarySetValue(dict, (CFTypeRef) objectsAndKeys[i + 1], (CFTypeRef) objectsAndKeys[i]);
        }
        return new CFDictionaryHandle(dict.getPointer());
    }

    public Pointer getId() {
        return dictionary.getPointer();
    }

    /** A number or boolean value; 0 when the key is absent */
    public Number getValue(String key) {
        CFStringRef cfKey = CFStringRef.createCFString(key);
        try {
            Pointer value = CoreFoundation.INSTANCE.CFDictionaryGetValue(dictionary, cfKey);
            if (value == null) {
                return 0;
            }
            if (CoreFoundation.INSTANCE.CFGetTypeID(value).equals(CoreFoundation.BOOLEAN_TYPE_ID)) {
                return new CoreFoundation.CFBooleanRef(value).booleanValue() ? 1 : 0;
            }
            return new CoreFoundation.CFNumberRef(value).longValue();
        } finally {
            cfKey.release();
        }
    }

    public void release() {
        dictionary.release();
    }
}
