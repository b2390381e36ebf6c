/*
 * Persists batches of space events into MongoDB collections and builds query builders over the
 * same databases. Inserts are written with a plain save, and updates with an optimistic update
 * keyed on ID, namespace and expected version; after each success the cache entry is evicted and a
 * notification may be pushed. DB handles are cached per thread in a ThreadLocal map keyed by the
 * derived database name. getDBName fills that map, optionally starting a request, before write and
 * update look the handle up, and requestDone ends those requests and empties the map. Failed
 * writes go to the event's exception callback, to the transaction log when one is set, and to the
 * parent event's future.
 */
package com.galtaren.spaces.spi.mongodb;

import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;
import com.galtaren.spaces.CacheManager;
import com.galtaren.spaces.MetaspaceException;
import com.galtaren.spaces.MetaspacePersistenceException;
import com.galtaren.spaces.QueryBuilder;
import com.galtaren.spaces.ReliabilityLevel;
import com.galtaren.spaces.SpaceEvent;
import com.galtaren.spaces.SpaceValueEvent;
import com.galtaren.spaces.aggregation.AggregatedQueryBuilder;
import com.galtaren.spaces.concurrent.DefaultSpaceFuture;
import com.galtaren.spaces.notification.Notification;
import com.galtaren.spaces.notification.NotificationConfiguration;
import com.galtaren.spaces.notification.NotificationException;
import com.galtaren.spaces.notification.NotificationManager;
import com.galtaren.spaces.serialize.BsonSerializationHandler;
import com.galtaren.spaces.serialize.ClassInfo;
import com.galtaren.spaces.serialize.ClassSerializer;
import com.galtaren.spaces.serialize.FieldInfo;
import com.galtaren.spaces.serialize.FieldSerializer;
import com.galtaren.spaces.serialize.ID;
import com.galtaren.spaces.serialize.JsonSerializationHandler;
import com.galtaren.spaces.serialize.LongSerializer;
import com.galtaren.spaces.serialize.SerializationHandler;
import com.galtaren.spaces.serialize.SerializationResult;
import com.galtaren.spaces.serialize.SerializationView;
import com.galtaren.spaces.serialize.SerializerUtil;
import com.galtaren.spaces.serialize.StringSerializer;
import com.galtaren.spaces.serialize.VersionID;
import com.galtaren.spaces.spi.CriteriaSet;
import com.galtaren.spaces.spi.MetaspaceHandle;
import com.galtaren.spaces.spi.NoIDFoundException;
import com.galtaren.spaces.spi.SpaceHandle;
import com.galtaren.spaces.spi.SpacesPersistenceException;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBEncoderFactory;
import com.mongodb.DBObject;
import com.mongodb.Mongo;
import com.mongodb.ReadPreference;
import com.mongodb.WriteConcern;
import com.mongodb.WriteResult;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bson.io.BSONByteBuffer;

/**
 * Besides persistence, it resolves ID, namespace and correlation values by reflection through
 * SerializerUtil class metadata.
 */
public class MongoDBMetaspaceHandle implements MetaspaceHandle {

	private static final Log logger = LogFactory
			.getLog(MongoDBMetaspaceHandle.class);

	/**
	 * Shared client from which a DB handle is fetched by name the first time each thread needs
	 * that database.
	 */
	private final Mongo mongoInstance;

	private final String metaspaceName;

	/**
	 * Used to serialize the version-checked ID query, to deserialize stored documents when an
	 * update misses, and as the handler given to query builders.
	 */
	private final SerializationHandler bsonSerializationHandler;

	/**
	 * Used only to write failed events to the transaction log.
	 */
	private final SerializationHandler jsonSerializationHandler;

	/**
	 * Installed on each collection just before a save or update.
	 */
	private DBEncoderFactory encoderFactory;

	/**
	 * Created on first demand by defaultCriteriaSet and then reused.
	 */
	private CriteriaSet criteriaSet;

