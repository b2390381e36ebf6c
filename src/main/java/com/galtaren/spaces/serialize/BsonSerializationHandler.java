/*
 * BSON form of the handler: the constructor takes the BSON factory from SerializerFactory, and
 * each parser or generator wraps a new bson4jackson stream in the BSONParser or BSONGenerator
 * adapter.
 */
package com.galtaren.spaces.serialize;

import com.galtaren.spaces.serialize.generator.BSONGenerator;
import com.galtaren.spaces.serialize.generator.Generator;
import com.galtaren.spaces.serialize.parser.BSONParser;
import com.galtaren.spaces.serialize.parser.Parser;

import de.undercouch.bson4jackson.BsonFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BsonSerializationHandler extends BaseSerializationHandler implements SerializationHandler {

	public BsonSerializationHandler() {
		super();
		sf = SerializerFactory.getFactoryForType(SerializerFactory.Type.BSON);
	}

	@Override
	public Parser getParser(InputStream inputStream) throws IOException {
		// sf must hold a BsonFactory, or this cast fails.
		return new BSONParser(((BsonFactory) sf).createJsonParser(inputStream));
	}

	@Override
	public Generator getGenerator(OutputStream outputStream) throws IOException {
		return new BSONGenerator(((BsonFactory) sf).createJsonGenerator(outputStream));
	}
}
