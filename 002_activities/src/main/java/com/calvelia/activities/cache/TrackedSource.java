package com.calvelia.activities.cache;

/**
 * Something other than a file whose changes a {@link FileTracker} hands on.
 */
public interface TrackedSource {

    void reset();

    boolean hasChanged();

    long getLastModified();

    void notifyChanged(FileTracker.FileConsumer consumer) throws Exception;
}
