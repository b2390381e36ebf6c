/*
 * Declares the operations on a built query: reading one result, a list, a distinct list on one
 * field, or a paged iterator, each by target class and optionally shaped by a serialization view.
 * It also counts or removes matches. Setters cover positional parameters, maximum results, skip
 * count and a cache key. setParameter and setParameters return the query, so calls can be chained.
 */
package com.galtaren.spaces;

import com.galtaren.spaces.serialize.SerializationView;

import java.util.List;

public interface Query<T> {
    T getSingleResult(final Class clazz);

    T getSingleResult(final Class clazz, final Class<? extends SerializationView> viewClazz);

    T getSingleResult(final Class clazz, final Class<? extends SerializationView> viewClazz, final QueryPreference queryPreference);

    List<T> getResultList(final Class clazz);

    List<T> getDistinctResultList(final String distinctField, final Class clazz);

    List<T> getResultList(final Class clazz, final Class<? extends SerializationView> viewClazz);

    Query<T> setParameter(int position, Object object);

    Query<T> setParameters(List objects);

    void setMaxResults(final int maxResults);

    void setNumToSkip(int numToSkip);

    SpaceIterator<T> getIterator(final Class clazz);

    SpaceIterator<T> getIterator(final Class clazz, final int pageSize);

    SpaceIterator<T> getIterator(final Class clazz, final Class<? extends SerializationView> viewClazz);

    SpaceIterator<T> getIterator(final Class clazz, final Class<? extends SerializationView> viewClazz, final int pageSize);

    SpaceIterator<T> getIterator(final Class clazz, final int offset, final int pageSize);

    SpaceIterator<T> getIterator(final Class clazz, final Class<? extends SerializationView> viewClazz, final int offset, final int pageSize);

    int remove();

    long getCount();

    /**
     * Only the three-argument getSingleResult takes this preference.
     */
    enum QueryPreference { SECONDARY, PRIMARY, DEFAULT }

    void setCacheKey(String cacheKey);
}
