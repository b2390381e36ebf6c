/*
 * Output abstraction the serializers write through, implemented by JSONGenerator and
 * BSONGenerator. Methods taking a field name write a member of the current object. The unnamed
 * writeString, writeBinary and writeNumber variants write a bare value, for array elements or
 * after writeFieldName. Calls must nest as in Jackson: each writeStartObject or
 * writeArrayFieldStart is closed by writeEndObject or writeEndArray.
 */
package com.galtaren.spaces.serialize.generator;

import com.fasterxml.jackson.core.JsonGenerationException;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;

public interface Generator {

	public void writeStartObject() throws IOException, JsonGenerationException;

	public void writeStringField(String fieldName, String value) throws IOException, JsonGenerationException;

	public void writeBooleanField(String fieldName, boolean value) throws IOException, JsonGenerationException;

	/**
	 * Must be followed by exactly one value write, as JSONGenerator.writeDateField does with
	 * writeNumber.
	 */
	public void writeFieldName(String fieldName) throws IOException, JsonGenerationException;

	public void writeEndObject() throws IOException, JsonGenerationException;

	public void flush() throws IOException;

	public void close() throws IOException;

	public void writeNullField(String fieldName) throws IOException, JsonGenerationException;

	/**
	 * Opens an array as a member of the current object; there is no unnamed array start, so arrays
	 * can only appear as named fields.
	 */
	public void writeArrayFieldStart(String fieldName) throws IOException, JsonGenerationException;

	public void writeEndArray() throws IOException, JsonGenerationException;

	public void writeNumberField(String fieldName, int value) throws IOException, JsonGenerationException;
	
	public void writeNumberField(String fieldName, long value) throws IOException, JsonGenerationException;
	
	public void writeNumberField(String fieldName, double value) throws IOException, JsonGenerationException;
	
	public void writeNumberField(String fieldName, float value) throws IOException, JsonGenerationException;
	
	public void writeNumberField(String fieldName, BigDecimal value) throws IOException, JsonGenerationException;
	
	/**
	 * Dates have only a named form, and each implementation picks its own encoding.
	 */
	public void writeDateField(String fieldName, Date value) throws IOException, JsonGenerationException;
	
	public void writeString(String value) throws IOException, JsonGenerationException;

	public void writeBinary(String fieldName,  byte[] byteArray ) throws IOException, JsonGenerationException;
	
	public void writeBinary(byte[] byteArray ) throws IOException, JsonGenerationException;
	
	public void writeNumber(int value) throws IOException, JsonGenerationException;
	
	public void writeNumber(long value) throws IOException, JsonGenerationException;
	
	public void writeNumber(double value) throws IOException, JsonGenerationException;
	
	public void writeNumber(float value) throws IOException, JsonGenerationException;
	
	public void writeNumber(BigDecimal value) throws IOException, JsonGenerationException;
	
}
