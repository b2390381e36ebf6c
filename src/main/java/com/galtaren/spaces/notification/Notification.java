package com.galtaren.spaces.notification;

import com.galtaren.spaces.serialize.BooleanSerializer;
import com.galtaren.spaces.serialize.ClassNameSerializer;
import com.galtaren.spaces.serialize.ClassSerializer;
import com.galtaren.spaces.serialize.EnumSerializer;
import com.galtaren.spaces.serialize.FieldSerializer;
import com.galtaren.spaces.serialize.LongSerializer;
import com.galtaren.spaces.serialize.NumberSerializer;
import com.galtaren.spaces.serialize.ObjectSerializer;
import com.galtaren.spaces.serialize.SerializationView;
import com.galtaren.spaces.serialize.StringSerializer;

import java.io.Serializable;
import java.nio.ByteBuffer;

/**
 * This class defines a structure to be carried on the network.
 *
 */
@ClassSerializer(name = "ntf")
public class Notification<T> implements Serializable, Cloneable {
    /**
     * Unique identification of this notification on the server.
     */
    @FieldSerializer(shortName = "sId", serializeUsing = StringSerializer.class)
    private String serverUniqueId;
    @FieldSerializer(shortName = "ms", serializeUsing = StringSerializer.class)
    private String metaspace;
    @FieldSerializer(shortName = "ns", serializeUsing = StringSerializer.class)
    private String namespace;
    @FieldSerializer(shortName = "s", serializeUsing = StringSerializer.class)
    private String space;
    @FieldSerializer(shortName = "sn", serializeUsing = StringSerializer.class)
    private String serverName;
    @FieldSerializer(shortName = "vsn", serializeUsing = StringSerializer.class)
    private String virtualServerName;
    @FieldSerializer(shortName = "ev", serializeUsing = StringSerializer.class)
    private String event;
    @FieldSerializer(shortName = "oId", serializeUsing = StringSerializer.class)
    private String objectId;
    @FieldSerializer(shortName = "dots", serializeUsing = ClassNameSerializer.class)
    private Class dataObjectType;
    /**
     * The correlation id of this notification.
     */
    @FieldSerializer(shortName = "cId", serializeUsing = StringSerializer.class)
    private String correlationId;
    /**
     * This is the actual data
     */
    private T data;
    /**
     * the dataType
     */
    @FieldSerializer(shortName = "dt", serializeUsing = EnumSerializer.class)
    private DataType dataType;
    @FieldSerializer(shortName = "aec", serializeUsing = NumberSerializer.class)
    private int appEventCode;
    @FieldSerializer(shortName = "ov", serializeUsing = LongSerializer.class)
    private long objectVersion;
    /**
     * This defines which view is being serialized in this notification.
     * eg. <Push> or <Pull> etc.
     */
    @FieldSerializer(shortName = "sv", serializeUsing = ClassNameSerializer.class)
    private Class<? extends SerializationView> serializationView;

    /**
     * The metrics that are calculated for the notification performance.
     */
    @FieldSerializer(shortName = "npm", serializeUsing = ObjectSerializer.class)
    private NotificationPerformanceMetrics performanceMetrics = new NotificationPerformanceMetrics();

    /**
     * This should be set to true if the notification has to be ignored at the client end.
     */
    @FieldSerializer(shortName = "in", serializeUsing = BooleanSerializer.class)
    private Boolean ignoreNotification = false;

    /**
     * Message Size.
     */
    private static final int MESSAGE_SIZE = 8192;

    /**
     * The transient payload object.
     */
    private transient Object payloadObject;

    /**
     * The transient complete object.
     */
    private transient Object completeObject;

    /**
     * The metrics that are calculated for the notification handler.
     */
    private transient NotificationHandlerPerformanceMetrics handlerPerformanceMetrics;


    /**
     * Is redeliver.
     */
    private transient boolean redelivered = false;

    /**
     * Name of the handler group.
     */
    private transient String handlerGroup;


    public enum DataType {
        OBJECT("Object"), BYTEBUFFER_JSON("JSON"), BYTEBUFFER_BSON("BSON");
        private String description;

        DataType(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }

    }

    public Notification(final String metaspace, final String namespace, final String space, final String event) {
        super();
        this.metaspace = metaspace;
        this.namespace = namespace;
        this.space = space;
        this.event = event;
    }

    /**
     * The no-arg constructor creates a BSON notification with an empty 8192-byte buffer, which
     * deserialization and clone fill in.
     */
    public Notification() {
        super();
        this.setDataType(DataType.BYTEBUFFER_BSON);
        this.setData((T) ByteBuffer.allocate(MESSAGE_SIZE));
    }

    public Notification(final T data) {
        this.setDataType(DataType.BYTEBUFFER_BSON);
        this.setData(data);
    }

    public Notification(final DataType dataType, final T data) {
        this.setDataType(dataType);
        this.setData(data);
    }

    /**
     * @return the dataType
     */
    public DataType getDataType() {
        return dataType;
    }

    /**
     * @param dataType the dataType to set
     */
    public void setDataType(final DataType dataType) {
        this.dataType = dataType;
    }

