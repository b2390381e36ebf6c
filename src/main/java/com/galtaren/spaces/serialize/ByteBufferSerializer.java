/*
 * Maps a ByteBuffer property to a binary value and back. Serializing copies the bytes from index 0
 * up to the buffer's position. Deserializing copies the bytes it reads into the buffer the target
 * already holds instead of setting a new buffer, and it leaves the position at the byte count, so
 * a later serialize writes the same bytes. With no FieldInfo, both directions handle a bare byte
 * array.
 */
package com.galtaren.spaces.serialize;

import com.galtaren.spaces.serialize.generator.Generator;
import com.galtaren.spaces.serialize.parser.Parser;

import java.nio.ByteBuffer;

/**
 * Primitive Serializer for ByteBuffer objects
 * 
 */
public class ByteBufferSerializer extends BaseSerializer {
  public ByteBufferSerializer() {
    super(ByteBufferSerializer.class);
  }

  @Override
  public Object deserialize(final Parser parser, final Object target,
      final FieldInfo fi, @SuppressWarnings("rawtypes") Class<? extends SerializationView> serializationView)
 throws Exception {
    // With no FieldInfo the raw bytes are returned as they are.
    if (fi != null) {
      String fieldName = fi.getName();
      byte[] value = parser.getBinaryValue();
      if (fi.getReadMethod() == null) {
        logNullSetter(fi);
        return target;
      }
      if (log.isDebugEnabled()) {
        log.debug("Deserialize: " + fieldName + ", value=" + value);
      }
      if (value != null) {
        // the bytes are copied into the buffer already held by the target
        ByteBuffer currentValue = (ByteBuffer) fi.getReadMethod().invoke(target);
        // clear() sets the position to 0 and the limit to the capacity, so new data overwrites
        // from the start while bytes past it keep their old values. Input longer than the capacity
        // makes put throw BufferOverflowException.
        currentValue.clear();
        currentValue.put(value);
      }
      return target;
    } else {
      return parser.getBinaryValue();
    }
  }

  @Override
  public void serialize(final Object source, final Generator generator, final FieldInfo fi,
      @SuppressWarnings("rawtypes")
      Class<? extends SerializationView> serializationView) throws Exception {
    if (fi != null) {
      serialize(source, generator, fi, fi.getName(), serializationView);
    } else {
      generator.writeBinary((byte[]) source);
    }
  }

  @Override
  public void serialize(final Object source, final Generator generator,
      final FieldInfo fi, final String fieldName,
      @SuppressWarnings("rawtypes")
      Class<? extends SerializationView> serializationView) throws Exception {
    if (fi != null) {
      if (fi.getReadMethod() == null) {
        logNullGetter(fi);
        return;
      }
      if (log.isDebugEnabled()) {
        log.debug("Pre-Serialize: " + fieldName);
      }

      ByteBuffer value = (ByteBuffer) fi.getReadMethod().invoke(source);

      if (log.isDebugEnabled()) {
        log.debug("Serialize: " + fieldName + ", value=" + value);
      }

      if (value != null) {
        generator.writeFieldName(fieldName);

        // only the bytes up to the current position are written
        byte[] byteArray = new byte[value.position()];
        // The absolute get(i) reads leave the position and limit unchanged. A buffer at position 3
        // yields a 3-byte array even when its limit or capacity is larger.
        for (int i = 0; i < byteArray.length; i++) {
          byteArray[i] = value.get(i);
        }

        generator.writeBinary(byteArray);
      }
    } else {
      // Without field info the source must itself be a byte array.
      generator.writeBinary((byte[]) source);
    }
  }

}
