/*
 * Keeps insertion-ordered sets of wrapped files and tracked sources and reports those that changed
 * since they were last checked. resetAll calls reset on each entry; for a file this sets the
 * stored time to -1, so the next notifyChanged reports every existing file. notifyChanged hands
 * changed files to the consumer first, then asks changed sources to notify it, each group sorted
 * oldest modification first.
 */
package com.calvelia.activities.cache;

import com.calvelia.activities.support.DebugLog;

import java.util.LinkedHashSet;
import java.util.Set;

public class FileTracker {
    /**
     * Duplicates are dropped by FileWrapper equality, which compares only the wrapped File.
     */
    private final Set<FileWrapper> files = new LinkedHashSet<>();
    private final Set<TrackedSource> sources = new LinkedHashSet<>();

    public void addFile(FileWrapper file) {
        files.add(file);
    }

    public void resetAll() {
        files.forEach(FileWrapper::reset);
        sources.forEach(TrackedSource::reset);
    }

    // Hands every changed file and source to the consumer, oldest change first
    public void notifyChanged(FileConsumer consumer) {
        // hasChanged stores the new timestamp as it filters, so a file counts as seen even if the
        // consumer then fails.
        files.stream()
                .filter(FileWrapper::hasChanged)
                .sorted((file1, file2) -> Long.compare(file1.getLastModified(), file2.getLastModified()))
                .forEach(file -> {
                    // A failure for one entry is logged and the remaining entries are still
                    // processed.
                    try {
                        consumer.accept(file);
                    } catch (Exception e) {
                        DebugLog.traceThrowable(() -> e);
                    }
                });

        sources.stream()
                .filter(TrackedSource::hasChanged)
                .sorted((source1, source2) -> Long.compare(source1.getLastModified(), source2.getLastModified()))
                .forEach(source -> {
                    try {
                        source.notifyChanged(consumer);
                    } catch (Exception e) {
                        DebugLog.traceThrowable(() -> e);
                    }
                });
    }

    /**
     * accept may throw checked exceptions because notifyChanged catches them per entry.
     */
    @FunctionalInterface
    public interface FileConsumer {
        void accept(FileWrapper file) throws Exception;
    }
}
