package com.galtaren.spaces;

import com.galtaren.spaces.serialize.SerializationHandler;
import com.galtaren.spaces.txn.TransactionLog;

import java.nio.ByteBuffer;

/**
 * This is the interface used to pass the event information 
 * across the app, infra, usc and other spaces layers
 */
public interface SpaceEvent extends ApplicationSpaceEvent {
    
    /**
     * Class of the object this event carries.
     */
    public Class getObjectType();
    public void setObjectType(Class objectType);
    
    /**
     * Represents the serialized data of the object 
     * being stored to the SpaceDatastore.
     * 
     * @return buffer of serialized data 
     */
    public ByteBuffer getSerializedData();
    
    /**
     * Represents the serialized data of the object 
     * being stored to the SpaceDatastore.
     */
    public void setSerializedData(ByteBuffer serializedData);
    
    
    /**
     * Represents the namespace of the space
     * being stored to the SpaceDatastore.
     * 
     * @return the namespace name 
     */
    public String getNamespace();
    
    /**
     * Represents the namespace of the space
     * being stored to the SpaceDatastore.
     */
    public void setNamespace(String namespace);
    
    
    
    /**
     * Represents the serialized upsert data of the object 
     * being stored to the SpaceDatastore.
     * 
     * @return buffer of serialized data 
     */
    public ByteBuffer getSerializedUpsertData();
    
    /**
     * Represents the serialized upsert data of the object 
     * being stored to the SpaceDatastore.
     */
    public void setSerializedUpsertData(ByteBuffer serializedData);
    
    /**
     * True if operation is an upsert.
     * 
     * @return
     */
    public boolean isUpsert();
    
    /**
     * True if operation is an upsert.
     */
    public void setUpsert(boolean isUpsert);
    
    /**
     * The identifier of the entity being persisted. 
     *
     * @return The String representation of the id
     */
    public String getId();
    
    /**
     * The identifier of the entity being persisted. 
     */
    public void setId(String id);
    
    /**
     * The correlationId associated with the entity being persisted. 
     *
     * @return The String representation of the correlation id
     */
    public String getCorrelationId();
    
    /**
     * The correlationId associated with the entity being persisted. 
     */
    public void setCorrelationId(String correlationId);
    
    

    /**
     * The SerializationHandler.Operation on the event
     *
     * @return The SerializationHandler.Operation for this event
     */
    public SerializationHandler.Operation getOperation();
    
    /**
     * The SerializationHandler.Operation on the event
     */
    public void setOperation(SerializationHandler.Operation operation);
    
    
    /**
     * The transaction log for the event
     *
     * @return The transaction log for this event
     */
    public TransactionLog getTransactionLog();
    
    /**
     * The transaction log for the event
     */
    public void setTransactionLog(TransactionLog transactionLog);
    
    /**
     * Marks whether the event has been persisted.
     */
    public void setPersisted(boolean persisted);
    
    /**
     * Whether the event has been persisted.
     */
    public boolean isPersisted();
    
    /**
     * resets the element in the ring buffer after its been consumed.
     * Any and all references should be reset so the ring buffer can reuse
     * this and the references can be garbage collected appropriately.
     */
    public void reset();
    
    /**
     * gets the parent SpaceValueEvent.  The {@link SpaceEvent} only makes sense in the 
     * context of a containing {@link SpaceValueEvent}.  This getter provides access back
     * to the parent so its correlationId, operation, etc. can be read.
     */
    public SpaceValueEvent getParentSpaceEvent();
    
    
    /**
     * sets the cacheManager of the metaspace of which this is an event of
     *
     * @param cacheManager
     */
    public void setCacheManager(final CacheManager cacheManager);


    /**
     * retrieves the cache manager of this event
     * @return
     */
    CacheManager getCacheManager();

    /**
     * sets the exception call back
     * @param exceptionCallBack
     */
    void setExceptionCallBack(ExceptionCallback exceptionCallBack);

    /**
     * Returns the exception callback set through setExceptionCallBack.
     */
    ExceptionCallback getExceptionCallBack();
}