	/**
	 * When true, the namespace becomes part of the database name and query builders no longer add
	 * an nssh filter.
	 */
	private boolean dbPerNamespace;

	/**
	 * Null means database names carry no prefix; setMetaspacePrefix ignores blank values, so this
	 * stays null until a non-blank prefix is set.
	 */
	private String metaspacePrefix;

	/**
	 * Nothing in this class changes this flag, so the four-argument getDBName always appends the
	 * space name here.
	 */
	private boolean dbPerCollectionStrategy = true;

	/**
	 * Gates every notification sent from this handle, on both the insert and the update paths.
	 */
	private boolean notificationEnabled;

	/**
	 * Applied to every query and aggregation builder this handle creates.
	 */
	private ReadPreference readPreference = ReadPreference.secondary();

	/**
	 * Starts as null on every thread, so requestDone can tell a thread that never used a database
	 * (no map) from one that did.
	 */
	private ThreadLocal<ConcurrentHashMap<String, DB>> dbMap = new ThreadLocal<ConcurrentHashMap<String, DB>>() {
		@Override
		protected ConcurrentHashMap<String, DB> initialValue() {
			return null;
		}
	};

	/**
	 * Serialization handlers and the encoder factory are created once per handle; DB handles are
	 * fetched lazily per thread.
	 */
	public MongoDBMetaspaceHandle(Mongo connection, String name) {
		mongoInstance = connection;
		metaspaceName = name;
		bsonSerializationHandler = new BsonSerializationHandler();
		jsonSerializationHandler = new JsonSerializationHandler();
		encoderFactory = new BinaryDBEncoderFactory();
	}

    /**
     * Marker view attached to the _id and nssh fields of MongoIDQuery.
     */
    public static class MongoQueryDebugView implements SerializationView {
    }

	/**
	 * ID query serialized with the same serializer as the stored data
	 */
	@ClassSerializer(name = "mongoIDQuery")
	public static class MongoIDQuery {

		/**
		 * Mapped to _id so the serialized query matches the stored document's key.
		 */
		@ID
		@FieldSerializer(shortName = "_id", 
						 serializeUsing = StringSerializer.class,
                         views = MongoQueryDebugView.class)
		private String _id;

		/**
		 * Namespace stored with every document; matching on it keeps documents with the same ID in
		 * different namespaces apart.
		 */
		@FieldSerializer(shortName = "nssh",
						 serializeUsing = StringSerializer.class,
                         views = MongoQueryDebugView.class)
		private String nssh;

		/**
		 * Holds the version the stored document is expected to have, not the new version.
		 */
		@VersionID
		@FieldSerializer(shortName = "vId", serializeUsing = LongSerializer.class)
		private long versionId;

		/**
		 * Only the ID is set here; updateDB fills in the namespace and expected version before
		 * serializing.
		 */
		public MongoIDQuery(String id) {
			_id = id;
		}

		public String get_id() {
			return _id;
		}

		public void set_id(String _id) {
			this._id = _id;
		}

		public String getNssh() {
			return nssh;
		}

		public void setNssh(String nssh) {
			this.nssh = nssh;
		}

		public long getVersionId() {
			return versionId;
		}

		public void setVersionId(long versionId) {
			this.versionId = versionId;
		}

		/**
		 * Printed when an update matches no document.
		 */
		@Override
		public String toString() {
			return "MongoIDQuery{" + "_id='" + _id + '\'' + ", nssh='" + nssh
					+ '\'' + ", versionId=" + versionId + '}';
		}
	}

	/**
	 * Affects both processNotifications and the upsert path in update.
	 */
	@Override
	public void enableNotifications(boolean value) {
		notificationEnabled = value;
	}

