package com.galtaren.spaces.monitor;

/**
 * Defines an interface to be implemented for monitoring agents
 *
 */
public interface MonitorAgent extends Runnable{
    /**
     * Stops the agent; the run loop started through Runnable is expected to end after this call.
     */
    public void stop();
}
