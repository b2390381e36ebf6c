/*
 * Reads and writes numeric fields, choosing the Java type from the field's declared class: int,
 * long, float, double, their wrappers, BigInteger or BigDecimal. With a FieldInfo it sets or reads
 * the field through its setter and getter. With a null FieldInfo it returns the parsed number, or
 * writes the given number bare using the value's runtime class. Null field values are skipped in
 * both directions.
 */
package com.galtaren.spaces.serialize;

import com.galtaren.spaces.serialize.generator.Generator;
import com.galtaren.spaces.serialize.parser.Parser;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;

public class NumberSerializer extends BaseSerializer {

    public NumberSerializer() {
        super(NumberSerializer.class);
    }

    @Override
    public Object deserialize(Parser parser, Object target, FieldInfo fi, Class<? extends SerializationView> serializationView) throws Exception {
        if (fi != null) {
            Number value = null;
            // A declared class outside these six pairs leaves value null, so the setter is not
            // called and the field keeps its earlier value.
            if (fi.getCls().equals(int.class) || fi.getCls().equals(Integer.class)) {
                value = parser.getIntValue();
            } else if (fi.getCls().equals(long.class) || fi.getCls().equals(Long.class)) {
                value = parser.getLongValue();
            } else if (fi.getCls().equals(float.class) || fi.getCls().equals(Float.class)) {
                value = parser.getFloatValue();
            } else if (fi.getCls().equals(double.class) || fi.getCls().equals(Double.class)) {
                value = parser.getDoubleValue();
            } else if (fi.getCls().equals(BigInteger.class)) {
                value = parser.getBigIntegerValue();
            } else if (fi.getCls().equals(BigDecimal.class)) {
                value = parser.getDecimalValue();
            }

            if (fi.getWriteMethod() == null) {
                logNullSetter(fi);
                return target;
            }

            if (log.isDebugEnabled()) {
                log.debug("Deserialize: " + target.getClass().getName() + "." + fi.getWriteMethod().getName() + "=" + value);
            }
            if (value != null) {
                fi.getWriteMethod().invoke(target, value);
            }
        } else {
            // Without a field, the parser's own Number for the current token is returned instead
            // of the target.
            return parser.getNumber();
        }
        return target;
    }

    @Override
    public void serialize(Object source, Generator target, FieldInfo fi, Class<? extends SerializationView> serializationView) throws Exception {
        if (fi != null) {
            serialize(source, target, fi, fi.getName(), serializationView);
        } else {
            Number value = (Number) source;
            write(target, null, value, source.getClass());
        }
    }

    @Override
    public void serialize(Object source, Generator target, FieldInfo fi, String fieldName, Class<? extends SerializationView> serializationView) throws Exception {
        if (fi != null) {
            // For an update field with no getter, source is the number itself, and its runtime
            // class chooses the write format.
            if (fi.isForUpdate() && fi.getReadMethod() == null) {
                Number value = (Number) source;
                write(target, fieldName, value, value.getClass());
                return;
            }
            if (fi.getReadMethod() == null) {
                logNullGetter(fi);
                return;
            }
            if (log.isDebugEnabled()) {
                log.debug("Pre-Serialize: " + fi.getReadMethod() + " (" + fieldName + ")");
            }
            Number value = (Number) fi.getReadMethod().invoke(source);
            if (value == null) {
                return;
            }

            // The declared class chooses the format; for example, a float field holding 1.5f is
            // written through floatValue.
            write(target, fieldName, value, fi.getCls());
            if (log.isDebugEnabled()) {
                log.debug("Serialize: " + source.getClass().getName() + "." + fi.getReadMethod().getName() + "=" + value.toString());
            }

        } else {
            Number value = (Number) source;
            write(target, null, value, source.getClass());
        }
    }

    /**
     * Writes value through the accessor that matches cls, so a Double 2.7 with cls long.class is
     * written as 2. A cls outside these classes, such as Short, writes nothing, and with a field
     * name the key is left out.
     */
    private void write(Generator target, String fieldName, Number value, Class cls) throws IOException {
        if (cls.equals(Double.class) || cls.equals(double.class)) {
            if (fieldName == null) {
                target.writeNumber(value.doubleValue());
            } else {
                target.writeNumberField(fieldName, value.doubleValue());
            }
        } else if (cls.equals(Long.class) || cls.equals(long.class)) {
            if (fieldName == null) {
                target.writeNumber(value.longValue());
            } else {
                target.writeNumberField(fieldName, value.longValue());
            }
        } else if (cls.equals(Integer.class) || cls.equals(int.class)) {
            if (fieldName == null) {
                target.writeNumber(value.intValue());
            } else {
                target.writeNumberField(fieldName, value.intValue());
            }
        } else if (cls.equals(float.class) || cls.equals(Float.class)) {
            if (fieldName == null) {
                target.writeNumber(value.floatValue());
            } else {
                target.writeNumberField(fieldName, value.floatValue());
            }
        } else if (cls.equals(BigInteger.class) || cls.equals(BigDecimal.class)) {
            // BigInteger values are written as BigDecimal
            BigDecimal decimal = value instanceof BigInteger ? new BigDecimal((BigInteger) value) : (BigDecimal) value;
            // The cast above requires any value that is not a BigInteger to already be a
            // BigDecimal; a Long with cls BigDecimal throws ClassCastException.
            if (fieldName == null) {
                target.writeNumber(decimal);
            } else {
                target.writeNumberField(fieldName, decimal);
            }
        }
    }
}
