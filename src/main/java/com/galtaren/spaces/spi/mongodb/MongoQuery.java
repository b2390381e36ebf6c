/*
 * Builds MongoDB query documents from a list of criteria, positional parameters and sort keys,
 * runs them against the collection named by the space inside the database named by the metaspace,
 * and turns the raw BSON bytes of each match into objects through the serialization handler.
 * MongoQueryBuilder gathers criteria and sort tuples, and build() creates the query and copies the
 * builder's read preference onto it. Parameters set with setParameter or setParameters are read
 * each time a query document is built, and "?" placeholders take them in criteria order.
 * getSingleResult can answer from the cache manager under the cache key before it touches the
 * database. Every instance shares one static metrics object, which counts queries and is
 * registered with the metrics manager once.
 */
package com.galtaren.spaces.spi.mongodb;

import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;
import com.galtaren.pipeline.metrics.Metrics;
import com.galtaren.pipeline.metrics.MetricsManager;
import com.galtaren.spaces.CacheManager;
import com.galtaren.spaces.Criteria;
import com.galtaren.spaces.MetaspaceException;
import com.galtaren.spaces.Query;
import com.galtaren.spaces.QueryBuilder;
import com.galtaren.spaces.SpaceIterator;
import com.galtaren.spaces.serialize.AllViews;
import com.galtaren.spaces.serialize.ClassInfo;
import com.galtaren.spaces.serialize.DefaultSerializationView;
import com.galtaren.spaces.serialize.FieldInfo;
import com.galtaren.spaces.serialize.SerializationHandler;
import com.galtaren.spaces.serialize.SerializationView;
import com.galtaren.spaces.serialize.SerializerUtil;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.DefaultDBEncoder;
import com.mongodb.Mongo;
import com.mongodb.MongoException;
import com.mongodb.ReadPreference;
import com.mongodb.WriteConcern;
import com.mongodb.WriteResult;
import com.mongodb.util.JSON;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.bson.io.BSONByteBuffer;

/**
 * This class encapsulates the Mongo Query 
 *
 */

public class MongoQuery implements Query<Object> {

    private static Log log = LogFactory.getLog(MongoQuery.class);
    private final List<Criteria> allCriterias;
    private final List<MongoQueryBuilder.SortTuple> allSortCriterias;
    /**
     * Applied through limit() only in the non-distinct result-list path; the iterators take their
     * own skip and limit arguments.
     */
    private int maxResults = Integer.MAX_VALUE;
    private int numToSkip = 0;
    private final Mongo mongo;
    private final String spaceName;
    private final String metaspace;
    /**
     * The initial value is secondary, but build() always overwrites it with the builder's value.
     * The list and iterator paths apply it to the collection, while getSingleResult picks its read
     * preference from its QueryPreference argument instead.
     */
    private ReadPreference readPreference = ReadPreference.secondary();
    /**
     * Static and shared by all instances, so the counters add up queries from every MongoQuery in
     * the process.
     */
    private static MongoQueryMetrics metrics = new MongoQueryMetrics();
    private static AtomicBoolean isFirst = new AtomicBoolean(true);

    /**
     * Positional parameter slots, 1-based from the caller's side (index 1 is stored in slot 0).
     * Placeholders consume them in order each time the query document is rebuilt.
     */
    private Object[] values;
    private final int INCREMENT_FACTOR = 5;
    private final int DEFAULT_SIZE = 5;
    private final SerializationHandler serializationHandler;
    /**
     * Read only by the three-argument getSingleResult, and only when a cache manager is present.
     */
    private String cacheKey;
    private final CacheManager cacheManager;

    /**
     * Per-instance cache of projection documents, keyed by the class name joined directly to the
     * view class name.
     */
    private ConcurrentHashMap<String, DBObject> allObjectViewCache = new ConcurrentHashMap<String, DBObject>();

    /**
     * Instantiates a new mongo query.
     *
     * @param mongoInstance the mongo instance
     * @param serializationHandler the serialization handler
     * @param space the space
     * @param metaspace the metaspace
     * @param allCriterias the all criterias
     * @param allSortCriterias the all sort criterias
     * @param cacheManager the cache manager
     */
    public MongoQuery(Mongo mongoInstance, SerializationHandler serializationHandler, String space, String metaspace, List<Criteria> allCriterias, List<MongoQueryBuilder.SortTuple> allSortCriterias, CacheManager cacheManager) {
        // Only the first instance ever constructed wins the compare-and-set, so the shared metrics
        // object is registered exactly once even when several threads construct queries at the
        // same time.
        if (isFirst.compareAndSet(true, false)) {
            MetricsManager.instance().register(metrics);
        }
        mongo = mongoInstance;
        this.spaceName = space;
        this.metaspace = metaspace;
        this.allCriterias = allCriterias;
        this.allSortCriterias = allSortCriterias;
        // Starts with five slots; setParameter and setParameters grow it by five at a time as
        // needed.
        values = new Object[DEFAULT_SIZE];
        this.serializationHandler = serializationHandler;
        this.cacheManager = cacheManager;
    }