	@Override
	public SpaceHandle getSpace(String name) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	/**
	 * Handles the first getCount entries of the record list, not the whole array. Failures in
	 * inserts and updates are handled per event inside save and update. Only an UPDATE without an
	 * ID throws out of this loop; it skips the rest of the batch, the end time and the future.
	 */
	@Override
	public void save(SpaceValueEvent valueEvent)
			throws MetaspacePersistenceException {
		valueEvent.getSpaceEventTimes().setPersistenceStartTime(
				System.currentTimeMillis());
		for (int i = 0; i < valueEvent.getCount(); i++) {
			SpaceEvent current = valueEvent.getSpaceRecordList()[i];

			if (logger.isDebugEnabled()) {
				logger.debug("MongoDBMetaspaceHandle->save " + current);
			}

			switch (current.getOperation()) {
			case INSERT:
				save(current);
				break;
			case UPDATE:
				update(current);
				break;
			// A NONE operation is logged and skipped; any other operation is silently ignored.
			case NONE:
				logger.error("ERROR: Persistence operation requested without a operation! It will land on a dead Man's land");
				break;
			default:
				break;
			}

			// Reset after each event, whether its write succeeded or failed, because a failed
			// event has already been handed to the callback and the log.
			current.getSerializedData().clear();
			if (current.isUpsert()) {
				current.getSerializedUpsertData().clear();
			}
		}

		valueEvent.getSpaceEventTimes().setPersistenceEndTime(
				System.currentTimeMillis());

		// Completes the batch future only after every event has been tried. A per-event error is
		// recorded on the parent future, not here.
		if (valueEvent.getFuture() != null) {
			((DefaultSpaceFuture) valueEvent.getFuture()).setDone();
		}
	}

	/**
	 * The catch also covers cache eviction and notification, so an error there after a successful
	 * write is reported and transaction-logged like a failed insert.
	 */
	private void save(SpaceEvent spaceEvent) {

		BinaryDBObject binaryDBObject = new BinaryDBObject(
				spaceEvent.getSerializedData());
		try {
			write(spaceEvent, binaryDBObject);
			removeFromCache(spaceEvent);
			processNotifications(spaceEvent);
		} catch (Exception ex) {
			String message = "Error updating the Object, insert failed for SpaceEvent: ";
			spaceEvent.getExceptionCallBack().handleException(
					spaceEvent.getEntity(),
					new MetaspacePersistenceException(message + spaceEvent, ex));
			if (spaceEvent.getTransactionLog() != null) {
				logToFile(spaceEvent);
			} else {
				logger.info("Insert failed, txLogging disabled for SpaceEvent: "
						+ spaceEvent);
			}
			if (spaceEvent.getParentSpaceEvent() != null
					&& spaceEvent.getParentSpaceEvent().getFuture() != null) {
				spaceEvent
						.getParentSpaceEvent()
						.getFuture()
						.addException(spaceEvent.getId(),
								spaceEvent.getNamespace(), ex);
			}
		}
	}

	/**
	 * The four-argument getDBName with true registers the DB in this thread's map and starts its
	 * request on first use, so the map lookup that follows finds it.
	 */
	protected void write(SpaceEvent spaceEvent, DBObject dbObject)
			throws Exception {

		String dbName = getDBName(metaspaceName, spaceEvent.getNamespace(),
				spaceEvent.getSpaceName(), true);

		DB mongoDB = dbMap.get().get(dbName);

		DBCollection collection = mongoDB.getCollection(spaceEvent
				.getSpaceName());
		collection.setDBEncoderFactory(encoderFactory);

		WriteConcern wConcern = getWriteConcern(spaceEvent
				.getReliabilityLevel());

		WriteResult result = collection.save(dbObject, wConcern);
		if (logger.isDebugEnabled()) {
			logger.debug("Save result for _id" + spaceEvent.getId() + " is "
					+ result);
		}

		// Turns an unacknowledged or failed write into an exception, so save's catch runs the
		// failure handling.
		if (!result.getLastError().ok()) {
			throw new MetaspacePersistenceException("No Record inserted");
		}
	}

