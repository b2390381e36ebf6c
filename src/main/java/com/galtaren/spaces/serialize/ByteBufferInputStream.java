/*
 * Adapts a ByteBuffer to InputStream by consuming it: every read advances the buffer's own
 * position, which anyone else holding the buffer sees.
 */
package com.galtaren.spaces.serialize;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Reads a buffer from its position to its limit.
 */
public class ByteBufferInputStream extends InputStream {

    private final ByteBuffer byteBuffer;

    public ByteBufferInputStream(ByteBuffer byteBuffer) {
        this.byteBuffer = byteBuffer;
    }

    public int read() {
        // Masking with 0xff returns 0..255, so byte 0xFF reads as 255 rather than the end marker
        // -1.
        return byteBuffer.hasRemaining() ? byteBuffer.get() & 0xff : -1;
    }

    public int read(byte[] b, int off, int len) {
        // A zero-length read returns 0 even at the end, as the InputStream contract requires.
        if (len == 0) {
            return 0;
        }
        if (!byteBuffer.hasRemaining()) {
            return -1;
        }
        int count = Math.min(len, byteBuffer.remaining());
        byteBuffer.get(b, off, count);
        return count;
    }

    public int available() {
        return byteBuffer.remaining();
    }
}
