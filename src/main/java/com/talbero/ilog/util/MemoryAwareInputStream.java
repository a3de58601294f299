package com.talbero.ilog.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class acts as a wrapper for an input stream and provides a mechanism for decoupling it and thus explicitly allowing
 * for memory management in a GC context.     
 */
public class MemoryAwareInputStream extends InputStream {
    private InputStream _backing;
    
    public MemoryAwareInputStream(InputStream inBacking) {
        super();
        _backing = inBacking;
    }

    /**
     * Drops the wrapped stream without closing it, so it can be collected while this wrapper stays
     * referenced.
     */
    public void clearReference() {
        _backing = null;
    }
    
    public int read() throws IOException {
        return _backing.read();
    }

    public int read(byte[] inBytes) throws IOException {
        return _backing.read(inBytes);
    }

    public int read(byte[] inBytes, int inOffset, int inLength) throws IOException {
        return _backing.read(inBytes, inOffset, inLength);
    }

    public long skip(long inSkip) throws IOException {
        return _backing.skip(inSkip);
    }

    public int available() throws IOException {
        return _backing.available();
    }

    /**
     * Close is idempotent: a second call, or one after clearReference, does nothing.
     */
    public void close() throws IOException {
        if (_backing != null) {
            _backing.close();
            clearReference();
        }
    }

    public synchronized void mark(int inReadLimit) {
        _backing.mark(inReadLimit);
    }

    public synchronized void reset() throws IOException {
        _backing.reset();
    }

    public boolean markSupported() {
        return _backing.markSupported();
    }

}
