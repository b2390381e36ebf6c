/*
 * Reads and writes Date properties through the parser's and generator's date methods. Only a field
 * whose declared class is exactly java.util.Date is handled. For any other class, subclasses
 * included, deserialize sets nothing and serialize writes nothing. A null property is left out of
 * the output, and both directions need a FieldInfo.
 */
package com.galtaren.spaces.serialize;

import com.galtaren.spaces.serialize.generator.Generator;
import com.galtaren.spaces.serialize.parser.Parser;

import java.util.Date;

/**
 * 
 * Primitive Serializer for date
 * 
 */
public class DateSerializer extends BaseSerializer {

  public DateSerializer() {
    super(NumberSerializer.class);
  }

  @Override
  public Object deserialize(Parser parser, Object target, FieldInfo fi,
      @SuppressWarnings("rawtypes") Class<? extends SerializationView> serializationView) throws Exception {
    Date value = null;
    // The check uses equals, not isAssignableFrom, so a field declared as a Date subclass leaves
    // value null.
    if (fi.getCls().equals(Date.class)) {
      @SuppressWarnings("deprecation")
      Date jdate = parser.getDateValue();
      value = jdate;
    }
    if (fi.getWriteMethod() == null) {
      logNullSetter(fi);
      return target;
    }
    if (log.isDebugEnabled()) {
		// This is reached only when a setter exists, so getWriteMethod() is non-null here.
		log.debug("Deserialize: " + target.getClass().getName() + "."
				+ fi.getWriteMethod().getName() + "=" + value);
	}
    if (value != null) {
      fi.getWriteMethod().invoke(target, value);
    }
    return target;
  }

  @Override
  public void serialize(Object source, Generator target, FieldInfo fi,
                        @SuppressWarnings("rawtypes") Class<? extends SerializationView> serializationView) throws Exception {
    if (fi != null) {
      serialize(source, target, fi, fi.getName(), serializationView);
    } 
  }

  @Override
  public void serialize(Object source, Generator target, FieldInfo fi, String fieldName,
                        @SuppressWarnings("rawtypes") Class<? extends SerializationView> serializationView) throws Exception {
    if (fi.getReadMethod() == null) {
      logNullGetter(fi);
      return;
    }
    if (log.isDebugEnabled()) {
      log.debug("Pre-Serialize: " + fi.getReadMethod() + " ("+fieldName+")");
    }
    Date value = (Date) fi.getReadMethod().invoke(source);
    // Returns before the type check, so a null date never reaches the generator and is never
    // logged as serialized.
    if (value == null) {
      return;
    }
    if (fi.getCls().equals(Date.class)) {
      target.writeDateField(fieldName, value);
    }
    if (log.isDebugEnabled()) {
      log.debug("Serialize: " + source.getClass().getName() + "." + fi.getReadMethod().getName() + "=" + value.toString());
    }
  }

}
