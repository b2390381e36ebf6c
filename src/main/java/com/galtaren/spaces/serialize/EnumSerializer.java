/*
 * Writes an enum property as the text of toString() and restores it by looking that text up in the
 * FieldInfo's getAllEnumTypes() table. A null property is written as an explicit null only when
 * serializeIfNull is set. A null text leaves the target unchanged. Both directions need a
 * FieldInfo, and the short serialize overload writes nothing without one.
 */
package com.galtaren.spaces.serialize;

import com.galtaren.spaces.serialize.generator.Generator;
import com.galtaren.spaces.serialize.parser.Parser;

/**
 * Primitive Serializer for Enum objects
 *
 */
public class EnumSerializer extends BaseSerializer {

  public EnumSerializer() {
    super(EnumSerializer.class);
  }

  @Override
  public Object deserialize(Parser parser, Object target, FieldInfo fi,
                            @SuppressWarnings("rawtypes") Class<? extends SerializationView> serializationView) throws Exception {
    String fieldName = fi.getName();
    String value = parser.getText();
    if (fi.getWriteMethod() == null) {
      logNullSetter(fi);
      return target;
    }
    if (log.isDebugEnabled()) {
      log.debug("Deserialize: " + fieldName + ", value=" + value);
    }
    if (value != null) {
      // The lookup key is the raw text, so it has to match what serialize wrote with toString().
      // That text differs from name() when the enum overrides toString().
      fi.getWriteMethod().invoke(target, fi.getAllEnumTypes().get(value));
    }
    return target;
  }

  @Override
  public void serialize(Object source, Generator generator, FieldInfo fi,
                        @SuppressWarnings("rawtypes") Class<? extends SerializationView> serializationView) throws Exception {
    if (fi != null) {
        serialize(source, generator, fi, fi.getName(), serializationView);
    }
  }

  @Override
  public void serialize(Object source, Generator generator, FieldInfo fi, String fieldName,
                        @SuppressWarnings("rawtypes") Class<? extends SerializationView> serializationView) throws Exception {
    if (fi.getReadMethod() == null) {
      logNullGetter(fi);
      return;
    }
    if (log.isDebugEnabled()) {
      log.debug("Pre-Serialize: " + fieldName);
    }
    Enum value = (Enum) fi.getReadMethod().invoke(source);
    if (log.isDebugEnabled()) {
      log.debug("Serialize: " + fieldName + ", value=" + value);
    }
    if (value != null) {
      generator.writeStringField(fieldName, value.toString());
    } else if (fi.isSerializeIfNull()) {
      generator.writeNullField(fieldName);
    }
  }

}
