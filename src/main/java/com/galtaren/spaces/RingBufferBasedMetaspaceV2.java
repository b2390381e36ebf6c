/*
 * Runs writes to a metaspace through a fixed set of lanes, each made of a Disruptor ring buffer, a
 * single-thread executor and a MetaspaceEventProcessor, all sharing one MetaspaceEventHandler.
 * init builds concurrencyFactor lanes, plus one TransactionLog per lane when transaction logging
 * is on and a registered CacheManager when caching is on. Both save overloads hash the correlation
 * id to pick a lane, claim a slot, fill its preallocated SpaceEvents with BSON-serialized entities
 * and always publish the slot. Replay suspends one lane, switches its log to error mode, and feeds
 * JSON-deserialized records straight to the handle. replayLock serializes replay with the
 * file-list and status queries, and read-only mode skips all lane setup.
 */
package com.galtaren.spaces;

import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;
import com.galtaren.spaces.aggregation.AggregatedQueryBuilder;
import com.galtaren.spaces.concurrent.DefaultSpaceFuture;
import com.galtaren.spaces.concurrent.Future;
import com.galtaren.spaces.serialize.SerializationException;
import com.galtaren.spaces.serialize.SerializationHandler;
import com.galtaren.spaces.serialize.SerializationResult;
import com.galtaren.spaces.serialize.SerializationView;
import com.galtaren.spaces.serialize.SerializerFactory;
import com.galtaren.spaces.spi.CriteriaSet;
import com.galtaren.spaces.spi.MetaspaceHandle;
import com.galtaren.spaces.spi.NoIDFoundException;
import com.galtaren.spaces.spi.TransactionSupport;
import com.galtaren.spaces.txn.TransactionLog;
import com.galtaren.spaces.txn.TxnLogReplayException;
import com.lmax.disruptor.EventFactory;
import com.lmax.disruptor.EventProcessor;
import com.lmax.disruptor.MultiThreadedLowContentionClaimStrategy;
import com.lmax.disruptor.Sequence;
import com.lmax.disruptor.SequenceBarrier;
import com.lmax.disruptor.WaitStrategy;
import com.lmax.disruptor.dsl.Disruptor;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * TransactionLog instances are built with this object, so logs can call back into
 * serializeToTransaction and replay.
 */
public class RingBufferBasedMetaspaceV2 extends BaseMetaspace implements TransactionSupport {

    private static Log logger = LogFactory.getLog(RingBufferBasedMetaspaceV2.class);
    /**
     * One handler instance is passed to every lane's processor.
     */
    private MetaspaceEventHandler<SpaceValueEvent> metaspaceEventHandler;
    /**
     * The four lane arrays below are indexed by lane number, sized concurrencyFactor, and stay
     * null in read-only mode.
     */
    private Disruptor[] disruptors = null;
    private ExecutorService[] executors = null;
    private TransactionLog[] transactionLogs = null;
    private MetaspaceEventProcessor<SpaceValueEvent>[] eventProcessors = null;
    /**
     * Written under replayLock by refreshLogFileStatus but read by the getters without it, hence
     * volatile.
     */
    private volatile int hotFileCount;
    private volatile int errorFileCount;
    private static String NEW_LINE = "\r\n";
    /**
     * Appended after every record in serializeToTransaction, so each logged record ends with CR
     * LF.
     */
    private static byte[] NEW_LINE_BYTES = NEW_LINE.getBytes();
    /**
     * replay skips any record whose object version equals this, so with -1 only records carrying
     * version -1 are dropped.
     */
    static long versionToSkip = -1; //Version to skip during replay
    /**
     * Set from the transaction-logging flag; it is what supportsTransaction returns and decides
     * whether transactionLogs exists.
     */
    private boolean logFailedRecords = true;
    private boolean cachingEnabled = false;
    private CacheManager cacheManager = null;
    private ExceptionCallback exceptionCallback = null;

    /**
     * when processing hot files, only one file for metaspace
     * is processed at any one time.
     */
    private Lock replayLock = new ReentrantLock();