    /**
     * @return the data
     */
    public T getData() {
        return data;
    }

    /**
     * @param data the data to set
     */
    public void setData(final T data) {
        this.data = data;
    }

    /**
     * @return the metaspace
     */
    public String getMetaspace() {
        return metaspace;
    }

    /**
     * @param metaspace the metaspace to set
     */
    public void setMetaspace(final String metaspace) {
        this.metaspace = metaspace;
    }

    /**
     * @return the namespace
     */
    public String getNamespace() {
        return namespace;
    }

    /**
     * @param namespace the namespace to set
     */
    public void setNamespace(final String namespace) {
        this.namespace = namespace;
    }

    /**
     * @return the space
     */
    public String getSpace() {
        return space;
    }

    /**
     * @param space the space to set
     */
    public void setSpace(final String space) {
        this.space = space;
    }

    /**
     * @return the event
     */
    public String getEvent() {
        return event;
    }

    /**
     * @param event the event to set
     */
    public void setEvent(final String event) {
        this.event = event;
    }

    /**
     * @return the objectId
     */
    public String getObjectId() {
        return objectId;
    }

    /**
     * @param objectId the objectId to set
     */
    public void setObjectId(final String objectId) {
        this.objectId = objectId;
    }


    /**
     * Application event status code.
     *
     * @return the appEventCode
     */
    public int getAppEventCode() {
        return appEventCode;
    }

    /**
     * Sets application event code.
     *
     * @param appEventCode the appEventCode to set
     */
    public void setAppEventCode(final int appEventCode) {
        this.appEventCode = appEventCode;
    }


    /**
     * @return the version
     */
    public long getObjectVersion() {
        return objectVersion;
    }

    /**
     * @param version the version
     */
    public void setObjectVersion(final long version) {
        this.objectVersion = version;
    }

    /**
     * This method returns the Serialization View to be used for serializing this notification object.
     *
     * @return Serialization view class
     */
    public Class<? extends SerializationView> getSerializationView() {
        return serializationView;
    }

    /**
     * This method sets the Serialization View to be used for serializing this notification object.
     *
     * @param serializationView the view
     */
    public void setSerializationView(final Class<? extends SerializationView> serializationView) {
        this.serializationView = serializationView;
    }

    /**
     * Returns true if this notification is to be ignored.
     *
     * @return true if this notification is to be ignored
     */
    public Boolean getIgnoreNotification() {
        return ignoreNotification;
    }

    /**
     * Sets the flag
     * @param ignoreNotification the ignoreNotification
     */
    public void setIgnoreNotification(final Boolean ignoreNotification) {
        this.ignoreNotification = ignoreNotification;
    }

    @Override
    public String toString() {
        return "Notification{" + "sId=" + serverUniqueId + ", ms=" + metaspace + ", ns=" + namespace + ", s=" + space + ", sn="
               + serverName + ", vsn=" + virtualServerName + ", ev=" + event
               + ", oId=" + objectId + ", dots=" + dataObjectType + ", cId=" + correlationId
               + ", dta=" + dataType + ",aec=" + appEventCode + ",ov=" + objectVersion + ",sv=" + serializationView
               + ",in=" + ignoreNotification + ",hg=" + handlerGroup + '}';
    }

    /**
     * Method to clean up the notification object
     */
    public void reset() {
        this.setServerUniqueId(null);
        this.setServerName(null);
        this.setVirtualServerName(null);
        this.setEvent(null);
        this.setMetaspace(null);
        this.setNamespace(null);
        this.setObjectId(null);
        this.setSpace(null);
        this.setCorrelationId(null);
        this.setSerializationView(null);
        this.setObjectVersion(0);
        this.setAppEventCode(0);
        this.setIgnoreNotification(false);
        this.payloadObject = null;
        this.completeObject = null;
        this.handlerPerformanceMetrics = null;
        this.redelivered = false;
        this.handlerGroup = null;
        // The performance metrics object is reset in place, not replaced; after clone it is
        // shared, so a reset affects both copies.
        this.performanceMetrics.reset();

        this.setDataObjectType(null);
        //If it is a byte buffer, clear it.
        if (!DataType.OBJECT.equals(this.getDataType()) && this.getData() instanceof ByteBuffer) {
            ((ByteBuffer) this.getData()).clear();
        } else {
            this.setData(null);
        }
    }

    /**
     * Returns the class of the object sent in this notification
     *
     * @return Class of object
     */
    public Class getDataObjectType() {
        return dataObjectType;
    }

    /**
     * Sets the class type of the object being sent in this notification.
     *
     * @param dataObjectType the object type
     */
    public void setDataObjectType(final Class dataObjectType) {
        this.dataObjectType = dataObjectType;
    }

    /**
     * Returns the correlation id of the notification.
     *
     * @return correlation id
     */
    public String getCorrelationId() {
        return correlationId;
    }

    /**
     * Sets the correlation id for this notification
     *
     * @param correlationId the id
     */
    public void setCorrelationId(final String correlationId) {
        this.correlationId = correlationId;
    }