    /**
     * Instantiates a new mongo query.
     *
     * @param mongoInstance the mongo instance
     * @param serializationHandler the serialization handler
     * @param space the space
     * @param metaspace the metaspace
     * @param allCriterias the all criterias
     * @param allSortCriterias the all sort criterias
     */
    public MongoQuery(Mongo mongoInstance, SerializationHandler serializationHandler, String space, String metaspace, List<Criteria> allCriterias, List<MongoQueryBuilder.SortTuple> allSortCriterias) {
        // A null cache manager turns off the cache lookup in getSingleResult.
        this(mongoInstance, serializationHandler, space, metaspace, allCriterias, allSortCriterias, null);
    }

    /**
     * Gets the mongo.
     *
     * @return the mongo
     */
    protected Mongo getMongo() {
        return mongo;
    }

    /**
     * Gets the space name.
     *
     * @return the space name
     */
    protected String getSpaceName() {
        return spaceName;
    }

    /**
     * Gets the metaspace.
     *
     * @return the metaspace
     */
    protected String getMetaspace() {
        return metaspace;
    }

    /**
     * Gets the all criterias.
     *
     * @return the all criterias
     */
    protected List<Criteria> getAllCriterias() {
        return allCriterias;
    }

    /**
     * Gets the all sort criterias.
     *
     * @return the all sort criterias
     */
    protected List<MongoQueryBuilder.SortTuple> getAllSortCriterias() {
        return allSortCriterias;
    }

    /**
     * Gets the serialization handler.
     *
     * @return the serialization handler
     */
    protected SerializationHandler getSerializationHandler() {
        return serializationHandler;
    }

    /**
     * Sets the read preference.
     *
     * @param rp the new read preference
     */
    public void setReadPreference(ReadPreference rp) {
        this.readPreference = rp;
    }

    /* (non-Javadoc)
     * @see com.galtaren.spaces.Query#getSingleResult(java.lang.Class)
     */
    @Override
    public Object getSingleResult(Class objectClass) {
        return getSingleResult(objectClass, DefaultSerializationView.class, QueryPreference.DEFAULT);
    }

    /**
     * Gets the single result.
     *
     * @return the single result
     */
    Object getSingleResult() {
        // Uses no projection, no explicit read preference and no deserialization, and returns the
        // document exactly as findOne yields it.
        log.info("To be used for unitTest, log a bug if seen in production");
        DBCollection dbCollection = mongo.getDB(metaspace).getCollection(spaceName);
        if (log.isDebugEnabled()) {
            log.debug(" MongoQuery: " + JSON.serialize(getQueryDBObject()));
        }
        return dbCollection.findOne(getQueryDBObject());
    }

    /* (non-Javadoc)
     * @see com.galtaren.spaces.Query#getSingleResult(java.lang.Class, java.lang.Class)
     */
    @Override
    public Object getSingleResult(Class objectClass, Class<? extends SerializationView> sView) {
        return getSingleResult(objectClass, sView, QueryPreference.DEFAULT);
    }

    /* (non-Javadoc)
     * @see com.galtaren.spaces.Query#getSingleResult(java.lang.Class, java.lang.Class, com.galtaren.spaces.Query.QueryPreference)
     */
    @Override
    public Object getSingleResult(Class objectClass, Class<? extends SerializationView> sView, QueryPreference readPreference) {
        // A cache hit returns at once, so no database call is made and no query is counted.
        if (cacheManager != null) {
            Object object = cacheManager.get(cacheKey);
            if (object != null) return object;
        }

        DBCollection dbCollection = mongo.getDB(metaspace).getCollection(spaceName);

        if (log.isDebugEnabled()) {
            log.debug(" MongoQuery: " + JSON.serialize(getQueryDBObject()));
        }
        // Counted once per call, even when DEFAULT later falls back to primary; the primary
        // counter is incremented separately.
        metrics.incrementQueryCounter();

        Object returnValue;


        // This parameter hides the readPreference field, so the field set by the builder plays no
        // part in single-result reads.
        switch (readPreference) {
            case SECONDARY:

                return getObject(dbCollection, objectClass, sView, ReadPreference.secondary());

            case PRIMARY:
                metrics.incrementPrimartQueryCounter();
                return getObject(dbCollection, objectClass, sView, ReadPreference.primary());

            // getObject returns null both when nothing matches and when the match fails the id
            // check. In either case a second query goes to primary, so an invalid record costs two
            // queries and logs two warnings.
            case DEFAULT:
                // first attempt on secondary if fail attempt on primary
                returnValue = getObject(dbCollection, objectClass, sView, ReadPreference.secondary());
                if (returnValue == null) {
                    log.info("Secondary query failed, attempting on Primary");
                    metrics.incrementPrimartQueryCounter();
                    returnValue = getObject(dbCollection, objectClass, sView, ReadPreference.primary());
                }
                return returnValue;

            default:
                return null;
        }
    }

