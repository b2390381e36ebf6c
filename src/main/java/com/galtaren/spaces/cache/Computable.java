package com.galtaren.spaces.cache;

/**
 * This interface extends cache calls to provide the ability to compute values on the fly when
 * it is missing in the cache. These can be implemented by the applications
 * @param <K> Type of the input for computation
 * @param <V> return type of the computation
 */
public interface Computable<K,V> {

  /**
   * This method is called on demand when the value is not available on cache.
   * @param key data required for computation
   * @return result of the computation
   * @throws Exception for internal errors
   */
  V compute(K key) throws Exception;
}