	/**
	 * Eviction is by the event's cache key, and happens only when the event carries a cache
	 * manager.
	 */
	private void removeFromCache(SpaceEvent spaceEvent) {
		if (spaceEvent.getCacheManager() != null) {
			spaceEvent.getCacheManager().remove(spaceEvent.getCacheKey());
		}
	}

	/**
	 * Unlike the other failures, the missing-ID check sits outside the try block, so it reaches
	 * the caller instead of the exception callback.
	 */
	private void update(SpaceEvent spaceEvent)
			throws MetaspacePersistenceException {
		if (spaceEvent.getId() == null) {
			throw new SpacesPersistenceException("No ID found for object to update");
		}

		String dbName = getDBName(metaspaceName, spaceEvent.getNamespace(),
				spaceEvent.getSpaceName(), true);
		DB mongoDB = dbMap.get().get(dbName);

		DBCollection collection = mongoDB.getCollection(spaceEvent
				.getSpaceName());
		collection.setDBEncoderFactory(encoderFactory);

		WriteConcern wConcern = getWriteConcern(spaceEvent
				.getReliabilityLevel());

		// This plain query is used to check for an existing document on upsert and to fetch the
		// document for diagnostics after a missed update.
		DBObject queryObject = new BasicDBObject();
		queryObject.put("_id", spaceEvent.getId());
		queryObject.put("nssh", spaceEvent.getNamespace());

		// The findOne-then-save sequence is not atomic, so two writers can both see no record and
		// both save the upsert data. A failure of either is handled like a failed update.
		try {
			// With upsert, a missing document is created from the upsert data instead of updated.
			// This branch returns without evicting the cache, and it checks the notification flags
			// itself because it calls the two-argument form directly.
			if (spaceEvent.isUpsert()) {
				DBObject returnObject = collection.findOne(queryObject);
				if (returnObject == null) {
					if (logger.isDebugEnabled()) {
						logger.debug("Writing upsertData for :" + spaceEvent);
					}
					BinaryDBObject persObject = new BinaryDBObject(
							spaceEvent.getSerializedUpsertData());
					collection.save(persObject, wConcern);
					if (notificationEnabled && spaceEvent.isSendNotification()) {
						processNotifications(spaceEvent, spaceEvent.isUpsert());
					}
					return;
				}
			}

			// Reached when upsert is off or the document already exists; the update itself carries
			// the version check.
			updateDB(spaceEvent, wConcern, queryObject, collection);
		} catch (Exception ex) {
			String message = "Error updating the Object for SpaceEvent : ";
			spaceEvent.getExceptionCallBack().handleException(
					spaceEvent.getEntity(),
					new MetaspacePersistenceException(message + spaceEvent, ex));
			if (spaceEvent.getTransactionLog() != null) {
				logToFile(spaceEvent);
			} else {
				logger.info("Update failed txLogging disabled for SpaceEvent: "
						+ spaceEvent);
			}
			if (spaceEvent.getParentSpaceEvent() != null
					&& spaceEvent.getParentSpaceEvent().getFuture() != null) {
				spaceEvent
						.getParentSpaceEvent()
						.getFuture()
						.addException(spaceEvent.getId(),
								spaceEvent.getNamespace(), ex);
			}
		}
	}

