/*
 * Reads and writes a Boolean property through the getter and setter recorded in a FieldInfo,
 * logging and skipping the field when the needed accessor is missing.
 */
package com.galtaren.spaces.serialize;

import com.galtaren.spaces.serialize.generator.Generator;
import com.galtaren.spaces.serialize.parser.Parser;

public class BooleanSerializer extends BaseSerializer {

    public BooleanSerializer() {
        super(BooleanSerializer.class);
    }

    @Override
    public Object deserialize(Parser parser, Object target, FieldInfo fi,
                              Class<? extends SerializationView> serializationView) throws Exception {
        String fieldName = fi.getName();
        Boolean value = parser.getBooleanValue();
        if (fi.getWriteMethod() == null) {
            this.logNullSetter(fi);
            return target;
        }

        if (log.isDebugEnabled())
            log.debug("Deserialize: " + fieldName + ", value=" + value);

        // A null is wrapped in a one-element array, because null passed alone to the varargs
        // invoke means no arguments and fails for a one-parameter setter.
        if (value == null)
            fi.getWriteMethod().invoke(target, new Object[] { null });
        else
            fi.getWriteMethod().invoke(target, value);
        return target;
    }

    @Override
    public void serialize(Object source, Generator generator, FieldInfo fi,
                          Class<? extends SerializationView> serializationView) throws Exception {

        // Uses the field's own name; the five-argument form lets callers pass an indexed name such
        // as "flags.0.active".
        this.serialize(source, generator, fi, fi.getName(), serializationView);
    }

    @Override
    public void serialize(Object source, Generator generator, FieldInfo fi, String fieldName,
                          Class<? extends SerializationView> serializationView) throws Exception {
        if (fi.getReadMethod() == null) {
            this.logNullGetter(fi);
            return;
        }

        if (log.isDebugEnabled())
            log.debug("Pre-Serialize: " + fieldName);

        Boolean value = (Boolean) fi.getReadMethod().invoke(source);

        if (log.isDebugEnabled())
            log.debug("Serialize: " + fieldName + ", value=" + value);

        // A null value writes an explicit null only when the field asks for it; otherwise the
        // field is omitted.
        if (value != null)
            generator.writeBooleanField(fieldName, value);
        else if (fi.isSerializeIfNull())
            generator.writeNullField(fieldName);
    }
}
