/*
 * Mutable ApplicationSpaceEvent holder that a caller fills through setters before passing it on,
 * for example to Metaspace.save. It holds no logic: each getter returns what its setter stored,
 * and unset fields keep the defaults declared on them. toString prints every field except entity.
 */
package com.galtaren.spaces;

import com.galtaren.spaces.serialize.DefaultSerializationView;
import com.galtaren.spaces.serialize.SerializationView;

public class DefaultSpaceEvent implements ApplicationSpaceEvent {

    private String spaceName;
    private SpaceEntity entity;
    /**
     * Starts at PRIMARY_RELIABILITY, so an event whose level is never set still carries a non-null
     * level.
     */
    private ReliabilityLevel reliabilityLevel = ReliabilityLevel.PRIMARY_RELIABILITY;
    private String cacheKey;

    /**
     * Holds the view class, not an instance, and defaults to DefaultSerializationView.
     */
    private Class<? extends SerializationView> serializationView = DefaultSerializationView.class;
    /**
     * Starts at 1, unlike InternalSpaceEvent, whose objectVersion starts at 0.
     */
    private long objectVersion = 1;
    private int appEventCode;
    /**
     * Both flags start true, so caching and notification stay on unless setCacheable(false) or
     * setSendNotification(false) is called.
     */
    private boolean cacheable = true;
    private boolean sendNotification = true;

    public String getSpaceName() {
        return spaceName;
    }

    public void setSpaceName(String spaceName) {
        this.spaceName = spaceName;
    }

    public SpaceEntity getEntity() {
        return entity;
    }

    /**
     * Stores the reference as given; toString never prints it.
     */
    public void setEntity(SpaceEntity object) {
        this.entity = object;
    }

    public Class<? extends SerializationView> getSerializationView() {
        return serializationView;
    }

    public void setSerializationView(Class<? extends SerializationView> serializationView) {
        this.serializationView = serializationView;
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

    public ReliabilityLevel getReliabilityLevel() {
        return reliabilityLevel;
    }

    public void setReliabilityLevel(ReliabilityLevel reliabilityLevel) {
        this.reliabilityLevel = reliabilityLevel;
    }

    public String getCacheKey() {
        return cacheKey;
    }

    public void setCacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
    }

    @Override
    public boolean isCacheable() {
        return cacheable;
    }

    @Override
    public void setCacheable(boolean cacheable) {
        this.cacheable = cacheable;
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
    public String toString() {
        return "DefaultSpaceEvent{" +
                "spaceName='" + spaceName + '\'' +
                ", reliabilityLevel=" + reliabilityLevel +
                ", serializationView=" + serializationView +
                ", objectVersion=" + objectVersion +
                ", appEventCode=" + appEventCode +
                ", cacheable=" + cacheable +
                ", cacheKey=" + cacheKey +
                ", sendNotification=" + sendNotification +
                '}';
    }
}