	protected void updateDB(SpaceEvent spaceEvent, WriteConcern wConcern,
			DBObject queryObject, DBCollection collection) throws Exception {

		// the order of properties inside the query must be the same
		// as when the object was serialized originally,
		// otherwise the serialized version will not match the stored object and
		// the update will fail

		BinaryDBObject updateObject = new BinaryDBObject(
				spaceEvent.getSerializedData());

		// Built as a serialized object rather than a BasicDBObject, so field order follows the
		// serializer, as the comment above requires.
		MongoIDQuery idQuery = new MongoIDQuery(spaceEvent.getId());
		idQuery.setNssh(spaceEvent.getNamespace());

		/**
		 * Optimistic concurrency: the stored version is expected to be one
		 * less than the local version
		 */
		idQuery.setVersionId(spaceEvent.getObjectVersion() - 1);

		// Fixed at 512 bytes, so the serialized ID, namespace and version must fit. Little-endian
		// because BSON encodes numbers that way.
		ByteBuffer byteBuffer = ByteBuffer.allocate(512);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		bsonSerializationHandler.serializeObject(idQuery,
				SerializationHandler.Operation.INSERT, byteBuffer);

		// Not upsert and not multi, so at most one document changes, and only one whose _id, nssh
		// and vId all match. Example: local version 5 sends vId 4; if the stored vId is already 5,
		// nothing matches and getN() is 0.
		WriteResult updateResult = collection.update(new BinaryDBObject(
				byteBuffer), updateObject, false, false, wConcern);

		// Everything in this branch only diagnoses the miss; it always ends in the exception
		// below.
		if (updateResult.getN() == 0) {
			logger.error("Update failed for query:-" + idQuery + " spaceEvent:"
					+ spaceEvent);

			// The lookup here has no version filter, so it finds the document even when its
			// version moved on.
			DBObject existingObject = collection.findOne(queryObject);
			if (existingObject != null
					&& existingObject.get(LazyDBReadObjectC.DATA_KEY) != null) {
				BSONByteBuffer dataBuffer = (BSONByteBuffer) existingObject
						.get(LazyDBReadObjectC.DATA_KEY);
				Object innerObject = bsonSerializationHandler
						.deserializeObject(spaceEvent.getObjectType(),
								new ByteArrayInputStream(dataBuffer.array()),
								spaceEvent.getSerializationView());
				long dbVersionId = getVersionId(innerObject);
				// A version of 0 means the class has no version field or it could not be read (see
				// getVersionId), so no comparison is made.
				if (dbVersionId == 0L) {
					logger.error("DB object version:" + dbVersionId
							+ " local version"
							+ spaceEvent.getObjectVersion());
				} else if (dbVersionId != spaceEvent.getObjectVersion()) {
					// The stored version is not the local one, even though the update expected
					// local minus one.
					logger.error("Object versions are different, db version:"
							+ dbVersionId + " local version"
							+ spaceEvent.getObjectVersion());
				} else {
					logger.info("Object versions are same,db version:"
							+ dbVersionId + " local version"
							+ spaceEvent.getObjectVersion());
				}
			} else {
				logger.warn("Couldnot find record matching criteria:-"
						+ queryObject);
			}
			// Always thrown so that update's catch runs the failure handling: callback,
			// transaction log and parent future.
			throw new MetaspacePersistenceException("No Records updated");
		}
		// Eviction and notification happen only after a matched update.
		removeFromCache(spaceEvent);
		processNotifications(spaceEvent);
	}

	/**
	 * Reads the value through the version field's read method. It returns 0 when the field is
	 * missing or the call fails; a null value fails on unboxing and also yields 0.
	 */
	private long getVersionId(Object innerObject) {
		ClassInfo classInfo = SerializerUtil.getClassInfo(innerObject
				.getClass());
		FieldInfo fieldInfo = classInfo.getVidInfo();
		if (fieldInfo == null) {
			logger.warn(" No versionId field found in class"
					+ classInfo.getName());
			return 0;
		}
		try {
			return (Long) classInfo.getVidInfo().getReadMethod()
					.invoke(innerObject);
		} catch (Exception ex) {
			logger.error(
					"Error occured while trying to retrieve versionId from object of class: "
							+ classInfo.getName(), ex);
			return 0;
		}
	}

	/**
	 * Errors while writing the log are only logged, never rethrown, so a failing log cannot hide
	 * the original write error already passed to the callback.
	 */
	private void logToFile(SpaceEvent spaceEvent) {

		try {

			if (logger.isDebugEnabled()) {
				logger.debug("Writing record to file: " + spaceEvent);
			}

			// Set before serializing so the logged record marks the event as not persisted.
			spaceEvent.setPersisted(false);
			// The JSON form of the event must fit in 8192 bytes.
			ByteBuffer serializedData = ByteBuffer.allocate(8192);
			SerializationResult result = jsonSerializationHandler
					.serializeObject(spaceEvent, serializedData);
			spaceEvent.getTransactionLog().writeTransaction(result);
		} catch (Exception ex) {
			logger.error(
					"ERROR WRITING TO TRANSACTION LOG FILE:"
							+ spaceEvent.toString(), ex);
		}
	}

