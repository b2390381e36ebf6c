/*
 * Handler contract for SpaceValueEvent subtypes: request start and end, per-event handling with
 * sequence and batch-end flag.
 */
package com.galtaren.spaces;

public interface EventHandler <T extends SpaceValueEvent>{

    public void requestStart() throws Exception;

    public void requestDone() throws Exception;

    public void onEvent(T event, long sequence, boolean endOfBatch) throws Exception;

    public void reInitializeConnectionsforMyThread();
}
