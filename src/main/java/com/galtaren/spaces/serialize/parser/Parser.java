package com.galtaren.spaces.serialize.parser;

import com.fasterxml.jackson.core.JsonLocation;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.Date;

/**
 * Token-level reading contract shared by the JSON and BSON adapters. Every getter reads the value
 * of the token the parser is currently positioned on.
 */
public interface Parser {

  Boolean getBooleanValue() throws java.io.IOException;

  String getText() throws java.io.IOException;

  Number getNumber() throws IOException;

  JsonToken getCurrentToken() throws java.io.IOException;

  JsonLocation getCurrentLocation() throws java.io.IOException;

  JsonToken nextToken() throws java.io.IOException;

  Number getIntValue() throws java.io.IOException;

  Number getLongValue() throws java.io.IOException;

  Number getFloatValue() throws java.io.IOException;

  Number getDoubleValue() throws java.io.IOException;

  Number getBigIntegerValue() throws java.io.IOException;

  Number getDecimalValue() throws java.io.IOException;

  String getCurrentName() throws java.io.IOException;

  /**
   * On the start of an object or array, moves to its matching end; on any other token, does nothing.
   */
  void skipChildren() throws java.io.IOException;

  byte[] getBinaryValue() throws java.io.IOException;
  
  /**
   * The encoding of a date differs per format, so each implementation decides how to read it.
   */
  Date getDateValue() throws java.io.IOException;
  
}
