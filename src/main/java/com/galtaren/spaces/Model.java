/*
 * Entity contract exposing an identifier and an integer version number.
 */
package com.galtaren.spaces;

public interface Model {
	
    String getId();
    
    int getVersion();    

}
