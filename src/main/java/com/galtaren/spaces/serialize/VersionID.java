/*
 * Field-only marker annotation with no attributes, kept at runtime so reflection can find it.
 */
package com.galtaren.spaces.serialize;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention (RetentionPolicy.RUNTIME)
@Target ({ElementType.FIELD})
public @interface VersionID {

	// for fields
}
