/*
 * Converts a Map field to and from a JSON array of single-key objects, one for each entry; for
 * example, a map of a to 1 and b to 2 is written as [{"a":"1"},{"b":"2"}], in the map's iteration
 * order. Deserialization reads the target's existing map, or creates a HashMap when there is none,
 * adds the parsed entries and passes the map back to the setter. Values are parsed from text into
 * the field's declared value class. Serialization writes only when the getter returns a map.
 */
package com.galtaren.spaces.serialize;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonToken;
import com.galtaren.spaces.serialize.generator.Generator;
import com.galtaren.spaces.serialize.parser.Parser;

import java.lang.reflect.ParameterizedType;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MapSerializer extends BaseSerializer {

    public MapSerializer() {
        super(MapSerializer.class);
    }

    @Override
    public Object deserialize(Parser parser, Object target, FieldInfo fi, Class<? extends SerializationView> serializationView) throws Exception {
        if (fi.getWriteMethod() == null) {
            logNullSetter(fi);
            return target;
        }

        if (log.isDebugEnabled()) {
            log.debug("Deserialize: MapSerializer START");
        }

        // Input entries are added to the existing map, so keys missing from the input are kept,
        // and a repeated key keeps the later value.
        Map map = (Map) fi.getReadMethod().invoke(target);
        if (map == null) {
            map = new HashMap();
        }
        addToMap(parser, fi, map);

        if (fi.getWriteMethod() == null) {
            logNullSetter(fi);
        } else {
            fi.getWriteMethod().invoke(target, map);
        }

        if (log.isDebugEnabled()) {
            log.debug("Deserialize: MapSerializer END");
        }
        return target;
    }

    private Map addToMap(Parser parser, FieldInfo fi, Map map) throws Exception {
        // The value class is the second type argument, so the field must be declared like
        // Map<String, Long>; keys are always stored as the String field name.
        ParameterizedType mapType = (ParameterizedType) fi.getField().getGenericType();
        Class typeClass = (Class) mapType.getActualTypeArguments()[1];

        //START_ARRAY
        JsonToken token = parser.getCurrentToken();
        if (token != JsonToken.START_ARRAY) {
            throw new JsonParseException("Excepted START_ARRAY, but found: " + token.name() + "->" + token.toString(), parser.getCurrentLocation());
        }

        // The loop condition lands on START_OBJECT, and the next steps go to the field name, the
        // value and END_OBJECT, so each element must hold exactly one key.
        while (parser.nextToken() != JsonToken.END_ARRAY) {
            //START_OBJECT
            parser.nextToken();
            //KEY
            String key = parser.getCurrentName();
            //VALUE
            parser.nextToken();
            // The value is taken as text and then parsed, so both "5" and 5 become Long 5 in a
            // Long map; text that does not parse throws NumberFormatException.
            String valueString = parser.getText();
            // Only String, Long, Integer, Double and Float values are stored; for any other value
            // class the entry is read and dropped.
            if (String.class.equals(typeClass)) {
                map.put(key, valueString);
            } else if (Long.class.equals(typeClass)) {
                map.put(key, Long.parseLong(valueString));
            } else if (Integer.class.equals(typeClass)) {
                map.put(key, Integer.parseInt(valueString));
            } else if (Double.class.equals(typeClass)) {
                map.put(key, Double.parseDouble(valueString));
            } else if (Float.class.equals(typeClass)) {
                map.put(key, Float.parseFloat(valueString));
            }
            //END_OBJECT
            parser.nextToken();
        }
        return map;
    }

    public void serialize(Map source, Generator generator, FieldInfo fi, Class<? extends SerializationView> serializationView) throws Exception {
        // Keys and values are written as string fields through toString, so a Long 5 goes out as
        // "5" and is parsed back by addToMap; a null key or value throws NullPointerException.
        generator.writeArrayFieldStart(fi.getName());
        ParameterizedType mapType = (ParameterizedType) fi.getField().getGenericType();
        Iterator iterator = source.entrySet().iterator();
        while (iterator.hasNext()) {
            generator.writeStartObject();
            Map.Entry thisEntry = (Map.Entry) iterator.next();
            generator.writeStringField(thisEntry.getKey().toString(), thisEntry.getValue().toString());
            generator.writeEndObject();
        }
        generator.writeEndArray();
    }

    @Override
    public void serialize(Object source, Generator generator, FieldInfo fi, Class<? extends SerializationView> serializationView) throws Exception {
        serialize(source, generator, fi, null, serializationView);
    }

    @Override
    public void serialize(Object source, Generator generator, FieldInfo fi, String fieldName, Class<? extends SerializationView> serializationView) throws Exception {
        // A missing getter or a null map writes nothing; the fieldName argument is not used, and
        // the array always goes under fi's name.
        if (fi.getReadMethod() == null) {
            logNullGetter(fi);
            return;
        }
        Map map = (Map) fi.getReadMethod().invoke(source);
        if (map == null) {
            log.debug(fi.getReadMethod().toString() + " resolved to NULL on source: " + source.toString());
            return;
        }
        serialize(map, generator, fi, serializationView);
    }
}
