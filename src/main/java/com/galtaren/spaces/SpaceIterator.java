package com.galtaren.spaces;

import java.util.Iterator;
import java.util.List;

/**
 * Defines an interface for iterating through a SpaceQuery.  
 * 
 */
public interface SpaceIterator<T> extends Iterator<T> {
    /**
     * Defines a batch-oriented approach for iterating through a SpaceQuery.
     * 
     * @return the next batch of elements
     */
    public List<T> nextBatch();
    
    /**
     * Releases whatever the iteration holds open.
     */
    public void close();

    /**
     * Number of elements the iteration covers.
     */
    public int count();
}
