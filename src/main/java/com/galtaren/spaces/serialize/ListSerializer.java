/*
 * Converts a java.util.List field to and from a JSON array. The element class comes from the
 * field's declared type argument. When SerializerUtil has a serializer for that class, each
 * element goes through it with a null FieldInfo; otherwise each element is read and written as a
 * nested object, field by field, using ClassInfo. Deserialization updates a list the target
 * already holds in place, and calls the setter only when it had to create a new list.
 * Serialization reads the list through the getter and writes it under the field's name.
 */
package com.galtaren.spaces.serialize;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonToken;
import com.galtaren.spaces.serialize.generator.Generator;
import com.galtaren.spaces.serialize.parser.Parser;

import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;

public class ListSerializer extends BaseSerializer implements UpdateViewSerializer {

    public ListSerializer() {
        super(ListSerializer.class);
    }

    @Override
    public Object deserialize(Parser parser, Object target, FieldInfo fi, Class<? extends SerializationView> serializationView) throws Exception {
        // The caller must leave the parser on the START_ARRAY token of the field's value.
        JsonToken token = parser.getCurrentToken();
        if (token != JsonToken.START_ARRAY) {
            throw new JsonParseException("Excepted START_ARRAY, but found: " + token.name() + "->" + token.toString(), parser.getCurrentLocation());
        }

        // Without a setter the method returns without reading the array.
        if (fi.getWriteMethod() == null) {
            logNullSetter(fi);
            return target;
        }

        if (log.isDebugEnabled()) {
            log.debug("Deserialize: java.util.List START");
        }

        // The casts require a field declared with a concrete class argument, such as
        // List<Address>; a raw List, a wildcard or a nested generic argument fails with
        // ClassCastException.
        ParameterizedType listType = (ParameterizedType) fi.getField().getGenericType();
        Class objectClass = (Class) listType.getActualTypeArguments()[0];
        // The current list is read so that incoming elements merge into it instead of replacing
        // it.
        List list = (List) fi.getReadMethod().invoke(target);
        boolean isNew = false;
        if (list == null) {
            isNew = true;
            list = new ArrayList();
        }

        // A null serializer means the element class is parsed as a nested object by
        // deserializeFromBSON.
        Serializer sz = SerializerUtil.getSerializer(objectClass);
        int i = 0;
        // Each pass starts on the first token of the next element, and the loop leaves the parser
        // on the array's closing token.
        while (parser.nextToken() != JsonToken.END_ARRAY) {
            // valueToken is a START_OBJECT in a BSON_GENERATOR (DOC)
            // otherwise it is just a VALUE
            Object obj;
            if (sz == null) {
                obj = deserializeFromBSON(parser, objectClass, serializationView);
            } else {
                // With a null FieldInfo, serializers such as LongSerializer return the parsed
                // value instead of setting a field on target.
                obj = sz.deserialize(parser, target, null, serializationView);
            }
            // For an existing list, element i replaces the old element at i, or is appended once i
            // reaches the end. Example: old list of 3 and incoming array of 5 gives indexes 0 to 2
            // replaced and 3 to 4 appended. Old elements beyond the incoming length are kept.
            if (!isNew && obj != null) {
                if (!list.isEmpty() && i <= list.size() - 1) {
                    list.remove(i);
                }
                // A null element is logged and skipped, but i still advances, so later elements
                // keep their array positions while the list is long enough.
                list.add(Math.min(i, list.size()), obj);
            } else if (obj != null) {
                list.add(obj);
            } else {
                log.error("Error encountered during Deserialization object received from deserialization is null");
            }
            i++;
        }

        // An existing list was changed in place, so only a newly created list has to be passed to
        // the setter.
        if (isNew) {
            fi.getWriteMethod().invoke(target, list);
        }

        if (log.isDebugEnabled()) {
            log.debug("Deserialize: java.util.List END");
        }
        return target;
    }

    /**
     * Creates the element with the class's no-argument constructor, then fills it field by field
     * until the object's closing token; the "_id" key maps to the class's id field.
     */
    private Object deserializeFromBSON(Parser parser, Class objectClass, Class<? extends SerializationView> serializationView) throws Exception {
        ClassInfo ci = SerializerUtil.getClassInfo(objectClass);
        Object obj = ci.getCls().newInstance();
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = parser.getCurrentName();
            // Moves from the field name to its value, which is the token each field serializer
            // expects to start on.
            parser.nextToken();
            FieldInfo fi = null;
            if ("_id".equals(fieldName)) {
                fi = ci.getIdInfo();
            } else {
                fi = ci.getFieldInfo(fieldName);
            }
            if (fi != null) {
                fi.getSerializer().deserialize(parser, obj, fi, serializationView);
            } else {
                // An unknown name has its whole value skipped, including any nested array or
                // object, so the next pass lands on a field name.
                parser.skipChildren();
            }
        }
        return obj;
    }

    /**
     * The element class is taken from the declared type, not from the runtime elements, to choose
     * between a registered serializer and field-by-field object output.
     */
    public void serialize(List source, Generator generator, FieldInfo fi, Class<? extends SerializationView> serializationView) throws Exception {
        generator.writeArrayFieldStart(fi.getName());
        ParameterizedType listType = (ParameterizedType) fi.getField().getGenericType();
        Class objectClass = (Class) listType.getActualTypeArguments()[0];
        Serializer sz = SerializerUtil.getSerializer(objectClass);
        for (Object obj : source) {
            if (sz == null) {
                generator.writeStartObject();
                // Field info here comes from each element's runtime class, so a subclass element
                // writes its own fields.
                serializeTo(generator, obj, SerializerUtil.getClassInfo(obj.getClass()), serializationView);
                generator.writeEndObject();
            } else {
                sz.serialize(obj, generator, null, serializationView);
            }
        }
        generator.writeEndArray();
    }

    /**
     * Fields marked for update are left out of list elements; any exception is logged and rethrown
     * unchanged.
     */
    private void serializeTo(Generator jg, Object obj, ClassInfo ci, Class<? extends SerializationView> serializationView) throws Exception {
        try {
            for (FieldInfo fi : ci.getFields(serializationView)) {
                if (fi.isForUpdate()) {
                    continue;
                }
                fi.getSerializer().serialize(obj, jg, fi, serializationView);
            }
        } catch (Exception ex) {
            log.error("Error encountered during Serialization for lists", ex);
            throw ex;
        }
    }

    @Override
    public void serialize(Object source, Generator generator, FieldInfo fi, Class<? extends SerializationView> serializationView) throws Exception {
        // Passes a null field name; the overload below does not use it and writes under fi's name.
        serialize(source, generator, fi, null, serializationView);
    }

    @Override
    public void serialize(Object source, Generator generator, FieldInfo fi, String fieldName, Class<? extends SerializationView> serializationView) throws Exception {
        // A missing getter or a null list writes nothing, not even the field name.
        if (fi.getReadMethod() == null) {
            logNullGetter(fi);
            return;
        }
        List list = (List) fi.getReadMethod().invoke(source);
        if (list == null) {
            log.debug(fi.getReadMethod().toString() + " resolved to NULL on source: " + source.toString());
            return;
        }
        serialize(list, generator, fi, serializationView);
    }
}
