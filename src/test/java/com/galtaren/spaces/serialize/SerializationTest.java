/*
 * Checks both serialization formats through the same handler calls. Each test loops over TYPES, so
 * BSON and JSON meet identical expectations. trade() builds a populated Trade, buffer() gives a
 * heap buffer for the handler to write into, in() exposes only the bytes written, and document()
 * decodes those bytes into a map so a test can inspect keys such as _id, $set or the wrapper name.
 * The tests cover the insert, update and wrapped forms, views, refused writes, skipping of keys
 * without metadata, and lookup of a class by the wrapper name found by the class path scanner.
 */
package com.galtaren.spaces.serialize;

import static org.junit.Assert.*;

import com.galtaren.spaces.serialize.SerializationHandler.Operation;
import com.galtaren.spaces.serialize.SerializerFactory.Type;
import com.galtaren.spaces.serialize.scanned.Note;
import com.mongodb.util.JSON;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.bson.BSONObject;
import org.bson.BasicBSONDecoder;
import org.bson.BasicBSONEncoder;
import org.junit.Test;

/**
 * Round trips through the BSON and the JSON handler.
 */
public class SerializationTest {

    /**
     * Every test runs its checks once per entry.
     */
    private static final Type[] TYPES = {Type.BSON, Type.JSON};

    /**
     * Returns a new Trade on each call, so a round trip can be compared with a separate instance;
     * parties, grade, kind, broker and note are left unset.
     */
    private static Trade trade() {
        Trade trade = new Trade();
        trade.set_id("t-1");
        trade.setNamespaceName("desk");
        trade.setVersionId(3);
        trade.setQuantity(7);
        trade.setTradeTime(1234567890123L);
        trade.setPrice(99.5);
        trade.setActive(true);
        trade.setCreated(new Date(1700000000000L));
        trade.setSide(Trade.Side.SELL);
        trade.setCounterparty(new Trade.Party("acme", 1.0));
        trade.setLegs(Arrays.asList(new Trade.Party("north", 0.25), new Trade.Party("south", 0.75)));
        trade.setTags(Arrays.asList("fx", "spot"));
        trade.setAttributes(Collections.singletonMap("book", "B1"));
        trade.setFlags(new HashSet<String>(Arrays.asList("late", "amended")));
        return trade;
    }

    /**
     * Party has no equals of its own, so counterparty and legs are compared through their getters,
     * and legs only at index 1.
     */
    private static void assertSameTrade(Trade expected, Trade actual) {
        assertEquals(expected.get_id(), actual.get_id());
        assertEquals(expected.getNamespaceName(), actual.getNamespaceName());
        assertEquals(expected.getVersionId(), actual.getVersionId());
        assertEquals(expected.getQuantity(), actual.getQuantity());
        assertEquals(expected.getTradeTime(), actual.getTradeTime());
        // A delta of 0 requires the double to come back exactly.
        assertEquals(expected.getPrice(), actual.getPrice(), 0);
        assertEquals(expected.isActive(), actual.isActive());
        assertEquals(expected.getCreated(), actual.getCreated());
        assertEquals(expected.getSide(), actual.getSide());
        assertEquals(expected.getCounterparty().getName(), actual.getCounterparty().getName());
        assertEquals("south", actual.getLegs().get(1).getName());
        assertEquals(0.75, actual.getLegs().get(1).getShare(), 0);
        assertEquals(expected.getTags(), actual.getTags());
        assertEquals(expected.getAttributes(), actual.getAttributes());
        assertEquals(expected.getFlags(), actual.getFlags());
    }

