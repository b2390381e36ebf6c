/*
 * Bridges ring buffer events to a metaspace handle. Request start and done calls, and per-thread
 * connection reinitialisation, pass straight through to the handle. Each event without its error
 * flag is saved through the handle, and then its future, if it has one, is marked done.
 */
package com.galtaren.spaces;

import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;
import com.galtaren.spaces.concurrent.DefaultSpaceFuture;
import com.galtaren.spaces.spi.MetaspaceHandle;

/**
 * An event handler for the {@link SpaceValueEvent}s flowing through the disruptor.
 * 
 * 
 * @param <T>
 */
public class MetaspaceEventHandler<T extends SpaceValueEvent> implements EventHandler {
    final MetaspaceHandle mHandle;

    private static Log logger = LogFactory.getLog(MetaspaceEventHandler.class);

    public MetaspaceEventHandler(MetaspaceHandle mHandle) {
        this.mHandle = mHandle;
    }

    @Override
    public void requestStart() throws Exception {
        mHandle.requestStart();
    }

    @Override
    public void requestDone() throws Exception {
        mHandle.requestDone();
    }

    @Override
    public void onEvent(SpaceValueEvent event, long sequence, boolean endOfBatch) throws Exception {
        // Events flagged as errors are logged and dropped without saving, and their future is left
        // uncompleted.
        if (!event.isError()) {
            mHandle.save(event);
            // The future is completed only after save returns, so a save that throws leaves it
            // pending.
            if (event.getFuture() != null) {
                ((DefaultSpaceFuture) event.getFuture()).setDone();
            }
        }
        else {
            logger.error("Dropping event for metaspace " + event.getMetaspaceName() + " with Sequence: " + sequence
                    + " as error was set to true" + event);
        }
    }

    @Override
    public void reInitializeConnectionsforMyThread() {
        mHandle.reInitializeConnectionsforMyThread();
    }

}