    /**
     * Lanes are built and started one at a time, so a failure part-way leaves the earlier lanes
     * already running.
     */
    @Override
    public void init(MetaspaceHandle metaspaceHandle, MetaspaceConfig config)
            throws MetaspaceCreationException {
        
        try {
            logger.info("INITIALIZING metaspace: " + config.getName());
            logMetaspaceConfiguration(config);
            metaspaceName = config.getName();
            concurrencyFactor = config.getConcurrencyFactor();
            this.metaspaceHandle = metaspaceHandle;
            this.publishMetrics = config.getPublishMetrics();
            this.logFailedRecords = config.isTxnLoggingEnabled();
            this.cachingEnabled = config.isCachingEnabled();
            metaspaceHandle.enableNotifications(config.isNotificationSenderEnabled());

            this.bsonSerializationHandler = metaspaceHandle.getSerializationHandler();
            this.jsonSerializationHandler = SerializerFactory.getHandlerForType(SerializerFactory.Type.JSON);
            this.reliabilityLevel = config.getReliabilityLevel();

            // Read-only mode needs no lanes, logs or cache, so everything below is skipped.
            if (!isReadOnly) {
                Class<? extends WaitStrategy> waitStrategyClass = config.getWaitStrategyClass();
                this.metaspaceEventHandler = new MetaspaceEventHandler<>(metaspaceHandle);
                disruptors = new Disruptor[concurrencyFactor];
                executors = new ExecutorService[concurrencyFactor];
                eventProcessors = new MetaspaceEventProcessor[concurrencyFactor];
                // Creating the callback before the loop means a bad callback class fails before
                // any lane thread starts.
                exceptionCallback = config.getExceptionCallbackClass().newInstance();

                for (int i = 0; i < concurrencyFactor; i++) {
                    // Each slot is preallocated with room for the configured serialized size and a
                    // fixed number of records per event.
                    EventFactory<SpaceValueEvent> eventFactory = SpaceValueEvent.getEventFactory
                            (config.getSerializationSize(), config.getBatchObjectCount());
                    executors[i] = Executors.newSingleThreadExecutor();
                    Disruptor<SpaceValueEvent> disruptor =
                            new Disruptor<SpaceValueEvent>(eventFactory, executors[i],
                                    new MultiThreadedLowContentionClaimStrategy(config.getBufferSize()),
                                    waitStrategyClass.newInstance());
                    disruptors[i] = disruptor;
                    
                    // A barrier with no dependent sequences makes the processor wait only on the
                    // publisher cursor.
                    SequenceBarrier sBarrier = disruptor.getRingBuffer().newBarrier(new Sequence[0]);
                    MetaspaceEventProcessor<SpaceValueEvent> meProcessor =
                            new MetaspaceEventProcessor<SpaceValueEvent>(disruptor.getRingBuffer(), sBarrier,
                                    metaspaceEventHandler, i, concurrencyFactor, publishMetrics, config.getName());
                    disruptor.handleEventsWith(new EventProcessor[]{meProcessor});
                    eventProcessors[i] = meProcessor;
                    // The flow controller is attached before disruptor.start() so the processor
                    // thread has it from its first event.
                    FlowController fc = new FlowController(config);
                    
                    meProcessor.fc = fc;
                    
                    disruptor.start();

                }
                if (logFailedRecords) {
                    transactionLogs = new TransactionLog[concurrencyFactor];
                    for (int i = 0; i < concurrencyFactor; i++) {
                        transactionLogs[i] = new TransactionLog(config.getTxLogDirLocation(),
                                config.getName(), "q" + i, config.getVirtualServerName(), this);
                        transactionLogs[i].init();
                    }
                }
                if (cachingEnabled) {
                    cacheManager = config.getCacheManagerClass().newInstance();
                    cacheManager.init(config);
                    // Registering under the metaspace name puts this cache manager in the
                    // process-wide registry.
                    SpacesGlobalCacheManager.getInstance().registerCacheManger(metaspaceName, cacheManager);
                }

            }
        } catch (Exception ex) {
            logger.error("Error creating RingBufferBasedMetaspace with config:" + config.toString() + "with HandleClass", ex);
            // Lanes already started are stopped, so their threads do not outlive the failed init.
            for (int i = 0; disruptors != null && i < disruptors.length && eventProcessors[i] != null; i++) {
                eventProcessors[i].setStopSequence(disruptors[i].getRingBuffer().getCursor());
                executors[i].shutdown();
            }
            throw new MetaspaceCreationException("Error creating RingBufferBasedMetaspace with config:" + config.toString() + "with HandleClass", ex);
        }
    }

