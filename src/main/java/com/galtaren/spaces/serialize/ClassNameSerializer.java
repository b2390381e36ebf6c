/*
 * Stores a Class-typed property as its class name and restores it by loading that name. Writing
 * emits getName(), or an explicit null only when the field is marked serializeIfNull. Both
 * directions need field info, and the short serialize overload writes nothing without it.
 */
package com.galtaren.spaces.serialize;

import com.fasterxml.jackson.core.JsonToken;
import com.galtaren.spaces.serialize.generator.Generator;
import com.galtaren.spaces.serialize.parser.Parser;

/**
 * A serializer for Class fields, written as the class name
 *
 */
public class ClassNameSerializer extends BaseSerializer {

  public ClassNameSerializer() {
    super(ClassNameSerializer.class);
  }

  @Override
  public Object deserialize(Parser parser, Object target, FieldInfo fi,
                            @SuppressWarnings("rawtypes") Class<? extends SerializationView> serializationView) throws Exception {
    // fi must be non-null here, because it is dereferenced before any check.
    String fieldName = fi.getName();
    // A null written for serializeIfNull reads back as null, with no class to look up.
    String value = parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : parser.getText();
    // Loads the class with initialize set to false, so its static initializers do not run, and
    // uses this serializer's class loader. An unknown name throws ClassNotFoundException even when
    // the setter is missing.
    @SuppressWarnings("rawtypes")
    Class cls = value == null ? null : Class.forName(value, false, ClassNameSerializer.class.getClassLoader());
    if (fi.getWriteMethod() == null) {
      logNullSetter(fi);
      return target;
    }
    if (log.isDebugEnabled()) {
      log.debug("Deserialize: " + fieldName + ", value=" + value);
    }
    if (value != null) {
      fi.getWriteMethod().invoke(target, cls);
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
    @SuppressWarnings("rawtypes")
    Class value = (Class) fi.getReadMethod().invoke(source);
    if (log.isDebugEnabled()) {
      log.debug("Serialize: " + fieldName + ", value=" + value);
    }
    if (value != null) {
      // getName() gives the binary name, for example "java.util.Map$Entry" for a nested class,
      // which is the form Class.forName accepts when reading it back.
      generator.writeStringField(fieldName, value.getName());
    } else if (fi.isSerializeIfNull()) {
      generator.writeNullField(fieldName);
    }
  }

}
