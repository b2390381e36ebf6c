/*
 * Maps a char property to a one-character string field and back. Reading keeps only the first
 * character of the text and leaves the property untouched when the text is null or empty. Without
 * a FieldInfo, a bare value is written with toString() and read back as the plain string.
 */
package com.galtaren.spaces.serialize;

import com.galtaren.spaces.serialize.generator.Generator;
import com.galtaren.spaces.serialize.parser.Parser;

/**
 * Primitive Serializer for Character objects
 */
public class CharacterSerializer extends BaseSerializer {

  public CharacterSerializer() {
    super(CharacterSerializer.class);
  }

  @Override
  public Object deserialize(Parser parser, Object target, FieldInfo fi,
      @SuppressWarnings("rawtypes") Class<? extends SerializationView> serializationView) throws Exception {
    if (fi != null) {
      String fieldName = fi.getName();
      String value = parser.getText();
      if (fi.getWriteMethod() == null) {
        logNullSetter(fi);
        return target;
      }
      if (log.isDebugEnabled()) {
        log.debug("Deserialize: " + fieldName + ", value=" + value);
      }
      // The text "ab" sets 'a'. The text "" sets nothing, so the target keeps its earlier value.
      if (value != null && value.length() > 0) {
        fi.getWriteMethod().invoke(target, value.charAt(0));
      }
      return target;
    } else {
      // Returns the whole text as a String, not a Character.
      return parser.getText();
    }
  }


  @Override
  public void serialize(Object source, Generator generator, FieldInfo fi,
      @SuppressWarnings("rawtypes") Class<? extends SerializationView> serializationView)
      throws Exception {
    if (fi != null) {
      // Delegates with the field's short name as the output key.
      serialize(source, generator, fi, fi.getName(), serializationView);
    } else {
      generator.writeString(source.toString());
    }

  }

  @Override
  public void serialize(Object source, Generator generator, FieldInfo fi, String fieldName,
      @SuppressWarnings("rawtypes") Class<? extends SerializationView> serializationView) throws Exception {
    if (fi != null) {
      if (fi.getReadMethod() == null) {
        logNullGetter(fi);
        return;
      }
      if (log.isDebugEnabled()) {
        log.debug("Pre-Serialize: " + fieldName);
      }
      Character value = (Character) fi.getReadMethod().invoke(source);
      if (log.isDebugEnabled()) {
        log.debug("Serialize: " + fieldName + ", value=" + value);
      }
      // A null value is left out, as the other serializers leave it.
      if (value != null) {
        generator.writeStringField(fieldName, value.toString());
      }
    } else {
      generator.writeString(source.toString());
    }

  }
}