    /**
     * Runs before metaspaceName is assigned, so the name is taken from config.
     */
    private void logMetaspaceConfiguration(MetaspaceConfig config) {

        StringBuilder sbr = new StringBuilder("[");
        sbr.append("Concurrency Factor : " + config.getConcurrencyFactor()).append(" ,");
        sbr.append("Wait Strategy Class : " + config.getWaitStrategyClass().getName()).append(" ,");
        sbr.append("Buffer Size : " + config.getBufferSize()).append(" ,");
        sbr.append("Serialization Size : " + config.getSerializationSize()).append(" ,");
        sbr.append("Objects per Event Count : " + config.getBatchObjectCount()).append(" ,");
        sbr.append("ReadOnly Mode : " + isReadOnly).append(" ,");
        sbr.append("Publish Metrics : " + config.getPublishMetrics()).append(" ,");
        sbr.append("Transaction Logging Enabled : " + config.isTxnLoggingEnabled()).append(" ");
        sbr.append("Caching Enabled : " + config.isCachingEnabled()).append(" ");
        sbr.append("Exception Callback : " + config.getExceptionCallbackClass().getName()).append(" ");
        sbr.append("]");

        logger.info(config.getName() + "-" + sbr.toString());
    }

    @Override
    public void stop() {
        logger.info("Trying to stop metaspace:" + this.metaspaceName);
        // Set first so both save overloads reject new work while lanes drain.
        shutDown.set(true);
        if (isReadOnly) {
            return;
        }
        // A processor whose thread has not started yet is told too, or it would start after
        // this and never stop.
        for (int i = 0; i < disruptors.length; i++) {
            MetaspaceEventProcessor eventProcessor = eventProcessors[i];
            Disruptor current = disruptors[i];
            // Using the current cursor as the stop point lets each processor finish everything
            // published so far before it exits.
            long publishedSequences = current.getRingBuffer().getCursor();
            eventProcessor.setStopSequence(publishedSequences);
            // Shutting the executor down lets its single thread end once the processor returns.
            executors[i].shutdown();
        }
    }