    /**
     * Get the server ID
     *
     * @return server id
     */
    public String getServerUniqueId() {
        return serverUniqueId;
    }

    /**
     * Set the server ID
     *
     * @param serverUniqueId the id
     */
    public void setServerUniqueId(final String serverUniqueId) {
        this.serverUniqueId = serverUniqueId;
    }

    /**
     * Creates a copy of the object
     * @return the new object
     * @throws CloneNotSupportedException if the cloning fails
     */
    @Override
    protected Notification clone() throws CloneNotSupportedException {
        // The copy is built field by field instead of with super.clone. Transient payload,
        // complete object, handler metrics and the redelivered flag are not copied.
        Notification newObject = new Notification();
        newObject.setCorrelationId(this.getCorrelationId());
        newObject.setDataObjectType(this.getDataObjectType());
        newObject.setDataType(this.getDataType());
        newObject.setEvent(this.getEvent());
        newObject.setMetaspace(this.getMetaspace());
        newObject.setNamespace(this.getNamespace());
        newObject.setObjectId(this.getObjectId());
        newObject.setServerUniqueId(this.getServerUniqueId());
        newObject.setSpace(this.getSpace());
        newObject.setAppEventCode(this.getAppEventCode());
        newObject.setSerializationView(this.getSerializationView());
        newObject.setObjectVersion(this.getObjectVersion());
        newObject.setIgnoreNotification(this.getIgnoreNotification());
        newObject.setServerName(this.getServerName());
        newObject.setVirtualServerName(this.getVirtualServerName());
        // The metrics object is shared, not copied; timings set on one copy show in the other.
        newObject.setPerformanceMetrics(this.getPerformanceMetrics());
        newObject.setHandlerGroup(this.getHandlerGroup());
        // Buffer data is copied into the fresh 8192-byte buffer up to the source limit. A limit
        // above 8192 throws BufferOverflowException. flip makes the copy readable from position 0.
        if (this.data instanceof ByteBuffer) {
            ((ByteBuffer) newObject.getData()).put(((ByteBuffer) this.getData()).array(), 0, ((ByteBuffer) this.getData())
                .limit());
            ((ByteBuffer) newObject.getData()).flip();
        } else {
            // Data that is not a buffer is shared by reference with the copy.
            newObject.setData(this.getData());
        }
        return newObject;
    }

    /**
     * Returns the transient reference to the complete object
     *
     * @return the transient complete object
     */
    public Object getCompleteObject() {
        return completeObject;
    }

    /**
     * Sets the transient complete object
     *
     * @param completeObject object
     */
    public void setCompleteObject(final Object completeObject) {
        this.completeObject = completeObject;
    }

    /**
     * Returns the performance metrics.
     *
     * @return Performance metrics
     */
    public NotificationHandlerPerformanceMetrics getHandlerPerformanceMetrics() {
        return handlerPerformanceMetrics;
    }

    /**
     * Set the handler performance metrics.
     *
     * @param handlerPerformanceMetrics transient metrics
     */
    public void setHandlerPerformanceMetrics(
        final NotificationHandlerPerformanceMetrics handlerPerformanceMetrics) {
        this.handlerPerformanceMetrics = handlerPerformanceMetrics;
    }

    /**
     * If this is a redelivered message.
     *
     * @return true if redelivered.
     */
    public boolean isRedelivered() {
        return redelivered;
    }

    /**
     * Sets the redelivered messages flag.
     *
     * @param redelivered true if redelivered.
     */
    public void setRedelivered(final boolean redelivered) {
        this.redelivered = redelivered;
    }

    /**
     * Returns the name of the handler group.
     * @return  name of the handler group.
     */
    public String getHandlerGroup() {
        return handlerGroup;
    }

    /**
     * Set the name of the handler group.
     * @param handlerGroup the handler
     */
    public void setHandlerGroup(final String handlerGroup) {
        this.handlerGroup = handlerGroup;
    }

    /**
     * Returns the performance metrics object.
     * @return the performance metrics.
     */
    public NotificationPerformanceMetrics getPerformanceMetrics() {
        return performanceMetrics;
    }

    /**
     * Set the performance metrics object.
     *
     * @param performanceMetrics metrics.
     */
    public void setPerformanceMetrics(
        final NotificationPerformanceMetrics performanceMetrics) {
        this.performanceMetrics = performanceMetrics;
    }

    /**
     * Returns the notification submitting server name.
     * @return submitting server name.
     */
    public String getServerName() {
        return serverName;
    }


    /**
     * Sets the notification submitting server name.
     * @param serverName submitting server name.
     */
    public void setServerName(final String serverName) {
        this.serverName = serverName;
    }

    /**
     * Returns the notification submitting virtual server name.
     * @return the name .
     */
    public String getVirtualServerName() {
        return virtualServerName;
    }

    /**
     * Sets the notification submitting virtual server name.
     *
     * @param virtualServerName virtual server name.
     */
    public void setVirtualServerName(final String virtualServerName) {
        this.virtualServerName = virtualServerName;
    }
}
