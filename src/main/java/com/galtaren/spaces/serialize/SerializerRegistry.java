package com.galtaren.spaces.serialize;

import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;

import java.util.HashSet;
import java.util.Set;

/**
 * 1. Registry keeps hold of all classes registered with the serializer 2. Any
 * class to be serialized must be registered with the registry 3. Classes are
 * added to the registry during application initialization
 * 
 * 
 */
public class SerializerRegistry {
	/**
	 * Identity of registered classes, and the basis for duplicate detection in registerClass.
	 */
	static Set<Class> allClasses = new HashSet<Class>();

	private static Log logger = LogFactory.getLog(SerializerRegistry.class);

	/**
	 * Each class to be serialized/de-serialized must be registers using this
	 * method
	 * 
	 * @param cls
	 *            Class to be registered
	 * @throws Exception
	 */
	static synchronized void registerClass(Class cls) throws Exception {
		boolean result = allClasses.add(cls);
		if(!result){
			throw new RuntimeException("Class : "+cls.getName()+" is already registered");
		}
		// Builds and caches the class's field metadata in SerializerUtil at registration time, so
		// the first serialization does not pay for it.
		SerializerUtil.getClassInfo(cls);

	}

	/**
	 * Removes only the registry entry; class info already cached in SerializerUtil stays.
	 */
	static synchronized void unRegisterClass(Class cls) {
		logger.error("This method should not be called in production, please report if seen in logs");
		allClasses.remove(cls);
	}
}