	/**
	 * Both notificationEnabled and the event's own flag must be true.
	 */
	private void processNotifications(SpaceEvent spaceEvent) {
		if (notificationEnabled && spaceEvent.isSendNotification()) {
			processNotifications(spaceEvent, false);
		}
	}

	/**
	 * Only NotificationException is caught here; any other exception from notify propagates to the
	 * caller's catch and is reported as a failed write.
	 */
	private void processNotifications(SpaceEvent spaceEvent, boolean wasUpsert) {

		Notification<ByteBuffer> notification = new Notification<>();

		notification.setEvent(spaceEvent.getOperation().toString());
		notification.setMetaspace(metaspaceName);
		notification.setNamespace(spaceEvent.getNamespace());
		notification.setCorrelationId(spaceEvent.getCorrelationId());
		notification.setSpace(spaceEvent.getSpaceName());
		notification.setObjectId(spaceEvent.getId());
		notification.setDataObjectType(spaceEvent.getObjectType());
		notification.setVirtualServerName(NotificationConfiguration
				.getInstance().getVirtualServerName());
		notification.setObjectVersion(spaceEvent.getObjectVersion());
		notification.setAppEventCode(spaceEvent.getAppEventCode());
		notification.setSerializationView(spaceEvent.getSerializationView());

		try {
			logger.info("MongoDBMetaspaceHandle.processNotification() pushing notification for :"+
					notification.getObjectId()+" :"+
					notification.getMetaspace()+" :"+
					notification.getCorrelationId());
			NotificationManager.getInstance().notify(notification);
		} catch (NotificationException ne) {
			logger.error(
					"MongoDBMetaspaceHandle.processNotifications() unable handle notification: "
							+ notification, ne);
		}
	}

	/**
	 * Ends the request on every DB this thread registered, then empties the map, so the next
	 * getDBName fetches the handle again and restarts its request. It returns false when nothing
	 * was registered.
	 */
	@Override
	public boolean requestDone() throws MetaspaceException {
		if (dbMap.get() == null || dbMap.get().size() == 0) {
			logger.warn("Attempt made to close a request session which was never started. "
					+ "A possible reason can be no records were persisted for this metaspace");
			return false;
		}

		for (DB dbInstance : dbMap.get().values()) {
			dbInstance.requestDone();
		}

		dbMap.get().clear();

		return true;

	}

	/**
	 * Only creates this thread's empty map; DB requests start lazily in getDBName.
	 */
	@Override
	public void requestStart() throws MetaspaceException {
		try {
			if (dbMap.get() == null) {
				dbMap.set(new ConcurrentHashMap<String, DB>());
			}
		} catch (Exception ex) {
			throw new MetaspaceException("Error initializing threadlocal for: "
					+ getMetaspaceName(), ex);
		}
	}

	/**
	 * Any failure becomes NoIDFoundException: a class with no correlation field, a failed read, or
	 * a value that is not a String.
	 */
	@Override
	public String getCorrelationID(Object obj) throws NoIDFoundException {
		try {
			FieldInfo fieldInfo = SerializerUtil.getClassInfo(obj.getClass())
					.getCorrelationFieldInfo();
			return (String) fieldInfo.getReadMethod().invoke(obj);
		} catch (Exception ex) {
			if (logger.isDebugEnabled()) {
				logger.debug("No Correlation Id found for object:"
						+ obj.getClass());
			}
			throw new NoIDFoundException("No Correlation Id found", ex);
		}
	}

	@Override
	public SerializationHandler getSerializationHandler() {
		return bsonSerializationHandler;
	}

