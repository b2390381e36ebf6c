package com.galtaren.spaces.serialize;

import com.fasterxml.jackson.core.JsonFactory;

import de.undercouch.bson4jackson.BsonFactory;

public class SerializerFactory {

	/**
	 * Defines different serializer supported
	 */
	public static enum Type {
		BSON, JSON
	}

	// store these factories, no need to recreate them this can be shared.
	// volatile, so the double-checked creation below never hands out a half-built instance.
	private static volatile BsonFactory bf;
	private static volatile JsonFactory jf;
	private static volatile BsonSerializationHandler bsh;
	private static volatile JsonSerializationHandler jsh;

	private SerializerFactory() {

	}

	/**
	 * @param type
	 *            Type of serializer requested
	 * @return JsonFactory Factory for creating serializers of the requested
	 *         type, null if non supported factory is requested
	 */
	public static JsonFactory getFactoryForType(Type type) {
		// A null type throws NullPointerException here and never reaches the null return.
		switch (type) {
		case BSON:
			if (bf == null) {
				synchronized (SerializerFactory.class) {
					if (bf == null) {
						bf = new BsonFactory();
					}
				}
			}
			return bf;
		case JSON:
			if (jf == null) {
				synchronized (SerializerFactory.class) {
					if (jf == null) {
						jf = new JsonFactory();
					}
				}
			}
			return jf;
		}
		return null;
	}

	/**
	 * @param type
	 *            Type of serializer requested
	 * @return Serializer Serialization handler, doing the job of serializing
	 *         and deserializing, null if non supported factory is requested
	 */
	public static SerializationHandler getHandlerForType(Type type) {
		switch (type) {
		case BSON:
			if (bsh == null) {
				synchronized (SerializerFactory.class) {
					if (bsh == null) {
						bsh = new BsonSerializationHandler();
					}
				}
			}
			return bsh;
		case JSON:
			if (jsh == null) {
				synchronized (SerializerFactory.class) {
					if (jsh == null) {
						jsh = new JsonSerializationHandler();
					}
				}
			}
			return jsh;
		}

		return null;
	}
}
