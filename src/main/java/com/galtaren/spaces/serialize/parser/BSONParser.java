/*
 * Adapts a bson4jackson BsonParser to the Parser interface, so BSON input is read through the same
 * calls as JSON. Each method forwards to the wrapped parser, which holds the whole cursor, so the
 * token chosen by nextToken decides what every getter returns. getDateValue is the one method that
 * converts a value: it returns the current embedded object as a Date.
 */
package com.galtaren.spaces.serialize.parser;

import com.fasterxml.jackson.core.JsonLocation;
import com.fasterxml.jackson.core.JsonToken;

import de.undercouch.bson4jackson.BsonParser;

import java.io.IOException;
import java.util.Date;

public class BSONParser implements Parser{

    /**
     * Wrapped parser and sole holder of the read position; calls made on it directly move the same
     * cursor the adapter reads.
     */
    BsonParser parser;
    
    public BSONParser(BsonParser parser){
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
    public byte[] getBinaryValue()throws IOException{
        
        return parser.getBinaryValue();
    }

    @Override
    public Date getDateValue() throws IOException {
        // BSON carries dates as embedded objects, so the current token must hold a java.util.Date;
        // any other embedded type makes this cast fail with ClassCastException.
        return (Date)parser.getEmbeddedObject();
    }

    @Override
    public Number getNumber() throws IOException {
        return parser.getNumberValue();
    }
    
    
}
