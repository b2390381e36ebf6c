package com.galtaren.spaces.serialize;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation which classifies an extension to the persistence scheme.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface ClassSerializer {
  /**
   * Defines the short name to be associated with this extension class.
   */
  String name();
  
  /**
   * Defines the persistence scheme to be used with this extension.
   */
  Class<? extends Serializer> serializeUsing() default ObjectSerializer.class;
}
