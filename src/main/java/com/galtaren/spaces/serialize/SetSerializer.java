/*
 * Reads and writes a Set-typed bean property as an array. deserialize gets the element class from
 * the field's generic type argument. It decodes each element through the serializer SerializerUtil
 * returns for that class, or through deserializeFromBSON when there is none. serialize writes
 * elements the same two ways, with serializeTo walking an element's fields. Both directions read
 * the set through the property's getter, and deserialize also needs the setter when it creates the
 * set.
 */
package com.galtaren.spaces.serialize;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonToken;
import com.galtaren.spaces.serialize.generator.Generator;
import com.galtaren.spaces.serialize.parser.Parser;

import java.lang.reflect.ParameterizedType;
import java.util.HashSet;
import java.util.Set;

public class SetSerializer extends BaseSerializer {

	public SetSerializer() {
		super(SetSerializer.class);
	}

	@Override
	public Object deserialize(Parser parser, Object target, FieldInfo fi, Class<? extends SerializationView> serializationView) throws Exception {
		// The caller must already be on the array's opening token; from there this method consumes
		// tokens up to and including END_ARRAY.
		JsonToken token = parser.getCurrentToken();
		if (token != JsonToken.START_ARRAY)
			throw new JsonParseException("Excepted START_ARRAY, but found: " + token.name() + " -> " + token.toString(), parser.getCurrentLocation());
		// With no setter, the method returns before consuming any array token.
		if (fi.getWriteMethod() == null) {
			logNullSetter(fi);
			return target;
		}
		if (log.isDebugEnabled())
			log.debug("Deserialize: java.util.Set START");
		
		// The field must be declared with a concrete class argument, such as Set<Address>; a raw,
		// wildcard or type-variable argument makes one of these casts throw ClassCastException.
		ParameterizedType setType = (ParameterizedType) fi.getField().getGenericType();
		Class objectClass = (Class) setType.getActualTypeArguments()[0];
		
		@SuppressWarnings("unchecked")
		Set<Object> set = (Set<Object>) fi.getReadMethod().invoke(target);
		// An existing set is filled in place and its setter is not called; only a freshly created
		// HashSet is passed to the setter after the loop.
		boolean isNew = false;
		if (set == null){
			isNew = true;
			set = new HashSet<Object>();
		}
		Object obj;
		Serializer sz = SerializerUtil.getSerializer(objectClass);
		while (parser.nextToken() != JsonToken.END_ARRAY) {
			// Each loop step first advances onto the element's first token. Without a registered
			// serializer the element must be an object. A registered one is called with a null
			// FieldInfo so it returns the value, as StringSerializer does, rather than setting a
			// property.
			if (sz == null)
				obj = deserializeFromBSON(parser, objectClass, serializationView);
			else obj = sz.deserialize(parser, target, null, serializationView);
			if (!isNew && obj != null){
				if (!set.isEmpty()) set.remove(obj); //add() does not modify existing item in the set. So we remove it first.
				set.add(obj);
			}else if (obj != null){
				set.add(obj);
			} else{
				log.error("Null object received from deserialization.");
			}
			
		}
		if (isNew)fi.getWriteMethod().invoke(target, set);
		if (log.isDebugEnabled())
			log.debug("Deserialize: java.util.Set END");
		return target;
	}
	
	/**
	 * Builds one element from an object: the class needs a no-argument constructor for
	 * newInstance, the parser must be on START_OBJECT, and each known field goes to its
	 * FieldInfo's serializer, with the name _id mapped to the id field.
	 */
	private Object deserializeFromBSON(Parser parser, Class objectClass, Class<? extends SerializationView> serializationView) throws Exception{
		ClassInfo ci = SerializerUtil.getClassInfo(objectClass);
		Object obj = ci.getCls().newInstance();
		String fieldName;
		FieldInfo fi;
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			fieldName = parser.getCurrentName();
			// Moves from the field name to its value, so the field serializer starts on the value
			// token.
			parser.nextToken();
			if ("_id".equals(fieldName))
				fi = ci.getIdInfo();
			else fi = ci.getFieldInfo(fieldName);
			if (fi != null) {
				fi.getSerializer().deserialize(parser, obj, fi, serializationView);
			} else {
				// An unknown field's object or array value is skipped whole.
				parser.skipChildren();
			}
		}
		return obj;
	}
	
	public void serialize(Set source, Generator generator, FieldInfo fi, Class<? extends SerializationView> serializationView) throws Exception {
		generator.writeArrayFieldStart(fi.getName());
		ParameterizedType setType = (ParameterizedType) fi.getField().getGenericType();
		Class objectClass = (Class) setType.getActualTypeArguments()[0];
		Serializer sz = SerializerUtil.getSerializer(objectClass);
		
		for ( Object obj : source) {
			if (sz == null){
				generator.writeStartObject();
				serializeTo(generator, obj, SerializerUtil.getClassInfo(obj.getClass()), serializationView);
				generator.writeEndObject();
			}else sz.serialize(obj, generator, null, serializationView);
			
		}
		generator.writeEndArray();
	}

	/**
	 * Errors are logged and rethrown, so a failing element fails the whole serialization.
	 */
	private void serializeTo(Generator jg, Object obj, ClassInfo ci, Class<? extends SerializationView> serializationView) throws Exception {
		try {
			for (FieldInfo fi : ci.getFields(serializationView)) {
				if (!fi.isForUpdate())
					fi.getSerializer().serialize(obj, jg, fi, serializationView);
			}
		} catch (Exception ex) {
			log.error("Error encountered during Serialization of set: ", ex);
			throw ex;
		}
	}

	@Override
	public void serialize(Object source, Generator generator, FieldInfo fi, Class<? extends SerializationView> serializationView) throws Exception {
		serialize(source, generator, fi, null, serializationView);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void serialize(Object source, Generator generator, FieldInfo fi, String fieldName, Class<? extends SerializationView> serializationView) throws Exception {
		if (fi.getReadMethod() == null) {
			logNullGetter(fi);
			return;
		}
		Set<Object> set = (Set<Object>) fi.getReadMethod().invoke(source);
		// A null set writes nothing, not even an empty array.
		if (set == null) {
			log.debug(fi.getReadMethod().toString() + " resolved to NULL" + " on source: " + source.toString());
			return;
		}
		// The static type Set<Object> selects the Set overload rather than this Object one, so
		// this call does not recurse.
		serialize(set, generator, fi, serializationView);
	}

}
