/*
 * Entry-point contract for whole-object serialization: it turns an object into a
 * SerializationResult using a ByteBuffer, and reads objects back from an InputStream. The
 * overloads differ only in what they take: an optional view class that limits the fields, an
 * optional Operation, and either a class to instantiate, an existing target to fill, or neither.
 * The allowIDUpdate flag is accepted only by the overloads that fill an existing target. getParser
 * and getGenerator supply the stream wrappers that field serializers read from and write to.
 */
package com.galtaren.spaces.serialize;

import com.galtaren.spaces.serialize.generator.Generator;
import com.galtaren.spaces.serialize.parser.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public interface SerializationHandler {

    /**
     * Passed to the serializeObject overloads that take it; the other overloads do not receive
     * one.
     */
    public enum Operation {

        INSERT,
        UPDATE,
        NONE
    }

    public SerializationResult serializeObject(Object src, Class<? extends SerializationView> serializationView, ByteBuffer buf) throws SerializationException;

    public SerializationResult serializeObject(Object src, Class<? extends SerializationView> serializationView, Operation operation, ByteBuffer buf) throws SerializationException;

    public SerializationResult serializeObject(Object src, ByteBuffer buf) throws SerializationException;

    public SerializationResult serializeObject(Object src, Operation operation, ByteBuffer buf) throws SerializationException;

    public Object deserializeObject(Class cls, InputStream is, Class<? extends SerializationView> serializationView) throws SerializationException;

    public Object deserializeObject(Object target, InputStream is, Class<? extends SerializationView> serializationView, boolean allowIDUpdate) throws SerializationException;

    public Object deserializeObject(Object target, InputStream is, boolean allowIDUpdate) throws SerializationException;

    public Object deserializeObject(Class cls, InputStream is) throws SerializationException;

    public Object deserializeObject(Object target, InputStream is) throws SerializationException;

    public Object deserializeObject(InputStream is, Class<? extends SerializationView> serializationView) throws SerializationException;

    public Object deserializeObject(InputStream is) throws SerializationException;

    public Parser getParser(InputStream is) throws IOException;

    public Generator getGenerator(OutputStream os) throws IOException;
}
