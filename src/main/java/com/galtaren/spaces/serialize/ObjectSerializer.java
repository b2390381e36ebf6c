/*
 * Reads and writes a nested object field as a JSON object, recursing into the nested class's
 * fields through each field's own serializer. Deserialization fills the object the target already
 * holds, or a new instance that it sets through the setter. Serialization writes the field name
 * and the nested object's fields, leaving out those marked for update. A null value is written as
 * a null field only when the field asks for it.
 */
package com.galtaren.spaces.serialize;

import com.fasterxml.jackson.core.JsonToken;
import com.galtaren.spaces.serialize.generator.Generator;
import com.galtaren.spaces.serialize.parser.Parser;

import java.util.List;

public class ObjectSerializer extends BaseSerializer implements UpdateViewSerializer {

    public ObjectSerializer() {
        super(ObjectSerializer.class);
    }

    @Override
    public Object deserialize(Parser parser, Object target, FieldInfo fi, Class<? extends SerializationView> serializationView) throws Exception {
        String fieldName = fi.getName();
        // A null written for serializeIfNull sets the field to null.
        boolean isNull = parser.getCurrentToken() == JsonToken.VALUE_NULL;
        // An existing nested value is filled in place. Otherwise, or with no getter, a new instance
        // is created, so the field class needs a no-argument constructor.
        Object value = isNull || fi.getReadMethod() == null ? null : fi.getReadMethod().invoke(target);
        // newInstance records whether the setter must attach the object; an existing object is
        // filled in place and never passed to the setter.
        boolean newInstance = false;
        if (value == null && !isNull) {
            value = fi.getCls().newInstance();
            newInstance = true;
        }
        // Field lookup uses the declared class, so only that class's fields are read from input,
        // even when an existing value is a subclass; serialize uses the runtime class instead.
        ClassInfo ci = SerializerUtil.getClassInfo(fi.getCls());
        // The getter and constructor have already run when this check returns; the object's
        // tokens are skipped.
        if (fi.getWriteMethod() == null) {
            logNullSetter(fi);
            parser.skipChildren();
            return target;
        }

        if (log.isDebugEnabled()) {
            log.debug("Deserialize: " + fieldName + ", value=" + value);
        }
        // The setter runs before any nested field is read, so it receives the new instance while
        // it is still empty.
        if (value == null) {
            fi.getWriteMethod().invoke(target, (Object) null);
        } else if (newInstance) {
            fi.getWriteMethod().invoke(target, value);
        }

        // A null token has no children, so the loop is skipped for it; otherwise the loop stops on
        // the object's closing token and leaves the parser there.
        while (!isNull && parser.nextToken() != JsonToken.END_OBJECT) {
            String name = parser.getText();
            parser.nextToken();
            // An unknown name has its whole value skipped, including nested structures, so the
            // next pass lands on a field name.
            FieldInfo innerFieldInfo = ci.getFieldInfo(name);
            if (innerFieldInfo != null) {
                innerFieldInfo.getSerializer().deserialize(parser, value, innerFieldInfo, serializationView);
            } else {
                parser.skipChildren();
            }
        }
        return target;
    }

    @Override
    public void serialize(Object source, Generator target, FieldInfo fi, Class<? extends SerializationView> serializationView) throws Exception {
        // With no FieldInfo nothing is written.
        if (fi != null) {
            serialize(source, target, fi, fi.getName(), serializationView);
        }
    }

    @Override
    public void serialize(Object source, Generator target, FieldInfo fi, String fieldName, Class<? extends SerializationView> serializationView) throws Exception {
        if (fi.getReadMethod() == null) {
            logNullGetter(fi);
            return;
        }
        if (log.isDebugEnabled()) {
            log.debug("Pre-Serialize: " + fieldName);
        }
        Object value = fi.getReadMethod().invoke(source);
        if (log.isDebugEnabled()) {
            log.debug("Serialize: " + fieldName + ", value=" + value);
        }
        if (value != null) {
            target.writeFieldName(fieldName);
            target.writeStartObject();
            // The value's runtime class selects the fields, so a subclass instance writes its own
            // fields for the view.
            ClassInfo ci = SerializerUtil.getClassInfo(value.getClass());
            if (log.isDebugEnabled()) {
                log.debug("value.getClass: " + value.getClass() + "ci: " + ci);
            }
            List<FieldInfo> allFieldsForClass = ci.getFields(serializationView);
            // A null field list still writes an empty object.
            if (allFieldsForClass != null) {
                for (FieldInfo current : allFieldsForClass) {
                    if (current.isForUpdate()) {
                        continue;
                    }
                    current.getSerializer().serialize(value, target, current, serializationView);
                }
            }
            target.writeEndObject();
        } else if (fi.isSerializeIfNull()) {
            target.writeNullField(fieldName);
        }
    }
}