    private static ByteBuffer buffer(int size) {
        // BSON stores its numbers little-endian, so the buffer uses that order.
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static InputStream in(ByteBuffer buffer) {
        // Covers bytes 0 up to the position the handler left; for example, 180 bytes written give
        // a stream of 180 bytes.
        return new ByteArrayInputStream(buffer.array(), 0, buffer.position());
    }

    /**
     * Reads what a handler wrote as a map, whatever the format.
     */
    private static Map<?, ?> document(Type type, ByteBuffer buffer) {
        if (type == Type.BSON) {
            // The BSON branch decodes only the written bytes, while the JSON branch parses them as
            // text; both yield a BSONObject whose toMap serves the tests alike.
            return new BasicBSONDecoder().readObject(Arrays.copyOf(buffer.array(), buffer.position())).toMap();
        }
        return ((com.mongodb.DBObject) JSON.parse(new String(buffer.array(), 0, buffer.position()))).toMap();
    }

    @Test
    public void insertFormRoundTrips() throws Exception {
        for (Type type : TYPES) {
            SerializationHandler handler = SerializerFactory.getHandlerForType(type);
            ByteBuffer buffer = buffer(4096);
            // INSERT writes a plain document, with _id at the top level.
            handler.serializeObject(trade(), Operation.INSERT, buffer);

            assertEquals(type.name(), "t-1", document(type, buffer).get("_id"));
            // trade() is called again, so the expected values come from an instance the handler
            // never touched.
            assertSameTrade(trade(), (Trade) handler.deserializeObject(Trade.class, in(buffer)));
        }
    }

    @Test
    public void updateFormSetsDottedPathsAndReadsBackIntoATarget() throws Exception {
        for (Type type : TYPES) {
            SerializationHandler handler = SerializerFactory.getHandlerForType(type);
            ByteBuffer buffer = buffer(4096);
            // UPDATE writes a $set document whose keys are dotted paths of short names.
            handler.serializeObject(trade(), Operation.UPDATE, buffer);

            // JSON.parse yields a DBObject, which is also a BSONObject, so the same cast works for
            // both formats.
            Map<?, ?> set = ((org.bson.BSONObject) document(type, buffer).get("$set")).toMap();
            // cp.nm is the counterparty's name; legs.1.nm is the name of the leg at index 1.
            assertEquals(type.name(), "acme", set.get("cp.nm"));
            assertEquals(type.name(), "south", set.get("legs.1.nm"));
            // The id stays out of $set; the target below is given it directly.
            assertFalse(set.containsKey("_id"));

            Trade target = new Trade();
            target.set_id("t-1");
            // Reads into an existing target through the default view.
            handler.deserializeObject(target, in(buffer), DefaultSerializationView.class, true);
            assertEquals("acme", target.getCounterparty().getName());
            assertEquals(0.25, target.getLegs().get(0).getShare(), 0);
            assertEquals(Trade.Side.SELL, target.getSide());
            assertEquals(trade().getCreated(), target.getCreated());
        }
    }

    @Test
    public void updateFormReachesEveryListElement() throws Exception {
        Trade trade = new Trade();
        trade.set_id("t-1");
        List<Trade.Party> legs = new ArrayList<Trade.Party>();
        List<String> tags = new ArrayList<String>();
        // i runs from 0 to 10, giving eleven elements and a two-digit index, so paths such as
        // legs.10.nm and tags.10 sit beside legs.1.nm.
        for (int i = 0; i <= 10; i++) {
            legs.add(new Trade.Party("leg-" + i, i));
            tags.add("tag-" + i);
        }
        trade.setLegs(legs);
        trade.setTags(tags);
        Trade gap = new Trade();
        // Index 0 is null, yet index 1 must still be written under its own path.
        gap.setLegs(Arrays.asList(null, new Trade.Party("south", 0.75)));
        for (Type type : TYPES) {
            SerializationHandler handler = SerializerFactory.getHandlerForType(type);
            // Twice the room of the other tests, for eleven legs and eleven tags.
            ByteBuffer buffer = buffer(8192);
            handler.serializeObject(trade, Operation.UPDATE, buffer);
            Trade target = new Trade();
            handler.deserializeObject(target, in(buffer), DefaultSerializationView.class, true);
            assertEquals(type.name(), "leg-10", target.getLegs().get(10).getName());
            assertEquals(type.name(), "tag-10", target.getTags().get(10));

            // a missing leg leaves out only its own fields
            buffer = buffer(4096);
            handler.serializeObject(gap, Operation.UPDATE, buffer);
            Map<?, ?> set = ((org.bson.BSONObject) document(type, buffer).get("$set")).toMap();
            assertEquals(type.name(), "south", set.get("legs.1.nm"));
        }
    }

    @Test
    public void wrappedFormRoundTripsIntoATarget() throws Exception {
        for (Type type : TYPES) {
            SerializationHandler handler = SerializerFactory.getHandlerForType(type);
            ByteBuffer buffer = buffer(4096);
            // Without an operation the document is wrapped under trade, the name in Trade's
            // @ClassSerializer.
            handler.serializeObject(trade(), buffer);

            assertTrue(type.name(), document(type, buffer).containsKey("trade"));
            assertSameTrade(trade(), (Trade) handler.deserializeObject(new Trade(), in(buffer), true));
        }
    }

    @Test
    public void aViewChoosesTheFields() throws Exception {
        for (Type type : TYPES) {
            SerializationHandler handler = SerializerFactory.getHandlerForType(type);
            ByteBuffer buffer = buffer(4096);
            // In Trade only px and side list Summary, so counterparty and the other plain fields
            // are left out of this write.
            handler.serializeObject(trade(), Trade.Summary.class, Operation.INSERT, buffer);

            // the view's fields, and those of AllViews
            assertEquals(new HashSet<String>(Arrays.asList("px", "side", "vId")), document(type, buffer).keySet());
            Trade summary = (Trade) handler.deserializeObject(Trade.class, in(buffer), Trade.Summary.class);
            assertEquals(99.5, summary.getPrice(), 0);
            // cp is outside the view, so nothing sets it on the read.
            assertNull(summary.getCounterparty());
        }
    }

    @Test
    public void anObjectThatCannotBeWrittenWholeFails() {
        // singletonMap accepts a null value; the handlers must refuse to write it.
        Trade nullValue = trade();
        nullValue.setAttributes(Collections.singletonMap("book", (String) null));
        for (Type type : TYPES) {
            try {
                // 32 bytes cannot hold the full trade, so serializing must throw a
                // SerializationException.
                SerializerFactory.getHandlerForType(type).serializeObject(trade(), Operation.INSERT, buffer(32));
                fail(type + " must refuse a buffer too small for the object");
            } catch (SerializationException expected) {
            }
            try {
                SerializerFactory.getHandlerForType(type).serializeObject(nullValue, Operation.INSERT, buffer(4096));
                fail(type + " must refuse a map value it cannot write");
            } catch (SerializationException expected) {
            }
        }
    }

    /**
     * The document in the given format.
     */
    private static InputStream input(Type type, String json) {
        Object document = JSON.parse(json);
        // For BSON the parsed document is encoded to bytes; for JSON the text itself is used.
        byte[] bytes = type == Type.BSON ? new BasicBSONEncoder().encode((BSONObject) document) : json.getBytes();
        return new ByteArrayInputStream(bytes);
    }

    @Test
    public void fieldsWithNoMetadataAreSkippedWithTheirNestedValues() throws Exception {
        // A key Trade has no field for, holding an object inside an object and an array; it is
        // placed at the top level, inside cp, inside a legs element and inside a pts element.
        String unknown = "\"old\": {\"a\": {\"b\": 1}, \"c\": [1, 2]}";
        String fields = "\"_id\": \"t-1\", " + unknown + ", \"cp\": {\"nm\": \"acme\", " + unknown + ", \"sh\": 1.0}, "
                + "\"legs\": [{\"nm\": \"north\", " + unknown + ", \"sh\": 0.25}], "
                + "\"pts\": [{\"nm\": \"east\", " + unknown + ", \"sh\": 0.5}], \"qty\": 7";
        // Registers Trade under its wrapper name trade, which the read by name below needs.
        SerializerClassPathScanner.registerClassManually(Trade.class);
        for (Type type : TYPES) {
            SerializationHandler handler = SerializerFactory.getHandlerForType(type);
            // Values after old, such as sh after it inside cp, must still be read, so the whole
            // nested value of old has to be skipped.
            Trade trade = (Trade) handler.deserializeObject(Trade.class, input(type, "{" + fields + "}"));
            assertEquals(type.name(), 7, trade.getQuantity());
            assertEquals(1.0, trade.getCounterparty().getShare(), 0);
            assertEquals(0.25, trade.getLegs().get(0).getShare(), 0);
            // pts is a set, so its single element is taken through the iterator.
            assertEquals(0.5, trade.getParties().iterator().next().getShare(), 0);

            // No class is given here: the handler picks Trade from the wrapper key trade.
            Trade byName = (Trade) handler.deserializeObject(input(type, "{\"trade\": {" + fields + "}}"));
            assertEquals(type.name(), "t-1", byName.get_id());
            assertEquals(type.name(), 7, byName.getQuantity());
        }
    }

    @Test
    public void aScannedClassIsReadBackByItsWrapperName() throws Exception {
        byte[] wrapped = "{\"note\": {\"tx\": \"hello\"}}".getBytes("UTF-8");
        SerializationHandler json = SerializerFactory.getHandlerForType(Type.JSON);
        try {
            // Before any registration, the wrapper name note must be refused.
            json.deserializeObject(new ByteArrayInputStream(wrapped));
            fail("an unregistered wrapper name must not be read");
        } catch (SerializationException expected) {
        }

        // the scanner reads the jars on the class path: put the class in one
        File jar = new File("target/scanned.jar");
        // The class file's path inside a jar, here
        // com/galtaren/spaces/serialize/scanned/Note.class.
        String entry = Note.class.getName().replace('.', '/') + ".class";
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
                InputStream classFile = Note.class.getClassLoader().getResourceAsStream(entry)) {
            out.putNextEntry(new JarEntry(entry));
            byte[] bytes = new byte[8192];
            // Copies the class file until read reports the end of the stream.
            for (int n; (n = classFile.read(bytes)) > 0; ) {
                out.write(bytes, 0, n);
            }
        }
        String classPath = System.getProperty("java.class.path");
        // The class path is narrowed to the new jar for the scan and restored in finally, so the
        // rest of the run sees the original value.
        System.setProperty("java.class.path", jar.getPath());
        try {
            new SerializerClassPathScanner().cacheAnnotatedClassesForSerialization("com.galtaren.spaces.serialize.scanned");
        } finally {
            System.setProperty("java.class.path", classPath);
        }
        SerializerClassPathScanner.registerClassManually(Note.class);

        // With Note known, the same bytes now yield a Note holding the text hello.
        assertEquals("hello", ((Note) json.deserializeObject(new ByteArrayInputStream(wrapped))).getText());
    }
}
