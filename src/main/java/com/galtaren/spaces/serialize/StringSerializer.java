/*
 * Reads and writes String bean properties and bare string values. With a FieldInfo, both
 * directions go through the property's accessors and a field name. With a null FieldInfo, as
 * SetSerializer passes for elements, deserialize returns the current text and serialize writes an
 * unnamed string.
 */
package com.galtaren.spaces.serialize;

import com.galtaren.spaces.serialize.generator.Generator;
import com.galtaren.spaces.serialize.parser.Parser;

public class StringSerializer extends BaseSerializer {

	public StringSerializer() {
		super(StringSerializer.class);
	}

	@Override
	public Object deserialize(Parser parser, Object target, FieldInfo fi, Class<? extends SerializationView> serializationView) throws Exception {
		if (fi != null){
			String fieldName = fi.getName();
			String value = parser.getText();
			if (fi.getWriteMethod() == null) {
				logNullSetter(fi);
				return target;
			}
			if (log.isDebugEnabled())
				log.debug("Deserialize: " + fieldName + ", value=" + value);
			// The NULL_STR marker written for serialize-if-null fields reads back as null, so an
			// actual string equal to it cannot be kept.
			if (value == null || SerializerConstants.NULL_STR.equals(value))
				fi.getWriteMethod().invoke(target, new Object[] { null });
			else
				fi.getWriteMethod().invoke(target, new Object[] { value });
			return target;
		}else{
			// Element path: the text is returned for the caller to store, as SetSerializer adds it
			// to its set.
			return parser.getText();
		}
	}

	@Override
	public void serialize(Object source, Generator generator, FieldInfo fi, Class<? extends SerializationView> serializationView) throws Exception {
		if (fi != null){
			serialize(source, generator, fi, fi.getName(), serializationView);
		}else generator.writeString(source.toString());
		
	}

	@Override
	public void serialize(Object source, Generator generator, FieldInfo fi, String fieldName, Class<? extends SerializationView> serializationView) throws Exception {
		if (fi != null){
			String value;
			// For an update field with no getter, the source itself is the string to write.
			if (fi.isForUpdate() && fi.getReadMethod() == null)
				value = (String) source;
			else{
				if (fi.getReadMethod() == null) {
					logNullGetter(fi);
					return;
				}
				if (log.isDebugEnabled())
					log.debug("Pre-Serialize: " + fieldName);
				value = (String) fi.getReadMethod().invoke(source);
				if (log.isDebugEnabled())
					log.debug("Serialize: " + fieldName + ", value=" + value);
			}
			// A null value is written as the NULL_STR marker only for serialize-if-null fields;
			// otherwise the field is left out entirely.
			if (value != null)
				generator.writeStringField(fieldName, value);
			else if (fi.isSerializeIfNull())
				generator.writeStringField(fieldName, SerializerConstants.NULL_STR);
		}else generator.writeString(source.toString());
		
	}

}
