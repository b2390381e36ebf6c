/*
 * Handle on a connected cluster that reports its state and hands out metaspace handles.
 */
package com.galtaren.spaces.spi;

public interface MetaspaceCluster {

    String getName();

    boolean isActive();

    boolean isMaster();

    MetaspaceHandle getMetaspaceHandle(String name, String namespace);

    void disconnect();

    void refreshMetadata();
}