    /**
     * Installs a decoder factory for this class and view on the collection before findOne. The
     * returned document then carries the record's raw bytes under DATA_KEY, and these are
     * deserialized here rather than by the driver.
     */
    private Object getObject(DBCollection dbCollection, Class objectClass, Class<? extends SerializationView> sView, ReadPreference readPreference) {
        dbCollection.setDBDecoderFactory(new DecoderFactory(serializationHandler, objectClass, sView));

        try {
            // The projection from getFieldDBObject limits the server reply to the fields the view
            // and AllViews need.
            DBObject returnObject = dbCollection.findOne(getQueryDBObject(), getFieldDBObject(objectClass, sView), readPreference);
            // A document without raw bytes under DATA_KEY is treated the same as no match.
            if (returnObject == null || returnObject.get(LazyDBReadObjectC.DATA_KEY) == null) {
                if (log.isDebugEnabled()) {
                    log.debug("No records found with criteria, returning null");
                }
                return null;
            } else {
                BSONByteBuffer bbb = (BSONByteBuffer) returnObject.get(LazyDBReadObjectC.DATA_KEY);
                Object innerObject = serializationHandler.deserializeObject(objectClass, new ByteArrayInputStream(bbb.array()), sView);
                // Records whose id is missing or blank are dropped, so the caller gets null
                // instead of a half-formed object.
                if (validId(innerObject)) {
                    return innerObject;
                } else {
                    log.warn("id Validation failed for the record, returning null");
                    return null;
                }
            }
        } catch (MongoException mex) {
            // Driver and deserialization failures are both rethrown as MetaspaceException with the
            // same message, keeping the cause.
            throw new MetaspaceException("Unable to retrieve Object with specified criteria", mex);
        } catch (Exception ex) {
            throw new MetaspaceException("Unable to retrieve Object with specified criteria", ex);
        }
    }

    /**
     * Returns true only when the class has an id field and reading it yields a non-blank String.
     * For example, an id of "  " gives false. A non-String id fails the cast inside the try, is
     * logged, and also gives false.
     */
    private boolean validId(Object innerObject) {
        boolean valid = false;
        ClassInfo ci = SerializerUtil.getClassInfo(innerObject.getClass());
        FieldInfo fi = ci.getIdInfo();
        if (fi == null) {
            log.warn(" No ID field found in class" + ci.getName());
        } else {
            try {
                String id = (String) ci.getIdInfo().getReadMethod().invoke(innerObject);
                if (id != null && !id.trim().isEmpty()) {
                    valid = true;
                } else {
                    log.warn("Query dropping record as id field's value is: " + id);
                }
            } catch (Exception ex) {
                log.error("Error occured while trying to retrieve id from object of class: " + ci.getName(), ex);
            }
        }
        return valid;
    }


    /* (non-Javadoc)
     * @see com.galtaren.spaces.Query#remove()
     */
    @Override
    public int remove() {

        // With no criteria the query document is {}, which matches every document, so this call
        // removes the whole collection.
        DBCollection dbCollection = mongo.getDB(metaspace).getCollection(spaceName);

        if (log.isDebugEnabled()) {
            log.debug(" MongoQuery: " + JSON.serialize(getQueryDBObject()));
        }

        // Waits for the server to acknowledge the removal and returns the number of documents
        // removed. The query is a plain document, so it is encoded with the default encoder, not
        // with the binary one the save path sets on the shared collection.
        WriteResult res = dbCollection.remove(getQueryDBObject(), WriteConcern.SAFE, DefaultDBEncoder.FACTORY.create());
        return res.getN();
    }

