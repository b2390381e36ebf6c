package com.galtaren.spaces.spi.mongodb;

import java.nio.ByteBuffer;

/**
 * Carries an already serialized BSON document under "data", which BinaryDBEncoderFactory writes
 * as it is. It holds no "_id" of its own, so a save inserts it; the "_id" that the driver then
 * adds is not written, since the bytes hold the real one.
 */
public class BinaryDBObject extends LazyDBReadObjectC {

    public BinaryDBObject(ByteBuffer data) {
        // Only the data entry is put, which leaves the object without an "_id" of its own.
        put(DATA_KEY, data);
    }
}
