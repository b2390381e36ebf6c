package com.galtaren.spaces.serialize;

import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Writes into the caller's own buffer at its position; a write past the buffer's limit throws
 * BufferOverflowException.
 */
public class ByteBufferOutputStream extends OutputStream {

    /**
     * Not final: setByteBuffer swaps the target, so one stream can write into several buffers in
     * turn.
     */
    private ByteBuffer byteBuffer;

    public ByteBufferOutputStream(ByteBuffer byteBuffer) {
        this.byteBuffer = byteBuffer;
    }

    public void write(int b) {
        // Keeps only the low 8 bits of b, as OutputStream requires.
        byteBuffer.put((byte) b);
    }

    public void write(byte[] b, int off, int len) {
        // When len exceeds what remains, nothing of the array is written before the exception.
        byteBuffer.put(b, off, len);
    }

    /**
     * The data is complete: the buffer's position stays at its end, for the readers of
     * array()[0..position()).
     */
    public void markComplete() {
    }

    public void setByteBuffer(ByteBuffer byteBuffer) {
        this.byteBuffer = byteBuffer;
    }
}