    /* (non-Javadoc)
     * @see com.galtaren.spaces.Query#getCount()
     */
    @Override
    public long getCount() {
        DBCollection dbCollection = mongo.getDB(metaspace).getCollection(spaceName);

        if (log.isDebugEnabled()) {
            log.debug(" MongoQuery: " + JSON.serialize(getQueryDBObject()));
        }

        // Counts every match of the criteria only; sort, skip and maxResults do not affect the
        // count.
        return dbCollection.count(getQueryDBObject());
    }

    /* (non-Javadoc)
     * @see com.galtaren.spaces.Query#setCacheKey(java.lang.String)
     */
    @Override
    public void setCacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
    }

    @Override
    public String toString() {
        // Building the query here consumes the parameters, so toString throws the same
        // NullPointerException as execution when a "?" placeholder has no value set.
        return "MongoQuery{" +
                "metaspace='" + metaspace + '\'' +
                ", sn='" + spaceName + '\'' +
                ", ck='" + cacheKey + '\'' +
                ", query=" + JSON.serialize(getQueryDBObject()) +
                '}';
    }

    /**
     * Returns a projection of the form {field: 1, ...}. It is the union of the fields in the
     * requested view and in AllViews, leaving out fields marked for update. When two threads miss
     * at once, both build the projection, the first putIfAbsent wins, and both return the stored
     * one.
     */
    private DBObject getFieldDBObject(Class objectClass, Class<? extends SerializationView> sView) {
        String key = objectClass.getName().concat(sView.getName());
        if (allObjectViewCache.get(key) == null) {
            if (log.isDebugEnabled()) {
                log.debug("adding a combination :" + key + " to allObjectViewCache");
            }
            Map<String, Integer> selectionMap = new HashMap<String, Integer>();


            getFieldMap(objectClass, sView, selectionMap);

            // AllViews fields are always merged in, whatever view was requested.
            getFieldMap(objectClass, AllViews.class, selectionMap);

            BasicDBObject selection = new BasicDBObject(selectionMap);
            allObjectViewCache.putIfAbsent(key, selection);
        }

        return allObjectViewCache.get(key);
    }

    private void getFieldMap(Class objectClass, Class<? extends SerializationView> sView, Map<String, Integer> selectionMap) {
        List<FieldInfo> allFields = SerializerUtil.getClassInfo(objectClass).getFields(sView);
        if (allFields != null) {
            for (FieldInfo fi : allFields) {
                // Fields flagged for update are never included in the projection.
                if (!fi.isForUpdate())
                    selectionMap.put(fi.getName(), 1);
            }
        }
    }

    /**
     * Gets the query db object.
     *
     * @return the query db object
     */
    protected DBObject getQueryDBObject() {
        // Rebuilt on every call from the current parameter values, so changing a parameter between
        // executions changes the next query. Most operations call this more than once (debug log
        // and execution), building it again each time.
        DBObject dbObject = new BasicDBObject(getQueryMap());
        if (log.isDebugEnabled()) {
            log.debug("MongoQuery.getQueryObject():" + JSON.serialize(dbObject));
        }
        return dbObject;
    }

    /**
     * Returns null when orderBy was never called. Otherwise keys keep the order of the orderBy
     * calls, because BasicDBObject keeps insertion order, and that order sets sort precedence.
     */
    private DBObject getSortByDBObject() {

        DBObject dbObject = null;
        if (allSortCriterias != null) {
            dbObject = new BasicDBObject();
            for (MongoQueryBuilder.SortTuple current : allSortCriterias) {
                dbObject.put(current.getColName(), current.getSortBy());
            }
            if (log.isDebugEnabled()) {
                log.debug("MongoQuery.getSortObject():" + JSON.serialize(dbObject));
            }
        }

        return dbObject;
    }

    /**
     * Gets the result list.
     *
     * @return the result list
     */
    List getResultList() {
        // Returns raw documents with no projection, skip, limit or deserialization.
        log.info("To be used for unitTest, log a bug if seen in production");

        DBCollection dbCollection = mongo.getDB(metaspace).getCollection(spaceName);

        if (log.isDebugEnabled()) {
            log.debug(" MongoQuery: " + JSON.serialize(getQueryDBObject()));
        }

        metrics.incrementQueryCounter();

        DBCursor cursor = dbCollection.find(getQueryDBObject()).sort(getSortByDBObject());
        List returnList = new ArrayList<DBObject>();

        while (cursor.hasNext()) {
            returnList.add(cursor.next());
        }

        return returnList;
    }

    /* (non-Javadoc)
     * @see com.galtaren.spaces.Query#getResultList(java.lang.Class)
     */
    @Override
    public List getResultList(Class objectClass) {
        return getResultList(objectClass, DefaultSerializationView.class);
    }

    /* (non-Javadoc)
     * @see com.galtaren.spaces.Query#getResultList(java.lang.Class, java.lang.Class)
     */
    @Override
    public List getResultList(Class objectClass, Class<? extends SerializationView> sView) {
        // A null distinct key selects the find path in the private overload.
        return getResultList(objectClass, sView, null);
    }

    /* (non-Javadoc)
     * @see com.galtaren.spaces.Query#getDistinctResultList(java.lang.String, java.lang.Class)
     */
    @Override
    public List getDistinctResultList(String distinctKey, Class objectClass) {
        // Returns the distinct values of the key among matching documents; sort, projection, skip
        // and maxResults are not applied on this path.
        return getResultList(objectClass, DefaultSerializationView.class, distinctKey);
    }

    private List getResultList(Class objectClass, Class<? extends SerializationView> sView, String distinctKey) {
        DBCollection dbCollection = mongo.getDB(metaspace).getCollection(spaceName);
        dbCollection.setReadPreference(readPreference);

        metrics.incrementQueryCounter();
        if (log.isDebugEnabled()) {
            log.debug(" MongoQuery: " + JSON.serialize(getQueryDBObject()));
        }

        // The decoder factory must be in place before the cursor reads, so that each document
        // arrives with its raw bytes under DATA_KEY.
        dbCollection.setDBDecoderFactory(new DecoderFactory(serializationHandler, objectClass, sView));

        if (distinctKey != null) {
            return dbCollection.distinct(distinctKey, getQueryDBObject());
        } else {

            // Skip and limit come from setNumToSkip and setMaxResults, which default to 0 and
            // Integer.MAX_VALUE, i.e. no paging.
            DBCursor cursor = dbCollection.find(getQueryDBObject(), getFieldDBObject(objectClass, sView)).sort(getSortByDBObject())
                    .skip(numToSkip).limit(maxResults);

            List returnList = new ArrayList<DBObject>();

            try {
                while (cursor.hasNext()) {
                    // Unlike getObject, there is no null check on the bytes and no id validation
                    // here. A document without DATA_KEY causes a NullPointerException, which the
                    // catch below wraps in MetaspaceException.
                    BSONByteBuffer bbb = (BSONByteBuffer) cursor.next().get(LazyDBReadObjectC.DATA_KEY);
                    Object innerObject = serializationHandler.deserializeObject(objectClass, new ByteArrayInputStream(bbb.array()), sView);
                    returnList.add(innerObject);
                }
            } catch (MongoException mex) {
                throw new MetaspaceException("Unable to retrieve Object with specified criteria", mex);
            } catch (Exception ex) {
                throw new MetaspaceException("Unable to retrieve Object with specified criteria", ex);
            } finally {
                // The cursor is closed whether the loop finishes or throws.
                cursor.close();
            }

            if (log.isDebugEnabled()) {
                log.debug("No records found with specified criteria");
            }

            return returnList;
        }

    }

    /* (non-Javadoc)
     * @see com.galtaren.spaces.Query#getIterator(java.lang.Class)
     */
    @Override
    public SpaceIterator getIterator(Class objectClass) {
        // -1 is the sentinel meaning no batch size is set on the cursor.
        return getIterator(objectClass, DefaultSerializationView.class, -1);
    }

    /* (non-Javadoc)
     * @see com.galtaren.spaces.Query#getIterator(java.lang.Class, int)
     */
    @Override
    public SpaceIterator getIterator(Class objectClass, int batchSize) {
        return getIterator(objectClass, DefaultSerializationView.class, batchSize);
    }

    /* (non-Javadoc)
     * @see com.galtaren.spaces.Query#getIterator(java.lang.Class, java.lang.Class)
     */
    @Override
    public SpaceIterator getIterator(Class objectClass, Class<? extends SerializationView> sView) {
        return getIterator(objectClass, sView, -1);
    }

    /* (non-Javadoc)
     * @see com.galtaren.spaces.Query#getIterator(java.lang.Class, java.lang.Class, int)
     */
    @Override
    public SpaceIterator getIterator(Class objectClass, Class<? extends SerializationView> sView, int batchSize) {
        DBCollection dbCollection = mongo.getDB(metaspace).getCollection(spaceName);
        dbCollection.setReadPreference(readPreference);

        metrics.incrementQueryCounter();
        if (log.isDebugEnabled()) {
            log.debug(" MongoQuery: " + JSON.serialize(getQueryDBObject()));
        }

        dbCollection.setDBDecoderFactory(new DecoderFactory(serializationHandler, objectClass, sView));

        SpaceIterator spaceIterator = null;

        if (batchSize == -1) {
            DBCursor cursor = dbCollection.find(getQueryDBObject(), getFieldDBObject(objectClass, sView)).sort(getSortByDBObject());
            // The open cursor is handed to the iterator and is not closed here; its lifetime
            // belongs to MongoSpaceIterator.
            spaceIterator = new MongoSpaceIterator(objectClass, sView, cursor);
        } else {
            DBCursor cursor = dbCollection.find(getQueryDBObject(), getFieldDBObject(objectClass, sView)).sort(getSortByDBObject()).batchSize(batchSize);
            spaceIterator = new MongoSpaceIterator(objectClass, sView, cursor, batchSize);
        }
        return spaceIterator;
    }

    /* (non-Javadoc)
     * @see com.galtaren.spaces.Query#getIterator(java.lang.Class, int, int)
     */
    @Override
    public SpaceIterator getIterator(Class objectClass, final int skip, final int limit) {
        return getIterator(objectClass, DefaultSerializationView.class, skip, limit);
    }

    /* (non-Javadoc)
     * @see com.galtaren.spaces.Query#getIterator(java.lang.Class, java.lang.Class, int, int)
     */
    @Override
    public SpaceIterator getIterator(Class objectClass, final Class<? extends SerializationView> sView, final int skip, final int limit) {
        DBCollection dbCollection = mongo.getDB(metaspace).getCollection(spaceName);
        dbCollection.setReadPreference(readPreference);

        metrics.incrementQueryCounter();
        if (log.isDebugEnabled()) {
            log.debug(" MongoQuery: " + JSON.serialize(getQueryDBObject()));
        }

        dbCollection.setDBDecoderFactory(new DecoderFactory(serializationHandler, objectClass, sView));

        // The skip and limit arguments are used here; the numToSkip and maxResults fields have no
        // effect on this iterator.
        DBCursor cursor = dbCollection.find(getQueryDBObject(), getFieldDBObject(objectClass, sView)).sort(getSortByDBObject()).skip(skip).limit(limit);
        // The limit fills the same constructor slot that the batch-size overload fills with
        // batchSize.
        return new MongoSpaceIterator(objectClass, sView, cursor, limit);
    }


    /* (non-Javadoc)
     * @see com.galtaren.spaces.Query#setParameter(int, java.lang.Object)
     */
    @Override
    public Query setParameter(int index, Object value) {
        while (index > values.length) resizeValuesArray();
        // The loop grows the array until the 1-based index fits, e.g. index 12 with length 5 grows
        // to 10, then 15, and stores in slot 11. An index of 0 or below has no valid slot.
        values[index - 1] = value;
        return this;
    }


    private void resizeValuesArray() {
        if (log.isDebugEnabled()) {
            log.debug("Resizing parameter array");
        }
        // Grows by INCREMENT_FACTOR (5) slots and copies the existing values, so earlier
        // parameters survive.
        Object[] newArray = new Object[values.length + INCREMENT_FACTOR];
        System.arraycopy(values, 0, newArray, 0, values.length);
        values = newArray;
    }

    /* (non-Javadoc)
     * @see com.galtaren.spaces.Query#setParameters(java.util.List)
     */
    @Override
    public Query setParameters(List parameters) {
        while (parameters.size() > values.length) resizeValuesArray();
        // Fills from slot 0 and overwrites only the first size() slots; slots beyond the list keep
        // any values set earlier.
        for (int i = 0; i < parameters.size(); i++) {
            values[i] = parameters.get(i);
        }
        return this;
    }

    /* (non-Javadoc)
     * @see com.galtaren.spaces.Query#setMaxResults(int)
     */
    @Override
    public void setMaxResults(int size) {
        // Takes effect only through getResultList without a distinct key.
        this.maxResults = size;
    }

    /* (non-Javadoc)
     * @see com.galtaren.spaces.Query#setNumToSkip(int)
     */
    @Override
    public void setNumToSkip(int numToSkip) {
        this.numToSkip = numToSkip;
    }

    private Map getQueryMap() {
        // Builds {"$and": [c1, c2, ...]} with one entry per criteria, in list order. The outer map
        // cannot be changed, but the list inside it can, which is how the entries get appended.
        // With no criteria the result is {}, which matches every document.
        if (allCriterias.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<String, ? extends List<Object>> queryMap = Collections.singletonMap("$and", new LinkedList<Object>());
        // One counter is shared across all criteria, including nested ones, so placeholders take
        // parameters in depth-first order. For example, a = ? followed by a pair (b = ?, c = ?)
        // reads values[0], values[1], values[2].
        AtomicInteger j = new AtomicInteger(0);
        for (Criteria currentCriteria : allCriterias) {
            queryMap.get("$and").add(getQueryMap(j, currentCriteria));
        }

        return queryMap;
    }

    /**
     * Handles two criteria shapes: a MongoQueryObject leaf, and a three-element array of an
     * operator key plus two criteria that becomes {key: [left, right]}. Any other shape gives
     * null, which is then added to the enclosing list as a null entry.
     */
    private Map getQueryMap(AtomicInteger j, Criteria criteriaObject) {

        if (criteriaObject.getQueryObject() instanceof MongoCriteriaSet.MongoQueryObject) {

            MongoCriteriaSet.MongoQueryObject mqo = (MongoCriteriaSet.MongoQueryObject) criteriaObject.getQueryObject();
            Object value;
            // A placeholder is exactly one value equal to "?"; the next parameter replaces it.
            if (mqo.getValues().length == 1 && "?".equals(mqo.getValues()[0])) {
                value = values[j.getAndIncrement()];
            } else {
                // A single literal is unwrapped to a scalar, except for "$in", "$nin" and "$all",
                // which need an array even with one element. Multiple values are always passed as
                // the array.
                if (mqo.getValues().length == 1 && !("$in".equals(mqo.getQueryCondition())
                        || "$nin".equals(mqo.getQueryCondition()) || "$all".equals(mqo.getQueryCondition()))) {
                    value = mqo.getValues()[0];
                } else {

                    value = mqo.getValues();
                }

            }
            // Throws whether the null came from an unset parameter or from a literal null value.
            if (value == null) {
                log.error("Insufficient parameters for Mongo Query, Value is null for: " + mqo.getKey());
                throw new NullPointerException("Insufficient Parameters");
            }
            // With a condition the result is {key: {condition: value}}, e.g. key "age", condition
            // "$gt", value 30 gives {"age": {"$gt": 30}}. Without a condition it is {key: value},
            // a plain equality match.
            return Collections.singletonMap(mqo.getKey(), (mqo.getQueryCondition() == null ? value : Collections.singletonMap(mqo.getQueryCondition(), value)));

        } else if (criteriaObject.getQueryObject().getClass().isArray()) {
            Object[] objArray = (Object[]) criteriaObject.getQueryObject();
            String key = (String) objArray[0];
            Map<String, ? extends List<Object>> map = Collections.singletonMap(key, new LinkedList<Object>());
            // The left criteria is built before the right, which fixes which parameters each one
            // consumes.
            map.get(key).add(getQueryMap(j, (Criteria) objArray[1]));
            map.get(key).add(getQueryMap(j, (Criteria) objArray[2]));
            return map;
        }
        return null;
    }

    /**
     * The Class MongoQueryBuilder.
     */
    public static class MongoQueryBuilder implements QueryBuilder {
        /**
         * build() passes this list to the query by reference, so criteria added after build() also
         * appear in queries already built.
         */
        private final List<Criteria> allCriterias;
        /**
         * Stays null until the first orderBy call. A list created by an orderBy after build() is
         * not seen by queries built earlier, but additions to an existing list are.
         */
        private List<SortTuple> allSortCriterias;
        private final Mongo mongoInstance;
        private final String space;
        private final String metaspace;
        private final SerializationHandler serializationHandler;
        /**
         * Stays null unless set, and build() copies it to the query either way.
         */
        private ReadPreference readPreference;
        private final CacheManager cacheManager;

        /**
         * Instantiates a new mongo query builder.
         *
         * @param mongoInstance the mongo instance
         * @param serializationHandler the serialization handler
         * @param space the space
         * @param metaspace the metaspace
         * @param cacheManager the cache manager
         */
        public MongoQueryBuilder(Mongo mongoInstance, SerializationHandler serializationHandler, String space, String metaspace, CacheManager cacheManager) {
            this.mongoInstance = mongoInstance;
            this.space = space;
            this.metaspace = metaspace;
            this.serializationHandler = serializationHandler;
            allCriterias = new ArrayList<Criteria>();
            this.cacheManager = cacheManager;
        }

        /**
         * Instantiates a new mongo query builder.
         *
         * @param mongoInstance the mongo instance
         * @param serializationHandler the serialization handler
         * @param space the space
         * @param metaspace the metaspace
         */
        public MongoQueryBuilder(Mongo mongoInstance, SerializationHandler serializationHandler, String space, String metaspace) {
            this(mongoInstance, serializationHandler, space, metaspace, null);
        }

        /**
         * Sets the read preference.
         *
         * @param rp the new read preference
         */
        public void setReadPreference(ReadPreference rp) {
            this.readPreference = rp;
        }

        /**
         * Gets the mongo instance.
         *
         * @return the mongo instance
         */
        protected Mongo getMongoInstance() {
            return mongoInstance;
        }

        /**
         * Gets the metaspace.
         *
         * @return the metaspace
         */
        protected String getMetaspace() {
            return metaspace;
        }

        /**
         * Gets the space.
         *
         * @return the space
         */
        protected String getSpace() {
            return space;
        }

        /**
         * Gets the serialization handler.
         *
         * @return the serialization handler
         */
        protected SerializationHandler getSerializationHandler() {
            return serializationHandler;
        }

        /* (non-Javadoc)
         * @see com.galtaren.spaces.QueryBuilder#add(com.galtaren.spaces.Criteria)
         */
        @Override
        public QueryBuilder add(Criteria criteria) {
            allCriterias.add(criteria);
            return this;
        }

        /* (non-Javadoc)
         * @see com.galtaren.spaces.QueryBuilder#orderBy(java.lang.String, com.galtaren.spaces.QueryBuilder.Sort)
         */
        @Override
        public QueryBuilder orderBy(String key, QueryBuilder.Sort sortType) {
            if (allSortCriterias == null) {
                allSortCriterias = new ArrayList<SortTuple>();
            }
            // Stores the sort type's numeric id, which becomes the direction value in the sort
            // document.
            allSortCriterias.add(new SortTuple(key, sortType.getSortId()));
            return this;
        }

        /* (non-Javadoc)
         * @see com.galtaren.spaces.QueryBuilder#build()
         */
        @Override
        public Query build() {
            // The query gets the builder's criteria and sort lists themselves, not copies.
            MongoQuery query = new MongoQuery(mongoInstance, serializationHandler, space, metaspace, allCriterias, allSortCriterias, cacheManager);
            query.setReadPreference(readPreference);
            return query;
        }

        /**
         * Gets the all criterias.
         *
         * @return the all criterias
         */
        protected List<Criteria> getAllCriterias() {
            return allCriterias;
        }

        /**
         * Gets the all sort criterias.
         *
         * @return the all sort criterias
         */
        protected List<SortTuple> getAllSortCriterias() {
            return allSortCriterias;
        }

        /**
         * The private constructor means only the enclosing builder creates tuples, through
         * orderBy.
         */
        protected static class SortTuple {
            String colName;
            int sortBy;

            private SortTuple(String colName, int sortBy) {
                this.colName = colName;
                this.sortBy = sortBy;
            }

            public int getSortBy() {
                return sortBy;
            }

            public String getColName() {
                return colName;
            }
        }
    }

    /**
     * The Class MongoQueryMetrics.
     */
    public static class MongoQueryMetrics implements Metrics {

        private AtomicLong primaryQueryCounter = new AtomicLong(0);
        private AtomicLong allQueryCounter = new AtomicLong(0);
        private final String PREFIX = "MONGO-QUERY-STATS=";

        /* (non-Javadoc)
         * @see com.galtaren.pipeline.metrics.Metrics#report()
         */
        public StringBuilder report() {
            StringBuilder sb = new StringBuilder(100);
            sb.append(PREFIX);
            // aQueries counts every query issued, while pQueries counts only those sent to
            // primary, including DEFAULT fallbacks.
            // Each report covers only the period since the previous report, because each counter
            // is read and reset in one step.
            sb.append("aQueries=").append(allQueryCounter.getAndSet(0));
            sb.append(",pQueries=").append(primaryQueryCounter.getAndSet(0));
            return sb;
        }

        /**
         * Increment query counter.
         */
        public void incrementQueryCounter() {
            // Incremented for every query that reaches the database, including single-result, list
            // and iterator queries.
            allQueryCounter.incrementAndGet();
        }

        /**
         * Increment primart query counter.
         */
        public void incrementPrimartQueryCounter() {
            // Incremented for explicit PRIMARY reads and for DEFAULT reads that fall back to
            // primary.
            primaryQueryCounter.incrementAndGet();
        }
    }

}
