/*
 * Entry point for one metaspace. It hands out space handles, query and aggregated-query builders
 * and the default CriteriaSet, persists SpaceValueEvent objects and exposes the serialization
 * handler. requestStart and requestDone can both throw MetaspaceException, and the two ID lookups
 * declare the checked NoIDFoundException.
 */
package com.galtaren.spaces.spi;

import com.galtaren.spaces.CacheManager;
import com.galtaren.spaces.MetaspaceException;
import com.galtaren.spaces.MetaspacePersistenceException;
import com.galtaren.spaces.QueryBuilder;
import com.galtaren.spaces.SpaceValueEvent;
import com.galtaren.spaces.aggregation.AggregatedQueryBuilder;
import com.galtaren.spaces.serialize.SerializationHandler;

public interface MetaspaceHandle {

    SpaceHandle getSpace(String spaceName);

    String getMetaspaceName();

    void save(SpaceValueEvent space) throws MetaspacePersistenceException;

    boolean requestDone() throws MetaspaceException;

    void requestStart() throws MetaspaceException;

    void enableNotifications(boolean ntf);

    String getCorrelationID(Object value) throws NoIDFoundException;

    String getID(Object value) throws NoIDFoundException;

    String getNamespace(Object val);

    SerializationHandler getSerializationHandler();

    QueryBuilder createNewQueryBuilder(String space, String metaspace, CacheManager cacheManager);

    AggregatedQueryBuilder createNewAggregatedQueryBuilder(String namespace, String metaspace);

    CriteriaSet defaultCriteriaSet();

    void setDBPerNamespace(boolean val);

    void setMetaspacePrefix(String prefix);
    
    void reInitializeConnectionsforMyThread(); 
}
