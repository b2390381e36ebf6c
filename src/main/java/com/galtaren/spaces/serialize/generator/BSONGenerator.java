/*
 * Adapts the Generator interface onto a bson4jackson BsonGenerator, so serializers emit BSON
 * through the same calls they use for JSON. Each method forwards to the matching Jackson call.
 * Nesting rules, such as closing every started object and array, are therefore checked by the
 * wrapped generator. Dates are the one case that differs in shape from JSONGenerator: they go out
 * as BSON datetimes rather than plain numbers.
 */
package com.galtaren.spaces.serialize.generator;

import com.fasterxml.jackson.core.JsonGenerationException;

import de.undercouch.bson4jackson.BsonGenerator;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;

public class BSONGenerator implements Generator {

	/**
	 * Set only in the constructor; every method writes to this one generator, so calls on an
	 * instance form one ordered output.
	 */
	BsonGenerator generator;
	
	public BSONGenerator(BsonGenerator bsonGenerator){
		this.generator = bsonGenerator;
	}
	
	@Override
	public void writeStartObject() throws IOException, JsonGenerationException {
		generator.writeStartObject();
	}
	@Override
	public void writeStringField(String fieldName, String value) throws IOException, JsonGenerationException {
		generator.writeStringField(fieldName, value);
	}
	@Override
	public void writeBooleanField(String fieldName, boolean value) throws IOException, JsonGenerationException {
		generator.writeBooleanField(fieldName, value);
	}
	@Override
	public void writeFieldName(String fieldName) throws IOException, JsonGenerationException {
		generator.writeFieldName(fieldName);
	}
	@Override
	public void writeEndObject() throws IOException, JsonGenerationException {
		generator.writeEndObject();
	}

	/**
	 * Flush and close go straight to the wrapped generator, whose own settings decide whether the
	 * underlying stream is closed too.
	 */
	@Override
	public void flush() throws IOException {
		generator.flush();
	}

	@Override
	public void close() throws IOException {
		generator.close();
	}

	@Override
	public void writeNullField(String fieldName) throws IOException, JsonGenerationException {
		generator.writeNullField(fieldName);
	}

	@Override
	public void writeArrayFieldStart(String fieldName) throws IOException, JsonGenerationException {
		generator.writeArrayFieldStart(fieldName);
	}

	@Override
	public void writeEndArray() throws IOException, JsonGenerationException {
		generator.writeEndArray();
	}

	/**
	 * Each numeric overload forwards its own Java type, so the caller's choice of overload picks
	 * the numeric type stored.
	 */
	@Override
	public void writeNumberField(String fieldName, int value) throws IOException, JsonGenerationException {
		generator.writeNumberField(fieldName, value);
	}

	@Override
	public void writeNumberField(String fieldName, long value) throws IOException, JsonGenerationException {
		generator.writeNumberField(fieldName, value);
		
	}

	@Override
	public void writeString(String value) throws IOException, JsonGenerationException {
		generator.writeString(value);
	}

	@Override
	public void writeNumberField(String fieldName, double value) throws IOException, JsonGenerationException {
		generator.writeNumberField(fieldName, value);
	}

	@Override
	public void writeNumberField(String fieldName, float value) throws IOException, JsonGenerationException {
		generator.writeNumberField(fieldName, value);
	}	

	@Override
	public void writeNumberField(String fieldName, BigDecimal value) throws IOException, JsonGenerationException {
		generator.writeNumberField(fieldName, value);
	}	

	/**
	 * Maps the named variant onto writeBinaryField, which writes the field name and the bytes
	 * together.
	 */
	@Override
	public void writeBinary(String fieldName, byte[] byteArray) throws IOException, JsonGenerationException {
		generator.writeBinaryField(fieldName, byteArray);
	}

	/**
	 * The unnamed variant writes bytes as an array element or after writeFieldName.
	 */
	@Override
	public void writeBinary(byte[] byteArray) throws IOException, JsonGenerationException {
		generator.writeBinary(byteArray);
		
	}

	@Override
	public void writeNumber(int value) throws IOException, JsonGenerationException {
		generator.writeNumber(value);
	}

	@Override
	public void writeNumber(long value) throws IOException, JsonGenerationException {
		generator.writeNumber(value);
	}

	@Override
	public void writeNumber(double value) throws IOException, JsonGenerationException {
		generator.writeNumber(value);
	}

	@Override
	public void writeNumber(float value) throws IOException, JsonGenerationException {
		generator.writeNumber(value);
	}

	@Override
	public void writeNumber(BigDecimal value) throws IOException, JsonGenerationException {
		generator.writeNumber(value);
	}

	/**
	 * The name goes first, then the value through writeDateTime, which only BsonGenerator offers,
	 * so the date keeps a BSON datetime type.
	 */
	@Override
	public void writeDateField(String fieldName, Date value) throws IOException, JsonGenerationException {
		generator.writeFieldName(fieldName);
		generator.writeDateTime(value);
	}

}
