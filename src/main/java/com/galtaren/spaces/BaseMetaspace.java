/*
 * Supplies the fields and default answers that Metaspace implementations build on.
 * supportsTransaction is fixed at false, and a metaspace counts as read-only until
 * setReadOnly(false) is called. shutDown is an AtomicBoolean so threads can read and set it
 * atomically.
 */
package com.galtaren.spaces;

import com.galtaren.spaces.serialize.SerializationHandler;
import com.galtaren.spaces.spi.MetaspaceHandle;

import java.util.concurrent.atomic.AtomicBoolean;

//base class holding state shared by metaspaces
public abstract class BaseMetaspace implements Metaspace {
    protected MetaspaceHandle metaspaceHandle;

    protected ReliabilityLevel reliabilityLevel;

    protected int concurrencyFactor;

    protected SerializationHandler bsonSerializationHandler;
    protected SerializationHandler jsonSerializationHandler;

    protected AtomicBoolean shutDown = new AtomicBoolean(false);

    /**
     * Boxed, so it stays null until a subclass assigns it.
     */
    protected Boolean publishMetrics;

    protected String metaspaceName;
    protected boolean isReadOnly = true;

    @Override
    public String getMetspaceName() {
        return metaspaceName;
    }

    @Override
    public boolean supportsTransaction() {
        return false;
    }

    @Override
    public void setReadOnly(boolean flag) {
        isReadOnly = flag;
    }

    public boolean  isReadOnly() {
        return isReadOnly;
    }
}
