/*
 * Walks a MongoDB cursor and turns the stored byte payload of each document into an object of the
 * configured class. It uses one BSON serialization handler shared by all instances and applies the
 * given view class. next returns one object and nextBatch returns up to batchSize objects. Both
 * read the same cursor, so a caller can mix them and each document is consumed once. A record that
 * fails to deserialize is logged, then either comes back as null or is left out of the batch.
 */
package com.galtaren.spaces.spi.mongodb;

import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;
import com.galtaren.spaces.SpaceIterator;
import com.galtaren.spaces.serialize.SerializationException;
import com.galtaren.spaces.serialize.SerializationHandler;
import com.galtaren.spaces.serialize.SerializationView;
import com.galtaren.spaces.serialize.SerializerFactory;
import com.mongodb.DBCursor;
import com.mongodb.MongoException;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.bson.io.BSONByteBuffer;

public class MongoSpaceIterator implements SpaceIterator {
	private DBCursor dbCursor;
	/**
	 * The default applies only when the three-argument constructor is used.
	 */
	private int batchSize = 100;
	private static SerializationHandler serializationHandler = SerializerFactory.getHandlerForType(SerializerFactory.Type.BSON);
	private final Class objectClass;
	private final Class<? extends SerializationView> viewClass;

	private static Log logger = LogFactory.getLog(MongoSpaceIterator.class);

	public MongoSpaceIterator(Class oClass, Class<? extends SerializationView> sView, DBCursor dbCursor) {
		this.dbCursor = dbCursor;
		this.objectClass = oClass;
		this.viewClass = sView;
	}

	public MongoSpaceIterator(Class oClass, Class<? extends SerializationView> sView, DBCursor dbCursor, int batchSize) {
		this.dbCursor = dbCursor;
		this.batchSize = batchSize;
		this.objectClass = oClass;
		this.viewClass = sView;

	}

	@Override
	public int count() {
		return dbCursor.count();
	}

	@Override
	public boolean hasNext() {
		boolean hasNext = dbCursor.hasNext();
		if (!hasNext) {
			close();
		}
		return hasNext;
	}

	@Override
	public Object next() {
		if (hasNext()) {
			// The payload is read from the field named by LazyDBReadObjectC.DATA_KEY and cast to a
			// BSONByteBuffer, whose backing array is handed to the handler.
			BSONByteBuffer bbb = (BSONByteBuffer) dbCursor.next().get(LazyDBReadObjectC.DATA_KEY);
			try {
				return  serializationHandler.deserializeObject(objectClass, new ByteArrayInputStream(bbb.array()), viewClass);
			} catch (SerializationException ex) {
				logger.error("Error happened while deserializing object from byteStream", ex);
				return null;
			}
		}
		return null;
	}

	@Override
	public List nextBatch() {
		List result = new ArrayList();
		int count = 0;
		// hasNext is checked before count++, so an exhausted cursor ends the loop without using up
		// a slot. With batchSize 100 at most 100 documents are consumed, and a failed record still
		// uses one, so the list can be shorter.
		while (dbCursor.hasNext() && count++ < batchSize) {
			BSONByteBuffer bbb = (BSONByteBuffer) dbCursor.next().get(LazyDBReadObjectC.DATA_KEY);
			try {
				result.add(serializationHandler.deserializeObject(objectClass, new ByteArrayInputStream(bbb.array()), viewClass));
			} catch (SerializationException ex) {
				logger.error("Error happened while deserializing object from byteStream", ex);
			}
		}
		return result;
	}

	@Override
	public void remove() {
		throw new MongoException("Remove not supported");
	}

	@Override
	public void close() {
		dbCursor.close();
	}
}
