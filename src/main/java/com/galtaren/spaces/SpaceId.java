package com.galtaren.spaces;

/**
 * Identifier used when placing and finding space entities.
 */
public interface SpaceId {
   
    /**
     * For use with the Sharding Strategy <br>
     * Currently the SpaceId can be of only 2 types String and Int.<br>
     * For String implementation, leave this method unimplemented, or return 0.  
     */
    public int getIdAsInt();
    
    /**
     * @return A String representation of the SpaceId
     */
    public String getId();

}
