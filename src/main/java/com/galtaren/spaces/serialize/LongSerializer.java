/*
 * Reads and writes a numeric field as a JSON long. With a FieldInfo it works on the owning object
 * through the field's getter and setter. With a null FieldInfo, as for list elements, it returns
 * the parsed value or writes a bare number.
 */
package com.galtaren.spaces.serialize;

import com.galtaren.spaces.serialize.generator.Generator;
import com.galtaren.spaces.serialize.parser.Parser;

import java.io.IOException;

public class LongSerializer extends BaseSerializer {

    public LongSerializer() {
        super(LongSerializer.class);
    }

    @Override
    public Object deserialize(Parser parser, Object target, FieldInfo fi, Class<? extends SerializationView> serializationView) throws Exception {
        if (fi != null) {
            Number value = parser.getLongValue();

            if (fi.getWriteMethod() == null) {
                logNullSetter(fi);
                return target;
            }
            if (log.isDebugEnabled()) {
                log.debug("Deserialize: " + target.getClass().getName() + "." + fi.getWriteMethod().getName() + "=" + value);
            }
            // A null value leaves the field unchanged.
            if (value != null) {
                fi.getWriteMethod().invoke(target, value);
            }
        } else {
            // With no field, the parsed long is returned instead of the target; callers that
            // handle elements depend on this.
            return parser.getLongValue();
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
            // For an update field with no getter, source is itself the number, and it is written
            // under the given name.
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
            // A null field writes nothing, so the key is absent from the output.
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

    /**
     * Writes through longValue, so a Double of 3.9 is written as 3 and an Integer 7 as 7.
     */
    private void write(Generator target, String fieldName, Number value, Class cls) throws IOException {
        if (fieldName == null) {
            target.writeNumber(value.longValue());
        } else {
            target.writeNumberField(fieldName, value.longValue());
        }
    }
}
