/*
 * Groups a reliability level with a flag for enforcing the shard key.
 */
package com.galtaren.spaces;

public class SpaceConfiguration {
    ReliabilityLevel reliabilityLevel;
    boolean enforceShardKey;
}
