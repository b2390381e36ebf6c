/*
 * Writes numeric properties as double values and reads them back through the parser's double
 * accessor. For a field, the value normally comes from the getter. A forUpdate FieldInfo with no
 * getter is the exception, and there the source object is the number itself. A null number is
 * skipped. The private write helper emits a named field when a name is given and a bare number
 * otherwise. With no FieldInfo, a bare Number is written, and deserialize returns whatever
 * parser.getNumber() yields.
 */
package com.galtaren.spaces.serialize;

import com.galtaren.spaces.serialize.generator.Generator;
import com.galtaren.spaces.serialize.parser.Parser;

import java.io.IOException;

/**
 * Primitive serializer for double objects.
 * 
 */
public class DoubleSerializer extends BaseSerializer {
  public DoubleSerializer() {
    super(DoubleSerializer.class);
  }
  
  @Override
  public Object deserialize(final Parser parser, final Object target, final FieldInfo fi,
      @SuppressWarnings("rawtypes") Class<? extends SerializationView> serializationView) throws Exception {
    if (fi != null) {
      Number value = parser.getDoubleValue();
      if (fi.getWriteMethod() == null) {
        logNullSetter(fi);
        return target;
      }
      if (log.isDebugEnabled()) {
        log.debug("Deserialize: " + target.getClass().getName() + "." + 
              fi.getWriteMethod().getName() + "=" + value);
      }
      if (value != null) {
        fi.getWriteMethod().invoke(target, value);
      }
      return target;
    }    
    else {
      return parser.getNumber();
    }
  }

  @Override
  public void serialize(final Object source, final Generator target, final FieldInfo fi,
      @SuppressWarnings("rawtypes") Class<? extends SerializationView> serializationView) throws Exception {
    if (fi != null) {
      serialize(source, target, fi, fi.getName(), serializationView);
    } else {
      Number value = (Number) source;
      write(target, null, value, source.getClass());
    }
  }

  @Override
  public void serialize(final Object source, final Generator target, final FieldInfo fi, final String fieldName, @SuppressWarnings("rawtypes") Class<? extends SerializationView> serializationView)
      throws Exception {
    if (fi != null) {
      /*
       * In a forUpdate serialization without a read method the source is the value itself
       */
      if(fi.isForUpdate() && fi.getReadMethod() == null) {
        Number value = (Number) source;
        write(target, fieldName, value, value.getClass());
        return;
      }
      
      // On the ordinary path a missing getter means the value cannot be read, so the field is
      // logged and skipped.
      if (fi.getReadMethod() == null) {
        logNullGetter(fi);
        return;
      }
      if (log.isDebugEnabled()) {
        log.debug("Pre-Serialize: " + fi.getReadMethod() + " ("+fieldName+")");
      }
      Number value = (Number) fi.getReadMethod().invoke(source);
      if (value == null) {
        return;
      }
      write(target, fieldName, value, fi.getCls());

      if (log.isDebugEnabled()) {
        log.debug("Serialize: " + source.getClass().getName() + "." + fi.getReadMethod().getName() + "=" + value.toString());
      }
    } else {
      Number value = (Number) source;
      write(target, null, value, source.getClass());
    }
  }

  private void write(final Generator target, final String fieldName, final Number value, @SuppressWarnings("rawtypes") Class cls)
      throws IOException {
    // A null name means a bare value, which is the form used when no FieldInfo is present.
    if (fieldName == null) {
      // doubleValue() widens any Number, so an Integer 3 is written as 3.0, and a Long above 2^53
      // may lose its low-order digits.
      target.writeNumber(value.doubleValue());
    } else {
      target.writeNumberField(fieldName, value.doubleValue());
    }
  }
}
