package com.galtaren.spaces.spi;

/**
 * This interface is used to conduct Transactional operations on a Space. Currently these operations are only provided for
 * those Spaces which save Transactions to an Increment and be replayed.
 */
public interface SpaceHandle {

    /**
     * If your Space supports indepenedent transactional operations, you need to call this method to start the
     * transaction boundary
     */
    void startTransaction();

    /**
     * If your Space supports indepenedent transactional operations, you need to call this method to end the
     * transaction boundary
     */
    void endTransaction();

    /**
     * If your Space supports indepenedent transactional operations, you need to call this method to rollback the
     * tansactional boundaries if something happens
     */
    void rollback();
}
