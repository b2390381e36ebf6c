/*
 * Pairs a reliability level with a correlation id and keeps one shared default per level whose id
 * is null.
 */
package com.galtaren.spaces;

import java.util.EnumMap;

public final class SpaceCorrelation {
    ReliabilityLevel reliabilityLevel;
    String correlationId;
    
    /**
     * The static block puts one entry per ReliabilityLevel value, so every level finds a default.
     */
    static EnumMap<ReliabilityLevel, SpaceCorrelation> defaultCorrelation = 
            new EnumMap<ReliabilityLevel, SpaceCorrelation>(ReliabilityLevel.class);
    static {
        for(ReliabilityLevel current : ReliabilityLevel.values()) {
            defaultCorrelation.put(current, new SpaceCorrelation(current,null));
        }
    }
    
    
    public SpaceCorrelation(ReliabilityLevel rLevel, String correlationId) {
        this.reliabilityLevel = rLevel;
        this.correlationId = correlationId;
    }
    public String getCorrelationId() {
        return correlationId;
    }
    
    public ReliabilityLevel getReliabilityLevel() {
        return reliabilityLevel;
    }
    
    /**
     * Hands out the shared instance rather than a new one; a null level returns null.
     */
    public static SpaceCorrelation getDefaultSpaceCorrelation(ReliabilityLevel eLevel) {
        return defaultCorrelation.get(eLevel);
    }

    
    
}
