/*
 * Reusable internal event carrying one space operation: routing data (space, namespace, id,
 * operation), a pre-allocated little-endian buffer for serialized data, and flags for persistence,
 * caching and notification. Annotated fields pair a short wire name with the serializer class to
 * use, under the class tag "ise"; links such as the entity, transaction log, cache manager and
 * exception callback carry no annotation. After use, reset returns every mutable field except
 * serializedUpsertData to its default while keeping the same buffer.
 */
package com.galtaren.spaces;

import com.galtaren.spaces.serialize.BooleanSerializer;
import com.galtaren.spaces.serialize.ByteBufferSerializer;
import com.galtaren.spaces.serialize.ClassNameSerializer;
import com.galtaren.spaces.serialize.ClassSerializer;
import com.galtaren.spaces.serialize.DefaultSerializationView;
import com.galtaren.spaces.serialize.EnumSerializer;
import com.galtaren.spaces.serialize.FieldSerializer;
import com.galtaren.spaces.serialize.NumberSerializer;
import com.galtaren.spaces.serialize.SerializationHandler;
import com.galtaren.spaces.serialize.SerializationView;
import com.galtaren.spaces.serialize.StringSerializer;
import com.galtaren.spaces.txn.TransactionLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@ClassSerializer(name = "ise")
public class InternalSpaceEvent implements SpaceEvent {

    @FieldSerializer(shortName = "sn", serializeUsing = StringSerializer.class)
    private String spaceName;
    /**
     * Allocated once per instance; reset only rewinds position and limit, leaving old bytes in
     * place, so readers must go by position and limit rather than capacity.
     */
    @FieldSerializer(shortName = "sd", serializeUsing = ByteBufferSerializer.class)
    private ByteBuffer serializedData;
    @FieldSerializer(shortName = "ns", serializeUsing = StringSerializer.class)
    private String namespace;
    @FieldSerializer(shortName = "oper", serializeUsing = EnumSerializer.class)
    private SerializationHandler.Operation operation;
    /**
     * Only this flag is annotated; its companion serializedUpsertData has no annotation and reset
     * leaves it as it is.
     */
    @FieldSerializer(shortName = "upsrt", serializeUsing = BooleanSerializer.class)
    private boolean upsert;
    private ByteBuffer serializedUpsertData;
    @FieldSerializer(shortName = "id", serializeUsing = StringSerializer.class)
    private String id;
    /**
     * These defaults match DefaultSpaceEvent's, and reset restores them.
     */
    @FieldSerializer(shortName = "rl", serializeUsing = EnumSerializer.class)
    private ReliabilityLevel reliabilityLevel = ReliabilityLevel.PRIMARY_RELIABILITY;
    @FieldSerializer(shortName = "sv", serializeUsing = ClassNameSerializer.class)
    private Class<? extends SerializationView> serializationView = DefaultSerializationView.class;
    /**
     * Starts at 0 and reset returns it to 0.
     */
    @FieldSerializer(shortName = "ov", serializeUsing = NumberSerializer.class)
    private long objectVersion;
    @FieldSerializer(shortName = "aec", serializeUsing = NumberSerializer.class)
    private int appEventCode;

    @FieldSerializer(shortName = "cid", serializeUsing = StringSerializer.class)
    private String correlationId;

    @FieldSerializer(shortName = "otyp", serializeUsing = ClassNameSerializer.class)
    private Class objectType;

    @FieldSerializer(shortName = "ck", serializeUsing = StringSerializer.class)
    private String cacheKey;

    /**
     * Starts false in a new instance, because the field has no initializer, but reset sets it to
     * true.
     */
    @FieldSerializer(shortName = "ntf", serializeUsing = BooleanSerializer.class)
    private boolean sendNotification;

    /**
     * Capacity fixed at construction; reset never reallocates, so the capacity holds for the life
     * of the instance.
     */
    private final int BUFFER_SIZE;

    private TransactionLog transactionLog;
    private boolean cacheable = true;
    /**
     * Set only by the constructor and kept across reset; null when built with the no-argument
     * constructor.
     */
    private final SpaceValueEvent parentSpaceEvent;
    /**
     * Together with cacheable, starts true in a new instance and after reset.
     */
    private boolean persisted = true;
    private CacheManager cacheManager;
    private ExceptionCallback exceptionCallBack;
    //transient object
    private SpaceEntity entity;

    /**
     * Uses SpaceConstants.DEFAULT_BUFFER_SIZE and no parent event.
     */
    public InternalSpaceEvent() {
        this(SpaceConstants.DEFAULT_BUFFER_SIZE, null);
    }

    public InternalSpaceEvent(int serializationSize, SpaceValueEvent parentEvent) {
        BUFFER_SIZE = serializationSize;
        parentSpaceEvent = parentEvent;
        init();
    }

    /**
     * Little-endian order governs multi-byte reads and writes on this buffer only; a buffer passed
     * to setSerializedData keeps its own order.
     */
    private void init() {
        serializedData = ByteBuffer.allocate(BUFFER_SIZE);
        serializedData.order(ByteOrder.LITTLE_ENDIAN);
    }

    @Override
    public void setObjectType(Class objectType) {
        this.objectType = objectType;
    }

    @Override
    public Class getObjectType() {
        return objectType;
    }

