/*
 * Declares the token-reading calls that serialization code uses for both JSON and BSON input.
 * Callers advance with nextToken and then read the current token with a getter; numeric getters
 * return Number so each format supplies its own boxed type.
 */
package com.galtaren.spaces.serialize.parser;

import com.fasterxml.jackson.core.JsonLocation;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.Date;

public interface Parser {

  Boolean getBooleanValue() throws IOException;

  String getText() throws IOException;

  Number getNumber() throws IOException;

  JsonToken getCurrentToken() throws IOException;

  JsonLocation getCurrentLocation() throws IOException;

  JsonToken nextToken() throws IOException;

  Number getIntValue() throws IOException;

  Number getLongValue() throws IOException;

  Number getFloatValue() throws IOException;

  Number getDoubleValue() throws IOException;

  Number getBigIntegerValue() throws IOException;

  Number getDecimalValue() throws IOException;

  String getCurrentName() throws IOException;

  /**
   * On the start of an object or array, moves to its matching end; on any other token, does nothing.
   */
  void skipChildren() throws IOException;

  byte[] getBinaryValue() throws IOException;
  
  /**
   * Format-specific: one implementation casts an embedded object, the other converts a long of
   * epoch milliseconds.
   */
  Date getDateValue() throws IOException;
  
}
