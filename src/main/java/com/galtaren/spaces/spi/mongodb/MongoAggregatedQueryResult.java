/*
 * Holds one row of aggregation output as a flat map from field name to value. readResult builds it
 * from a Mongo document, and getValue and getKeyValueMap read it back. add and addAll overwrite on
 * a repeated key.
 */
package com.galtaren.spaces.spi.mongodb;

import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;
import com.galtaren.spaces.aggregation.AggregatedQueryResult;
import com.mongodb.DBObject;

import java.util.HashMap;
import java.util.Map;

public class MongoAggregatedQueryResult implements AggregatedQueryResult {

    private static Log log = LogFactory.getLog(MongoAggregatedQueryResult.class);

    private final Map<String, Object> keyValueMap = new HashMap<>();

    void add(String key, Object value) {
        keyValueMap.put(key, value);
    }

    public Map<String, Object> getKeyValueMap() {
        // Returns the live map, so changes made through it alter this result.
        return keyValueMap;
    }

    void addAll(Map<String, Object> map) {
        keyValueMap.putAll(map);
    }

    void addAll(MongoAggregatedQueryResult result) {
        keyValueMap.putAll(result.getKeyValueMap());
    }

    public static MongoAggregatedQueryResult readResult(DBObject object) {
        if (log.isDebugEnabled()) {
            log.debug("Reading the result from Mongo object: " + object + " into AggregatedQueryResult.");
        }

        // First if there is any group by parameter extract it out of inner document.
        if (object.containsField("_id")) {
            Map<String, Object> map = ((DBObject) object.get("_id")).toMap();
            object.removeField("_id");
            object.putAll(map);
        }

        MongoAggregatedQueryResult res = new MongoAggregatedQueryResult();
        res.addAll(object.toMap());
        return res;
    }

    @Override
    public Object getValue(String key) {
        return keyValueMap.get(key);
    }

    @Override
    public String toString() {
        return keyValueMap.toString();
    }
}