	/**
	 * WIRE maps to NORMAL and PRIMARY to SAFE. REPLICATED waits for the quorum count of servers
	 * with no timeout and no fsync. The two Majority levels differ only in the second constructor
	 * flag. A null level throws NullPointerException from the switch.
	 */
	private WriteConcern getWriteConcern(ReliabilityLevel reliabilityLevel) {

		switch (reliabilityLevel) {
		case WIRE_RELIABILITY:
			return WriteConcern.NORMAL;
		case PRIMARY_RELIABILITY:
			return WriteConcern.SAFE;
		case REPLICATED:
			return new WriteConcern(reliabilityLevel.getQuorum().getQuorum(),
					0, false);
		case MAJORITY_QUORUM:
			return new WriteConcern.Majority(reliabilityLevel.getQuorum().getQuorum(),
					false, false);
		case TIGHT_RELIABILITY:
			return new WriteConcern.Majority(reliabilityLevel.getQuorum().getQuorum(), true,
					false);
		default:
			return WriteConcern.NONE;
		}
	}

	@Override
	public String getMetaspaceName() {
		return metaspaceName;
	}

	/**
	 * Unlike getNamespace, a missing or unreadable ID is logged as an error and thrown.
	 */
	@Override
	public String getID(Object obj) throws NoIDFoundException {

		try {
			FieldInfo fieldInfo = SerializerUtil
					.getClassInfo(obj.getClass()).getIdInfo();
			return (String) fieldInfo.getReadMethod().invoke(obj);
		} catch (Exception ex) {
			logger.error(
					"ERROR attempting to persist an Object without an ID ", ex);
			throw new NoIDFoundException(
					"ERROR attempting to persist an Object without an ID ", ex);
		}
	}

	/**
	 * Falls back to "" instead of failing. With dbPerNamespace, metaspace "m" and space "s", that
	 * gives the database name "m__s".
	 */
	@Override
	public String getNamespace(Object obj) {
		try {
			FieldInfo fieldInfo = SerializerUtil.getClassInfo(obj.getClass())
					.getNsInfo();
			return (String) fieldInfo.getReadMethod().invoke(obj);
		} catch (Exception ex) {
			logger.debug("no namespace found for object with type: "
					+ obj.getClass());
			return "";
		}
	}

	/**
	 * Passing false registers the DB in this thread's map without starting a request.
	 */
	@Override
	public QueryBuilder createNewQueryBuilder(String namespace, String space,
			CacheManager cacheManager) {
		MongoQuery.MongoQueryBuilder qb = new MongoQuery.MongoQueryBuilder(mongoInstance,
				getSerializationHandler(), space, getDBName(metaspaceName,
						namespace, space, false), cacheManager);
		qb.setReadPreference(readPreference);
		// The nssh filter is needed only when several namespaces share one database.
		if (!dbPerNamespace) {
			qb.add(defaultCriteriaSet().is("nssh", namespace));
		}
		return qb;
	}

	@Override
	public AggregatedQueryBuilder createNewAggregatedQueryBuilder(
			String namespace, String space) {
		MongoAggregationQueryBuilder qb = new MongoAggregationQueryBuilder(
				mongoInstance, space, getDBName(metaspaceName, namespace, space,
						false));
		qb.setReadPreference(readPreference);
		if (!dbPerNamespace) {
			qb.add(defaultCriteriaSet().is("nssh", namespace));
		}
		return qb;
	}

	/**
	 * The lazy check runs again inside the lock, so concurrent first calls share one instance.
	 */
	@Override
	public CriteriaSet defaultCriteriaSet() {
		if (criteriaSet == null) {
			synchronized (this) {
				if (criteriaSet == null) {
					criteriaSet = new MongoCriteriaSet();
				}
			}
		}
		return criteriaSet;
	}

	@Override
	public void setDBPerNamespace(boolean value) {
		logger.info("setting MongoDBMetaspaceHandle.aggregateData to: " + value);
		dbPerNamespace = value;
	}

