package com.galtaren.spaces.spi.mongodb;

import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;
import com.galtaren.spaces.serialize.DefaultSerializationView;
import com.galtaren.spaces.serialize.SerializationHandler;
import com.galtaren.spaces.serialize.SerializationView;
import com.mongodb.DBCallback;
import com.mongodb.DBCollection;
import com.mongodb.DBDecoder;
import com.mongodb.DBDecoderFactory;
import com.mongodb.LazyDBCallback;
import com.mongodb.LazyDBDecoder;

import org.bson.io.BSONByteBuffer;

/**
 * A Decode Factory which is optimized to work with just _id: {BINARY}, permits lazy loading of the binary document,
 * permits the use of _id to be set during realtime. Works best with P2P type of transmission protocol. Can also be used
 * for Collection queries
 */
public class DecoderFactory implements DBDecoderFactory {

	private static final Log log = LogFactory.getLog(DecoderFactory.class.getName());

	private final SerializationHandler serializationHandler;

	private final Class objectClass;

	private final Class<? extends SerializationView> serializationViewClass;

	/**
	 * @param objectClass
	 *            - a fabricated class which houses the _id and data for the record
	 */
	public DecoderFactory(SerializationHandler serializationHandler, Class objectClass) {
		this(serializationHandler, objectClass, DefaultSerializationView.class);
	}

	/**
	 * @param objectClass
	 *            - a fabricated class which houses the _id and data for the record
	 * @param viewClass
	 *            - the view class to use while deseriaizing the data during lazy deserialization
	 */
	public DecoderFactory(SerializationHandler serializationHandler, Class objectClass, Class<? extends SerializationView> viewClass) {
		this.serializationHandler = serializationHandler;
		this.objectClass = objectClass;
		this.serializationViewClass = viewClass;
	}

	public DBDecoder create() {
		return new IDCLazyWriteableDBDecoder(serializationHandler, objectClass, serializationViewClass);
	}

	/**
	 * Produces LazyDBReadObjectC holders that keep the raw bytes under "data" instead of decoding
	 * fields. The handler, class and view fields are stored but are not used by createObject.
	 */
	private static class IDCLazyWriteableDBCallback extends LazyDBCallback {

		private final SerializationHandler serializationHandler;

		private final Class objectClass;

		private final Class<? extends SerializationView> serializationViewClass;

		public IDCLazyWriteableDBCallback(DBCollection coll, SerializationHandler serializationHandler, Class objectClass, Class<? extends SerializationView> viewClass) {
			super(coll);
			this.serializationHandler = serializationHandler;
			this.objectClass = objectClass;
			this.serializationViewClass = viewClass;
		}

		@Override
		public Object createObject(byte[] data, int offset) {
			LazyDBReadObjectC readObject = new LazyDBReadObjectC();
			try {
				// The wrap covers the bytes from offset to the end of the array.
				BSONByteBuffer bbb = BSONByteBuffer.wrap(data, offset, data.length - offset);
				if (log.isDebugEnabled()) {
					// Logs the whole backing array, not just the slice that starts at offset.
					log.debug(new String(bbb.array()));
				}
				readObject.put(LazyDBReadObjectC.DATA_KEY, bbb);
			}
			catch (Exception ex) {
				log.error("Error encountered during Deserialization of data from Mongo", ex);
			}

			return readObject;
		}
	}

	/**
	 * Supplies a new callback per collection and carries the factory settings through to it.
	 */
	private static class IDCLazyWriteableDBDecoder extends LazyDBDecoder {

		private final SerializationHandler serializationHandler;

		private final Class objectClass;

		private final Class<? extends SerializationView> serializationViewClass;

		public IDCLazyWriteableDBDecoder(SerializationHandler serializationHandler, Class objectClass, Class<? extends SerializationView> viewClass) {
			this.serializationHandler = serializationHandler;
			this.objectClass = objectClass;
			this.serializationViewClass = viewClass;
		}

		@Override
		public DBCallback getDBCallback(DBCollection collection) {
			return new IDCLazyWriteableDBCallback(collection, serializationHandler, objectClass, serializationViewClass);
		}
	}
}
