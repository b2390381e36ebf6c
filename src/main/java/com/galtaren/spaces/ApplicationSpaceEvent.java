/*
 * Mutable event describing, through its accessors, a space name, the SpaceEntity involved, and the
 * serialization view to apply. It also carries per-event settings: an object version, an
 * application event code, a reliability level, whether and under which key to cache, and whether
 * to send a notification.
 */
package com.galtaren.spaces;

import com.galtaren.spaces.serialize.SerializationView;

public interface ApplicationSpaceEvent {
    public String getSpaceName();

    public void setSpaceName(String name);

    public SpaceEntity getEntity();

    public void setEntity(SpaceEntity entity);

    public Class<? extends SerializationView> getSerializationView();

    public void setSerializationView(Class<? extends SerializationView> serializationViewClz);

    public long getObjectVersion();

    public void setObjectVersion(long version);

    public int getAppEventCode();

    public void setAppEventCode(int appEventCode);

    public ReliabilityLevel getReliabilityLevel();

    public void setReliabilityLevel(ReliabilityLevel reliabilityLevel);

    public boolean isCacheable();

    public void setCacheable(boolean cacheable);

    public String getCacheKey();

    public void setCacheKey(String cacheKey);

    public boolean isSendNotification();

    public void setSendNotification(boolean sendNotification);
}