    public String getSpaceName() {
        return spaceName;
    }

    public void setSpaceName(String spaceName) {this.spaceName = spaceName;}

    @Override
    public SpaceEntity getEntity() {
        return entity;
    }

    /**
     * Held as a plain reference with no annotation; reset drops it.
     */
    @Override
    public void setEntity(SpaceEntity entity) {
        this.entity = entity;
    }

    public ByteBuffer getSerializedData() {
        return serializedData;
    }

    /**
     * Replaces the pre-allocated buffer; reset then clears the replacement, and a null here makes
     * reset throw NullPointerException.
     */
    public void setSerializedData(ByteBuffer serializedData) {
        this.serializedData = serializedData;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public SerializationHandler.Operation getOperation() {
        return operation;
    }

    public void setOperation(SerializationHandler.Operation operation) {
        this.operation = operation;
    }

    public boolean isUpsert() {
        return upsert;
    }

    public void setUpsert(boolean upsert) {
        this.upsert = upsert;
    }

    public ByteBuffer getSerializedUpsertData() {
        return serializedUpsertData;
    }

    public void setSerializedUpsertData(ByteBuffer serializedUpsertData) {
        this.serializedUpsertData = serializedUpsertData;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCorrelationId() {
        return correlationId;
    }

    public void setCorrelationId(String correlationId) {
        this.correlationId = correlationId;
    }

    public Class<? extends SerializationView> getSerializationView() {
        return serializationView;
    }

    public void setSerializationView(Class<? extends SerializationView> serializationView) {
        this.serializationView = serializationView;
    }

    public ReliabilityLevel getReliabilityLevel() {
        return reliabilityLevel;
    }

    public void setReliabilityLevel(ReliabilityLevel reliabilityLevel) {
        this.reliabilityLevel = reliabilityLevel;
    }

    public long getObjectVersion() {
        return objectVersion;
    }

    public void setObjectVersion(long objectVersion) {
        this.objectVersion = objectVersion;
    }

    public int getAppEventCode() {
        return appEventCode;
    }

    public void setAppEventCode(int appEventCode) {
        this.appEventCode = appEventCode;
    }

    @Override
    public TransactionLog getTransactionLog() {
        return transactionLog;
    }

    @Override
    public void setTransactionLog(TransactionLog transactionLog) {
        this.transactionLog = transactionLog;
    }

    @Override
    public String toString() {
        return "InternalSpaceEvent{" +
                "spaceName='" + spaceName + '\'' +
                ", namespace='" + namespace + '\'' +
                ", operation=" + operation +
                ", upsert=" + upsert +
                ", id='" + id + '\'' +
                ", reliabilityLevel=" + reliabilityLevel +
                ", serializationView=" + serializationView +
                ", objectVersion=" + objectVersion +
                ", correlationId='" + correlationId +
                ", appEventCode=" + appEventCode +
                ", persisted=" + persisted +
                ", cacheable=" + cacheable +
                ", cacheKey=" + cacheKey +
                ", sendNotification=" + sendNotification +
                '}';
    }

    /**
     * Clears routing fields to null, zeroes version and event code, restores default reliability
     * and view, and sets persisted, cacheable and sendNotification to true. The buffer is cleared
     * rather than replaced; serializedUpsertData, BUFFER_SIZE and parentSpaceEvent are not
     * touched.
     */
    @Override
    public void reset() {
        spaceName = null;
        serializedData.clear();
        namespace = null;
        operation = null;
        upsert = false;
        id = null;
        reliabilityLevel = ReliabilityLevel.PRIMARY_RELIABILITY;
        serializationView = DefaultSerializationView.class;
        objectVersion = 0;
        appEventCode = 0;
        correlationId = null;
        objectType = null;
        transactionLog = null;
        persisted = true;
        cacheable = true;
        cacheKey = null;
        cacheManager = null;
        exceptionCallBack = null;
        sendNotification = true;
        entity = null;
    }

    @Override
    public void setPersisted(boolean persisted) {
        this.persisted = persisted;
    }

    @Override
    public boolean isPersisted() {
        return this.persisted;
    }

    @Override
    public boolean isCacheable() {
        return cacheable;
    }

    @Override
    public void setCacheable(boolean cacheable) {
        this.cacheable = cacheable;
    }

    public SpaceValueEvent getParentSpaceEvent() {
        return parentSpaceEvent;
    }

    @Override
    public String getCacheKey() {
        return cacheKey;
    }

    @Override
    public void setCacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
    }

    public CacheManager getCacheManager() {
        return cacheManager;
    }

    /**
     * Not annotated; reset sets it to null.
     */
    public void setCacheManager(CacheManager cacheManager) {
        this.cacheManager = cacheManager;
    }

    @Override
    public boolean isSendNotification() {
        return sendNotification;
    }

    @Override
    public void setSendNotification(boolean sendNotification) {
        this.sendNotification = sendNotification;
    }

    @Override
    public ExceptionCallback getExceptionCallBack() {
        return exceptionCallBack;
    }

    /**
     * reset clears this, so each reuse starts with no callback until one is set again.
     */
    @Override
    public void setExceptionCallBack(ExceptionCallback exceptionCallBack) {
        this.exceptionCallBack = exceptionCallBack;
    }

}
