/*
 * Supplies JSON parsers and generators to the shared serialization handling. They are built by a
 * serializer factory of the JSON type, which is kept in the inherited sf field. Each call wraps a
 * new factory-built parser or generator around the caller's stream.
 */
package com.galtaren.spaces.serialize;

import com.galtaren.spaces.serialize.generator.Generator;
import com.galtaren.spaces.serialize.generator.JSONGenerator;
import com.galtaren.spaces.serialize.parser.JSONParser;
import com.galtaren.spaces.serialize.parser.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The JSON serialization handler
 *
 */
public class JsonSerializationHandler extends BaseSerializationHandler implements SerializationHandler {

  public JsonSerializationHandler() {
    sf = SerializerFactory.getFactoryForType(SerializerFactory.Type.JSON);
  }

  @Override
  public Parser getParser(InputStream inputStream) throws IOException {
    return new JSONParser(sf.createJsonParser(inputStream));
  }

  @Override
  public Generator getGenerator(OutputStream outputStream) throws IOException {
    return new JSONGenerator(sf.createJsonGenerator(outputStream));
  }

}
