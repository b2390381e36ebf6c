/*
 * Supplies a fresh encoder on each create call. The encoder copies bytes that are already
 * serialized under the data key straight into Mongo's output buffer.
 */
package com.galtaren.spaces.spi.mongodb;

import com.mongodb.DBEncoder;
import com.mongodb.DBEncoderFactory;
import com.mongodb.LazyDBEncoder;

import java.nio.ByteBuffer;

import org.bson.BSONObject;
import org.bson.io.OutputBuffer;

/**
 * Returns a Mongo Encoder which writes the data to the socket as binary
 */
public class BinaryDBEncoderFactory implements DBEncoderFactory {

    public DBEncoder create() {
        return new BinaryDBEncoder();
    }

    public class BinaryDBEncoder extends LazyDBEncoder {

        /**
         * data must be a heap ByteBuffer whose position marks the end of its content; at position
         * 120, bytes 0 to 119 are written and 120 is returned.
         */
        public int writeObject(OutputBuffer buf, BSONObject o) {
            ByteBuffer buffer = (ByteBuffer) o.get("data");
            buf.write(buffer.array(), 0, buffer.position());
            return buffer.position();
        }

        public boolean validateObject() {
            return false;
        }
    }
}
