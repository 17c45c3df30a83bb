/*
 * Wraps a File and remembers the modification time last seen, so each new timestamp is reported
 * once by hasChanged.
 */
package com.calvelia.activities.cache;

import com.calvelia.activities.support.DebugLog;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

import java.io.File;

@Getter
@ToString
@EqualsAndHashCode
@RequiredArgsConstructor
public class FileWrapper {
    public void reset() {
        this.lastModified = -1;
    }

    /**
     * Returns true, storing the new time, when the file exists and its time differs; with stored
     * -1 and file time 5000, the first call is true and the second false.
     */
    public boolean hasChanged() {
        if (file.exists()) {
            long currentModified = file.lastModified();
            if (currentModified != lastModified) {
                DebugLog.trace(() -> "FileWrapper " + file.getName() + " modified:\r\nLast:" + lastModified + ", Current:" + currentModified);
                this.lastModified = currentModified;
                return true;
            }
        }
        return false;
    }

    private final File file;
    /**
     * Excluded from equality so a wrapper stays findable in hash sets as its timestamp changes.
     */
    @EqualsAndHashCode.Exclude
    private long lastModified = -1;
}
