/*
 * Stores SpaceEntity objects by string key; init prepares it from a MetaspaceConfig.
 */
package com.galtaren.spaces;

public interface CacheManager {
    // set
    public void put(String key, SpaceEntity spaceEntity);

    // get
    public SpaceEntity get(String key);

    public SpaceEntity remove(String key);

    public void init(MetaspaceConfig config);
    

    public int getSize();

}