    @Override
    public boolean isStopped() {
        // Read-only mode has no processors, so it counts as stopped.
        if (isReadOnly) {
            return true;
        }
        // Stopped means no lane processor is still running.
        for (MetaspaceEventProcessor current : eventProcessors) {
            if (current.isRunning()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean supportsTransaction() {
        return logFailedRecords;
    }

    @Override
    public QueryBuilder createNewQueryBuilder(String nameSpace, String space) {
        // cacheManager is null when caching is disabled.
        return metaspaceHandle.createNewQueryBuilder(nameSpace, space, cacheManager);
    }

    @Override
    public AggregatedQueryBuilder createNewAggregatedQueryBuilder(String nameSpace, String space) {
        return metaspaceHandle.createNewAggregatedQueryBuilder(nameSpace, space);
    }

    @Override
    public CriteriaSet defaultCriteriaSet() {
        return metaspaceHandle.defaultCriteriaSet();
    }

    @Override
    public void reInitializeConnections() {
        if (isReadOnly) {
            return;
        }
        for (MetaspaceEventProcessor<SpaceValueEvent> currentProcessor : eventProcessors) {
            currentProcessor.reInitializeConnections();
        }
    }

    @Override
    public void replayAllHotFiles() {
        // Without transaction logging there are no logs to replay.
        if (isReadOnly || !supportsTransaction()) {
            return;
        }
        logger.info("REPLAYING all hot files for metaspace: " + this.getMetspaceName());
        // replayLock is reentrant, so getHotFileList and replayHotFile below can take it again on
        // this thread while the whole pass holds it.
        replayLock.lock();
        try {
            // The list comes from lane 0's log, since getHotFileList reads only that one.
            List<String> hotFileList = getHotFileList();
            logger.info("hotFileCount for metaspace: " + this.getMetspaceName() + " is" + hotFileList.size());
            for (String current : hotFileList) {
                try {
                    replayHotFile(current);
                } catch (TxnLogReplayException ex) {
                    // A file that fails is logged and the loop goes on with the rest.
                    logger.error("Unable to replay file: " + current + " for metaspace " + this.getMetspaceName() + " will attempt to replay the others");
                }
            }
        } finally {
            replayLock.unlock();
        }

    }

    @Override
    public Future save(List<ApplicationSpaceEvent> allObjects, String correlationId)
            throws MetaspacePersistenceException, MetaspaceFieldValidationException {
        if (shutDown.get()) {
            throw new MetaspaceNotAvailableException();
        }
        if (isReadOnly) {
            throw new MetaspacePersistenceException("Metaspace " + this.metaspaceName + " is in readonly mode.");
        }

        DefaultSpaceFuture future = new DefaultSpaceFuture();
        // The remainder is taken before Math.abs, so it stays in range: hash -7 with 4 lanes gives
        // -3, then lane 3, and the same correlation id always maps to the same lane.
        int index = Math.abs(correlationId.hashCode() % concurrencyFactor);
        TransactionLog txLog = (logFailedRecords) ? transactionLogs[index] : null;
        Disruptor<SpaceValueEvent> disruptor = disruptors[index];
        // next() claims the slot and may wait until the ring buffer has a free one.
        long claimSequence = disruptor.getRingBuffer().next();
        SpaceValueEvent vEvent = disruptor.getRingBuffer().get(claimSequence);
        try {
            vEvent.setFuture(future);
            vEvent.setCorrelationId(correlationId);
            vEvent.getSpaceEventTimes().setStartTime(System.currentTimeMillis());

            // Count is set before records are filled, so the catch block can log each record of
            // the failed batch; a batch larger than the slot's record list throws and ends there.
            vEvent.setCount(allObjects.size());

            vEvent.setHashCode(Math.abs(correlationId.hashCode()));
            vEvent.getSpaceEventTimes().setSrlzStartTime(System.currentTimeMillis());
            int i = 0;
            for (ApplicationSpaceEvent defaultSpaceEvent : allObjects) {
                // Records reuse the slot's preallocated SpaceEvent objects in order.
                SpaceEvent se = vEvent.getSpaceRecordList()[i++];
                se.setTransactionLog(txLog);
                se.setExceptionCallBack(exceptionCallback);

                populateInternalSpaceEvent(se, defaultSpaceEvent);
                addOperation(se);
                // Validation here runs per record after the slot is claimed, so a bad record still
                // ends with an error-flagged slot being published.
                validate(defaultSpaceEvent);
                addData(defaultSpaceEvent.getEntity(), se, reliabilityLevel, vEvent);
                if (cachingEnabled) {
                    addToInternalCache(defaultSpaceEvent, se);
                }
                se.setSendNotification(defaultSpaceEvent.isSendNotification());
            }
            vEvent.getSpaceEventTimes().setSrlzEndTime(System.currentTimeMillis());
        } catch (Exception ex) {
            logger.error("Error encountered while trying to save to metaspace, setting error flag to true. " +
                    "Dropped message count" + vEvent.getCount());
            for (int i = 0; i < vEvent.getCount(); i++) {
                logger.error("Dropped message: " + vEvent.getSpaceRecordList()[i]);
            }
            // The error flag marks the published slot as failed for the processor that reads it.
            vEvent.setError(true);
            throw new MetaspacePersistenceException(ex);
        } finally {
            // A claimed sequence must be published even on failure, or the Disruptor cannot move
            // past it and the lane stalls.
            disruptor.getRingBuffer().publish(claimSequence);
            vEvent.getSpaceEventTimes().setBufferInsertTime(System.currentTimeMillis());
        }
        return future;
    }

    /**
     * Copies the caller-facing fields onto the internal event; the object type comes from the
     * entity's runtime class.
     */
    private void populateInternalSpaceEvent(SpaceEvent ise, ApplicationSpaceEvent ase) {
        ise.setAppEventCode(ase.getAppEventCode());
        ise.setObjectVersion(ase.getObjectVersion());
        ise.setReliabilityLevel(ase.getReliabilityLevel());
        ise.setSerializationView(ase.getSerializationView());
        ise.setSpaceName(ase.getSpaceName());
        ise.setObjectType(ase.getEntity().getClass());
    }

    private void addOperation(SpaceEvent spaceEvent) {
        // Version 1 means a first write, so INSERT; any other version, such as 2, gives UPDATE,
        // while validate already rejects 0.
        if (spaceEvent.getObjectVersion() == 1) {
            spaceEvent.setOperation(SerializationHandler.Operation.INSERT);
        } else {
            spaceEvent.setOperation(SerializationHandler.Operation.UPDATE);
        }
    }

    @Override
    public Future save(ApplicationSpaceEvent applicationSpaceEvent, String correlationId)
            throws MetaspacePersistenceException, MetaspaceFieldValidationException {
        if (shutDown.get()) {
            throw new MetaspaceNotAvailableException();
        }
        if (isReadOnly) {
            throw new MetaspacePersistenceException("Metaspace " + this.metaspaceName + " is in readonly mode.");
        }
        // Because this runs before next(), an invalid event throws without using up a ring-buffer
        // slot.
        validate(applicationSpaceEvent); //Fail fast before claiming a slot in the ring buffer
        DefaultSpaceFuture future = new DefaultSpaceFuture();
        int index = Math.abs(correlationId.hashCode() % concurrencyFactor);
        Disruptor<SpaceValueEvent> disruptor = disruptors[index];
        long claimSequence = disruptor.getRingBuffer().next();
        SpaceValueEvent vEvent = disruptor.getRingBuffer().get(claimSequence);
        TransactionLog txLog = (logFailedRecords) ? transactionLogs[index] : null;
        try {
            // A single save always uses the slot's first record and a count of 1.
            SpaceEvent se = vEvent.getSpaceRecordList()[0];
            populateInternalSpaceEvent(se, applicationSpaceEvent);
            addOperation(se); //Sets INSERT or UPDATE on internalSpaceEvent object
            se.setTransactionLog(txLog);
            se.setExceptionCallBack(exceptionCallback);
            vEvent.setFuture(future);
            vEvent.setCorrelationId(correlationId);
            vEvent.getSpaceEventTimes().setStartTime(System.currentTimeMillis());

            vEvent.setCount(1);

            vEvent.setHashCode(Math.abs(correlationId.hashCode()));
            vEvent.getSpaceEventTimes().setSrlzStartTime(System.currentTimeMillis());
            addData(applicationSpaceEvent.getEntity(), se, reliabilityLevel, vEvent);
            if (cachingEnabled) {
                addToInternalCache(applicationSpaceEvent, se);
            }
            se.setSendNotification(applicationSpaceEvent.isSendNotification());
            vEvent.getSpaceEventTimes().setSrlzEndTime(System.currentTimeMillis());

        } catch (Exception ex) {
            // Unlike the batch path, only the first record is logged.
            logger.error("Error encountered while trying to save to metaspace, setting error flag to true. " + vEvent.getSpaceRecordList()[0]);
            vEvent.setError(true);
            throw new MetaspacePersistenceException(ex);
        } finally {
            disruptor.getRingBuffer().publish(claimSequence);
            vEvent.getSpaceEventTimes().setBufferInsertTime(System.currentTimeMillis());
        }
        return future;
    }

    /**
     * Joins namespace and id with a dash, so namespace orders and id 42 give orders-42.
     */
    private String getCacheKey(SpaceEntity spaceEntity) {
        return spaceEntity.getNamespaceName() + "-" + spaceEntity.get_id();
    }

    private void addToInternalCache(ApplicationSpaceEvent ase, SpaceEvent se) {
        // A key supplied by the caller takes precedence over the derived one.
        se.setCacheKey(ase.getCacheKey() != null ? ase.getCacheKey() : getCacheKey(ase.getEntity()));
        // The entity is cached here on the caller's thread, before the lane processes the event.
        cacheManager.put(se.getCacheKey(), ase.getEntity());
        se.setCacheManager(cacheManager);
    }

    /**
     * Fills one SpaceEvent from the entity and accumulates its serialized size into the slot's
     * timing record; getID may throw NoIDFoundException, which the save methods wrap.
     */
    private void addData(SpaceEntity objectToBeSerialized, SpaceEvent defaultSpaceEvent,
                                ReliabilityLevel reliabilityLevel,
                                SpaceValueEvent vEvent)
            throws SerializationException, NoIDFoundException {
        defaultSpaceEvent.setId(metaspaceHandle.getID(objectToBeSerialized));
        defaultSpaceEvent.setCorrelationId(vEvent.getCorrelationId());
        defaultSpaceEvent.setReliabilityLevel(reliabilityLevel);
        defaultSpaceEvent.setNamespace(metaspaceHandle.getNamespace(objectToBeSerialized));
        defaultSpaceEvent.setEntity(objectToBeSerialized);
        if (logger.isDebugEnabled()) {
            try {
                // A JSON form larger than 8192 bytes overflows this buffer; the catch below logs
                // that at debug level, so the debug path never fails a save.
                ByteBuffer debugBuffer = ByteBuffer.allocate(8192);
                this.jsonSerializationHandler.serializeObject(objectToBeSerialized,
                        defaultSpaceEvent.getSerializationView(), defaultSpaceEvent.getOperation(), debugBuffer);
                // Copying into an exactly sized buffer keeps the logged string to the bytes
                // actually written.
                ByteBuffer debugBuffer2 = ByteBuffer.allocate(debugBuffer.position());
                debugBuffer2.put(debugBuffer.array(), 0, debugBuffer.position());
                logger.debug("SerializedObject in debug:" + new String(debugBuffer2.array()));
            } catch (Exception ex) {
                logger.debug("Error in serializing object to JSON ", ex);
            }
        }

        vEvent.setMetaspaceName(metaspaceHandle.getMetaspaceName());

        // Writes into the event's reusable buffer; its position afterwards is the byte count added
        // to the object size.
        this.bsonSerializationHandler.serializeObject(objectToBeSerialized, defaultSpaceEvent
                .getSerializationView(), defaultSpaceEvent.getOperation(), defaultSpaceEvent.getSerializedData());

        vEvent.getSpaceEventTimes().setObjectSize(vEvent.getSpaceEventTimes().getObjectSize() +
                defaultSpaceEvent.getSerializedData().position());
        // Upsert events also get an INSERT form, so both update and insert bytes travel with the
        // event.
        if (defaultSpaceEvent.isUpsert()) {
            addDataForUpsert(objectToBeSerialized, defaultSpaceEvent, defaultSpaceEvent.getSerializationView());
        }
    }

    /**
     * Serializes the same object a second time as an INSERT into the event's separate upsert
     * buffer.
     */
    private void addDataForUpsert(SpaceEntity obj, SpaceEvent sve,
                                         Class<? extends SerializationView> sView) throws SerializationException {
        sve.setUpsert(true);
        ByteBuffer buffer = sve.getSerializedUpsertData();
        bsonSerializationHandler.serializeObject(obj, sView, SerializationHandler.Operation.INSERT, buffer);
        sve.setSerializedUpsertData(buffer);
    }

    private void validate(ApplicationSpaceEvent defaultSpaceEvent) throws MetaspaceFieldValidationException {
        // Four fields are required: entity, space name, serialization view and a non-zero object
        // version; a negative version passes.
        if (!(defaultSpaceEvent.getEntity() != null && defaultSpaceEvent.getSpaceName() != null &&
                defaultSpaceEvent.getSerializationView() != null
                && defaultSpaceEvent.getObjectVersion() != 0)) {
            throw new MetaspaceFieldValidationException("Required fields are not set for the operation: " + defaultSpaceEvent.toString());
        }
    }


    @Override
    public void refreshLogFileStatus() {
        if (isReadOnly) {
            return;
        }
        // Without transaction logging the counts are left as they are.
        if (!supportsTransaction()) {
            return;
        }
        replayLock.lock();
        try {
            // Counts come from lane 0's log only.
            TransactionLog txLog = transactionLogs[0];
            hotFileCount = txLog.getHotFileList().size();
            errorFileCount = txLog.getErrorFileList().size();
            if (hotFileCount > 0) {
                logger.error("Hot file count on Spaces for metaspace " + metaspaceName + " is:" + hotFileCount);
            }
            if (errorFileCount > 0) {
                logger.error("Error file count on Spaces for metaspace " + metaspaceName + " is:" + errorFileCount);
            }
        } finally {
            replayLock.unlock();
        }
    }

    @Override
    public int getHotFileCount() {
        return hotFileCount;
    }

    @Override
    public int getErrorFileCount() {
        return errorFileCount;
    }

    /**
     * Returns null in read-only mode or without transaction logging, so callers must check for
     * null.
     */
    @Override
    public List<String> getHotFileList() {
        if (isReadOnly) {
            return null;
        }
        if (!supportsTransaction()) {
            return null;
        }
        replayLock.lock();
        try {
            TransactionLog txLog = transactionLogs[0];
            if (logger.isDebugEnabled()) {
                logger.debug("Hot files List:" + txLog.getHotFileList());
            }
            return txLog.getHotFileList();
        } finally {
            replayLock.unlock();
        }
    }

    @Override
    public List<String> getErrorFileList() {
        if (isReadOnly) {
            return null;
        }
        if (!supportsTransaction()) {
            return null;
        }
        replayLock.lock();
        try {
            TransactionLog txLog = transactionLogs[0];
            if (logger.isDebugEnabled()) {
                logger.debug("Hot files List:" + txLog.getErrorFileList());
            }
            return txLog.getErrorFileList();
        } finally {
            replayLock.unlock();
        }
    }

    /**
     * Replays one hot file on the lane named in the file name while that lane's processor is
     * suspended; the result is always null.
     */
    @Override
    public ReplayResult replayHotFile(String fileName) throws TxnLogReplayException {
        if (isReadOnly) {
            throw new MetaspacePersistenceException("Metaspace " + this.metaspaceName + " is in readonly mode.");
        }
        if (!supportsTransaction()) {
            return null;
        }
        replayLock.lock();
        TransactionLog txLog = null;
        MetaspaceEventProcessor eventProcessor = null;
        try {
            metaspaceHandle.requestStart();
            // For q3_x the index text is 3; a name with no underscore makes substring throw.
            String queueIndex = fileName.substring(1, fileName.indexOf("_"));
            int qIndex = -1;
            if (!(queueIndex == null || queueIndex.isEmpty())) {
                qIndex = Integer.parseInt(queueIndex);
                // An index beyond the lane count wraps: lane 3 with 2 lanes maps to 1.
                if (qIndex >= concurrencyFactor) {
                    qIndex = qIndex % concurrencyFactor;
                }
            }
            logger.info("RingBufferBasedMetaspaceV2.replayHotFile attempting to replay TxLog " + fileName + " for metaspace" + metaspaceName + "" +
                    "for execution line" + queueIndex + " mapped to" + qIndex);
            Disruptor current = disruptors[qIndex];
            eventProcessor = eventProcessors[qIndex];
            long publishedSequences = current.getRingBuffer().getCursor();
            // Suspending at the current cursor lets the processor finish what is already published
            // before it pauses.
            eventProcessor.setSuspendeSequence(publishedSequences);
            // Polls once a second until the processor reports it is no longer running; an
            // interrupt is only logged and polling continues.
            while (eventProcessor.isRunning()) {
                try {
                    Thread.sleep(1000);
                } catch (Exception ex) {
                    logger.error("RingBufferBasedMetaspaceV2.replayHotFile thread interrupted while trying to put " +
                            "MetaspaceEventProcessor for metaspace" + metaspaceName + "for execution" +
                            " line" + queueIndex + " in suspend mode");
                }
            }

            txLog = transactionLogs[qIndex];
            txLog.switchToErrorMode(true);
            // Replayed records go straight to the handle through replay, not through this lane's
            // ring buffer.
            txLog.replayHotFile(fileName);
        } finally {
            // Error mode, the suspended processor and the handle request are each undone only when
            // they were reached, and the lock is always released.
            if (txLog != null) {
                txLog.switchToErrorMode(false);
            }
            if (eventProcessor != null) {
                eventProcessor.clearSuspended();
            }
            metaspaceHandle.requestDone();
            replayLock.unlock();
        }
        return null;
    }

    /**
     * Writes the bytes from index 0 up to the buffer's position, then CR LF, so a 120-byte record
     * adds 122 bytes; the source buffer must expose a backing array.
     */
    @Override
    public void serializeToTransaction(Object src, SerializationResult serializedObject, ByteBuffer out) {
        ByteBuffer byteBuffer = (ByteBuffer) serializedObject.getData();
        int len = byteBuffer.position();
        out.put(byteBuffer.array(), 0, len);
        out.put(NEW_LINE_BYTES);
    }

    /**
     * Wraps one event in its own SpaceValueEvent and hands it straight to the handle, bypassing
     * the ring buffers; the hash uses the absolute value as the save methods do.
     */
    private void save(SpaceEvent spaceEvent) {
        SpaceValueEvent sve = new SpaceValueEvent(spaceEvent);
        sve.setHashCode(Math.abs(spaceEvent.getCorrelationId().hashCode()));
        metaspaceHandle.save(sve);
    }

    @Override
    public void replay(SerializationResult result, TransactionLog tnxLog) throws SerializationException {
        if (isReadOnly) {
            throw new MetaspacePersistenceException("Metaspace " + this.metaspaceName + " is in readonly mode.");
        }
        if (!supportsTransaction()) {
            return;
        }

        // Each record gets a fresh event carrying the log, cache manager and callback, so a
        // failure during resubmission can be logged again.
        InternalSpaceEvent ise = new InternalSpaceEvent();

        ise.setTransactionLog(tnxLog);
        ise.setCacheManager(cacheManager);
        ise.setExceptionCallBack(exceptionCallback);
        ByteBuffer byteBuffer = (ByteBuffer) result.getData();
        // The whole backing array is read rather than just up to the position, so the deserializer
        // must tolerate bytes past the record's end. The record is written wrapped in its class
        // name, which is skipped.
        this.jsonSerializationHandler.deserializeObject(ise, new ByteArrayInputStream(byteBuffer.array()), true);
        if (logger.isDebugEnabled()) {
            logger.debug("Replaying record:" + ise);
        }
        // Records whose version matches versionToSkip are read but not saved.
        if (ise.getObjectVersion() != versionToSkip) {
            save(ise);
        }
    }


    /**
     * Stops every lane's log; it does nothing in read-only mode or without transaction logging.
     */
    @Override
    public void stopTransactionLogs() {
        if (isReadOnly) {
            return;
        }
        if (!supportsTransaction()) {
            return;
        }
        for (TransactionLog txLog : transactionLogs) {
            txLog.stop();
        }
    }
}
