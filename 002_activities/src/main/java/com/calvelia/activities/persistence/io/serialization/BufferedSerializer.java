package com.calvelia.activities.persistence.io.serialization;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.prevayler.foundation.serialization.Serializer;

/**
 * Buffers the streams of another serializer: journal and snapshot files are written in blocks, not byte by byte.
 */
public class BufferedSerializer implements Serializer {

    private final Serializer delegate;
    private final int bufferSize;

    public BufferedSerializer(Serializer delegate, int bufferSize) {
        this.delegate = delegate;
        this.bufferSize = bufferSize;
    }

    @Override
    public void writeObject(OutputStream stream, Object object) throws Exception {
        BufferedOutputStream buffered = new BufferedOutputStream(stream, bufferSize);
        delegate.writeObject(buffered, object);
        buffered.flush();
    }

    @Override
    public Object readObject(InputStream stream) throws Exception {
        return delegate.readObject(new BufferedInputStream(stream, bufferSize));
    }
}
