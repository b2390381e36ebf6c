/*
 * Base for serializers: gives each one a logger named after the class passed to its constructor,
 * plus debug messages for fields missing a getter or setter.
 */
package com.galtaren.spaces.serialize;

import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;

public abstract class BaseSerializer implements Serializer {
	protected Log log;

	public BaseSerializer(Class<? extends Serializer> cls) {
		super();
		log = LogFactory.getLog(cls);
	}

	public void logNullGetter(FieldInfo fi) {
		log.debug("NULL getter found for field: " + fi.getName());
	}

	public void logNullSetter(FieldInfo fi) {
		log.debug("NULL setter found for field: " + fi.getName());
	}

}