	/**
	 * A null or blank prefix leaves any earlier prefix unchanged.
	 */
	@Override
    public void setMetaspacePrefix(String prefix) {
		if (prefix != null && !prefix.trim().isEmpty()) {
			metaspacePrefix = prefix;
		}
	}

	/**
	 * returns the name of the db and registers the db in the map of the
	 * current thread if it is not there yet
	 */
	public String getDBName(String metaspaceName, String namespaceName,
			boolean ensurePersistentConnection) {

		// Example: prefix "p", metaspace "m", namespace "n" gives "p_m_n" with dbPerNamespace,
		// otherwise "p_m".
		String dbName = null;
		if (dbPerNamespace) {
			dbName = (metaspacePrefix == null ? "" : metaspacePrefix + "_")
					+ metaspaceName + "_" + namespaceName;
		} else {
			dbName = (metaspacePrefix == null ? "" : metaspacePrefix + "_")
					+ metaspaceName;
		}
		try {

			// Creates the map when requestStart was not called first on this thread.
			if (dbMap.get() == null) {
				dbMap.set(new ConcurrentHashMap<String, DB>());
			}

			DB dbInstance = dbMap.get().get(dbName);
			// The request is started only when the entry is first added. A DB first registered
			// with false, as query builders do, is not started later by a write passing true.
			if (dbInstance == null) {
				dbInstance = mongoInstance.getDB(dbName);
				dbMap.get().put(dbName, dbInstance);
				if (ensurePersistentConnection) {
					dbInstance.requestStart();
				}
			}
			return dbName;
		} catch (Exception ex) {
			throw new MetaspaceException("Error starting a session for: "
					+ dbName, ex);
		}
	}

	/**
	 * Example with no prefix: metaspace "orders", namespace "eu", space "items" gives
	 * "orders_eu_items" with dbPerNamespace, otherwise "orders_items".
	 */
	public String getDBName(String metaspaceName, String namespaceName,
			String space, boolean ensurePersistentConnection) {
		if (!dbPerCollectionStrategy) {
			return getDBName(metaspaceName, namespaceName,
					ensurePersistentConnection);
		}

		String dbName = null;
		if (dbPerNamespace) {
			dbName = (metaspacePrefix == null ? "" : metaspacePrefix + "_")
					+ metaspaceName + "_" + namespaceName + "_" + space;
		} else {
			dbName = (metaspacePrefix == null ? "" : metaspacePrefix + "_")
					+ metaspaceName + "_" + space;
		}
		try {
			if (dbMap.get() == null) {
				dbMap.set(new ConcurrentHashMap<String, DB>());
			}

			DB dbInstance = dbMap.get().get(dbName);
			if (dbInstance == null) {
				dbInstance = mongoInstance.getDB(dbName);
				dbMap.get().put(dbName, dbInstance);
				if (ensurePersistentConnection) {
					dbInstance.requestStart();
				}
			}
			return dbName;
		} catch (Exception ex) {
			throw new MetaspaceException("Error starting a session for: "
					+ dbName, ex);
		}
	}

	/**
	 * When a map exists, requestDone runs whatever the probes show. An empty map makes it log a
	 * warning and return false.
	 */
	@Override
	public void reInitializeConnectionsforMyThread() {
		if (dbMap.get() == null) {
			//nothing to refresh
			return;
		} else {
			logger.info("Number of records in dbmap: " + dbMap.get().size());
			// The loop only probes until the first failing DB; the old requests are ended and the
			// map is cleared in every case, so the next use on this thread fetches fresh DB handles.
			for (Map.Entry<String, DB> currentEntry : dbMap.get().entrySet()) {
				try {
                    // probes the connection
					currentEntry.getValue().getStats();
					continue;
				} catch (Exception ex) {
					logger.error("Exception caught during connection reinitialization, this was expected");
				}
				//found a broken connection, refresh all
				break;
			}
			requestDone();
		}
	}
}
