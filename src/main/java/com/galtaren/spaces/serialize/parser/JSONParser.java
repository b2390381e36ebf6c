/*
 * Adapts a Jackson JsonParser to the Parser interface, giving JSON input the same read calls as
 * the BSON adapter. Each method forwards to the wrapped parser and shares its cursor, so nextToken
 * decides what the getters return. Dates differ from the BSON side: getDateValue reads the current
 * token as a long rather than as an embedded object.
 */
package com.galtaren.spaces.serialize.parser;

import com.fasterxml.jackson.core.JsonLocation;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.Date;

public class JSONParser implements Parser {


    /**
     * Wrapped parser and sole holder of the read position; the adapter adds no buffering or state.
     */
    JsonParser parser;
    
    public JSONParser(JsonParser parser){
        this.parser = parser;
    }

    @Override
    public Boolean getBooleanValue() throws IOException {
        return parser.getBooleanValue();
    }

    @Override
    public String getText() throws IOException {
        return parser.getText();
    }

    @Override
    public JsonToken getCurrentToken() throws IOException {
       return parser.getCurrentToken();
    }

    @Override
    public JsonLocation getCurrentLocation() throws IOException {
        return parser.getCurrentLocation();
    }

    @Override
    public JsonToken nextToken() throws IOException {
        return parser.nextToken();
    }

    @Override
    public Number getIntValue() throws IOException {
        return parser.getIntValue();
    }

    @Override
    public Number getLongValue() throws IOException {
        return parser.getLongValue();
    }

    @Override
    public Number getFloatValue() throws IOException {
        return parser.getFloatValue();
    }

    @Override
    public Number getDoubleValue() throws IOException {
        return parser.getDoubleValue();
    }

    @Override
    public Number getBigIntegerValue() throws IOException {
        return parser.getBigIntegerValue();
    }

    @Override
    public Number getDecimalValue() throws IOException {
        return parser.getDecimalValue();
    }

    @Override
    public String getCurrentName() throws IOException {
        return parser.getCurrentName();
    }

    @Override
    public void skipChildren() throws IOException {
        parser.skipChildren();
    }

    @Override
    public byte[] getBinaryValue() throws IOException{
        return parser.getBinaryValue();
    }

    @Override
    public Date getDateValue() throws IOException {
        // The long is taken as milliseconds since the epoch, as java.util.Date expects; for
        // example, 0 gives the epoch itself and 1000 gives one second after it.
        return new Date(parser.getLongValue());
    }

    @Override
    public Number getNumber() throws IOException {
       return parser.getNumberValue();
    }
    
    
}
