package com.galtaren.spaces.cache;

import com.galtaren.spaces.serialize.SerializationHandler;

/**
 * This class declares the method signatures that is used to retrieve the value from spaces.
 * It provides method to access, put and remove the cached data
 * @param <T> type of the data to be cached
 */
public interface SpacesCacheManager<T> {

  /**
   * This method provides caller the ability to retrieve the value from cache
   * @param metaspace metaspace name
   * @param space space name
   * @param table table name
   * @param hashKey hashKey for the row
   * @param className expected return class type
   * @return cached object if found
   */
  T getCachedObject(String metaspace, String space, String table, Object hashKey, Class className);

  /**
   * this method retrieves the cached object. If not found, recompute it using the value handler.
   * On successful compute, this method puts the value into the cache
   * @param metaspace metaspace name
   * @param space space name
   * @param table table name
   * @param hashKey key for the row
   * @param className expected return class type
   * @param duration return value from cache if not older than this time duration in millis
   * @return cached object
   */
  T getCachedObject(String metaspace, String space, String table, Object hashKey,
    Class className, long duration);

  /**
   * This method can be used to put an object into the cache. This doesn't check
   * space schema for serializers,
   * @param object object to be cached
   */
  void putObject(T object);

  /**
   * Deletes the cached object in the cache
   * @param object object to be cleared
   */
  void removeCachedObject(T object);

  /**
   * Clears the cache.
   */
  void clearCache();

  /**
   * get handler used to serialize and deserialize the cached object
   * @return serialization handler for the cached objects
   */
  SerializationHandler getObjectSerializationHandler();
}
