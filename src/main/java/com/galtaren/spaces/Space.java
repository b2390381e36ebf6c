/*
 * Holds a space's name, store name and owning metaspace, set by a package-private constructor.
 */
package com.galtaren.spaces;

public class Space {
    String spaceName;
    String storeName;
    Metaspace metaSpace;    
    
    Space(String spaceName, Metaspace metaSpace, String storeName) {
        this.spaceName = spaceName;
        this.metaSpace = metaSpace;
        this.storeName = storeName;
    }
}
