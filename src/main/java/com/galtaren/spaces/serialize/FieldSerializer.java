package com.galtaren.spaces.serialize;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Field-level annotation for declaring serializable fields. It defines the shortname
 * the underlying field is persisted against.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface FieldSerializer {
  /**
   * Defines the persisted name for the annotated field.
   */
  String shortName();
  
  /**
   * Defines the serializer to use on this field.
   */
  Class<? extends Serializer> serializeUsing();
  
  /**
   * Defines the serialization views this field will be part to. 
   */
  Class<? extends SerializationView>[] views() default {};
  
  /**
   * Defines if this field should be included in the serialized instance
   * may it be null.
   */
  boolean serializeIfNull() default false;
  
  /**
   * Defines if the field contains an instance of an object that is registered at runtime.
   */
  boolean runtime() default false;

  /**
   * Defines the implementation class for a runtime class.
   */
  @SuppressWarnings("rawtypes")
  Class implementationClass() default Class.class;
}
