/*
 * Contract for a metaspace store. It is initialized with a handle and config, saves single events
 * or lists and returns a Future, and builds plain or aggregated queries per namespace and key. It
 * also covers stop, read-only mode and reconnection.
 */
package com.galtaren.spaces;

import com.galtaren.spaces.aggregation.AggregatedQueryBuilder;
import com.galtaren.spaces.concurrent.Future;
import com.galtaren.spaces.spi.CriteriaSet;
import com.galtaren.spaces.spi.MetaspaceHandle;

import java.util.List;

public interface Metaspace {
    void init(MetaspaceHandle handle, MetaspaceConfig config) throws MetaspaceCreationException;
    /**
     * Both save overloads take mdsSessionId with the events and may reject them with persistence
     * or field-validation exceptions.
     */
    Future save(List<ApplicationSpaceEvent> events, String mdsSessionId) throws MetaspacePersistenceException, MetaspaceFieldValidationException;
    Future save(ApplicationSpaceEvent event, String mdsSessionId) throws MetaspacePersistenceException, MetaspaceFieldValidationException;
    void stop();
    boolean supportsTransaction();

    boolean isStopped();

    void setReadOnly(boolean readOnly);

    QueryBuilder createNewQueryBuilder(String namespace, String key);
    AggregatedQueryBuilder createNewAggregatedQueryBuilder(String namespace, String key);

    CriteriaSet defaultCriteriaSet();

    void reInitializeConnections();

    String getMetspaceName();

    void replayAllHotFiles();

}
