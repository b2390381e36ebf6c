/*
 * Adapts the Generator interface onto a Jackson JsonGenerator, forwarding each call to the
 * matching Jackson method so serializers can produce text JSON. Structure checks, such as ending
 * objects and arrays in order, come from the wrapped generator. Dates are the one translation,
 * because JSON has no date type, so they are written as numbers.
 */
package com.galtaren.spaces.serialize.generator;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;

public class JSONGenerator implements Generator {

	/**
	 * Set only in the constructor; every method writes to this one generator.
	 */
	JsonGenerator generator;
	
	public JSONGenerator(JsonGenerator jsonGenerator){
		this.generator = jsonGenerator;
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
	 * Flush and close pass straight to the wrapped generator, whose own settings decide whether
	 * the underlying stream is closed as well.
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

	/**
	 * Double and float become JSON numbers; by default Jackson writes NaN and infinities as quoted
	 * strings instead.
	 */
	@Override
	public void writeNumberField(String fieldName, double value) throws IOException, JsonGenerationException {
		generator.writeNumberField(fieldName, value);
	}

	@Override
	public void writeNumberField(String fieldName, float value) throws IOException, JsonGenerationException {
		generator.writeNumberField(fieldName, value);
	}	

	/**
	 * BigDecimal keeps its exact digits in the text, but a reader that parses numbers as double
	 * can lose precision.
	 */
	@Override
	public void writeNumberField(String fieldName, BigDecimal value) throws IOException, JsonGenerationException {
		generator.writeNumberField(fieldName, value);
	}	

	/**
	 * Jackson writes binary data as a base64 string, so a reader gets text it must decode back
	 * into bytes.
	 */
	@Override
	public void writeBinary(String fieldName, byte[] byteArray) throws IOException, JsonGenerationException {
		generator.writeBinaryField(fieldName, byteArray);
	}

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
	 * The date is written as its milliseconds since the epoch, the number JSONParser.getDateValue
	 * reads back.
	 */
	@Override
	public void writeDateField(String fieldName, Date value) throws IOException, JsonGenerationException {
		generator.writeFieldName(fieldName);
		// For example, a Date one second past the epoch is written as 1000; the caller's time zone
		// is not recorded.
		generator.writeNumber(value.getTime());
	}

}
