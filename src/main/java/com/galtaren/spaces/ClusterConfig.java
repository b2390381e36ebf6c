/*
 * Holds one named cluster's settings as string properties and turns them into typed values on
 * demand. Each getter parses its property the first time it is called, falls back to a default
 * when the property is absent, and caches the result in a field. A value read once therefore stays
 * fixed, even if addProperty later changes that property. toString calls every getter, so it also
 * fills the cache and can throw if a numeric property does not parse.
 */
package com.galtaren.spaces;

import com.galtaren.spaces.spi.mongodb.MongoDBClusterDriver;

import java.util.Collections;
import java.util.Map;
import java.util.Properties;

public class ClusterConfig {
    /**
     * Property keys read by the getters below: CONNECTION_SIZE, WRITE_CONNECTION_SIZE and
     * CONNECTION_TIMEOUT_MS are parsed as int, and PING_INTERVAL as long.
     */
    public static final String DRIVER_CLASS_NAME = "className";
    public static final String URL = "url";
    public static final String PING_INTERVAL = "pingIntervalInMs";
    public static final String CONNECTION_SIZE = "connectionSize";
    public static final String WRITE_CONNECTION_SIZE = "writeConnectionSize";
    public static final String CONNECTION_TIMEOUT_MS = "connectionTimeoutInMs";

    final String name;
    private String url;
    private String driverClassName;
    private Long pingIntervalInMs;
    private Integer readConnectionSize;
    private Integer writeConnectionSize;
    private Integer connectionSize;
    private Integer connectionTimeoutInMs;
    final Properties properties = new Properties();

    public ClusterConfig(String name) {
        this.name = name;
    }

    public String getDriverClassName() {
        if (this.driverClassName == null) {
            // Without a className property, the MongoDB cluster driver class name is used.
            this.driverClassName = properties.getProperty(DRIVER_CLASS_NAME,
                    MongoDBClusterDriver.class.getName());
        }
        return this.driverClassName;
    }

    public Long getPingIntervalInMs() {
        if (this.pingIntervalInMs == null) {
            // Long.parseLong throws NumberFormatException on a non-numeric value. The field then
            // stays null, so the next call parses again.
            this.pingIntervalInMs = Long.parseLong(properties.getProperty(
                    PING_INTERVAL, "5000"));
        }
        return pingIntervalInMs;
    }

    public int getConnectionSize() {
        if (this.connectionSize == null) {
            this.connectionSize = Integer.parseInt(properties.getProperty(
                    CONNECTION_SIZE, "100"));
        }
        return connectionSize;
    }

    public Integer getWriteConnectionSize() {
        if (this.writeConnectionSize == null) {
            this.writeConnectionSize = Integer.parseInt(properties.getProperty(
                    WRITE_CONNECTION_SIZE, "15"));
        }
        return writeConnectionSize;
    }

    public Integer getConnectionTimeoutInMs() {
        if (this.connectionTimeoutInMs == null) {
            this.connectionTimeoutInMs = Integer.parseInt(properties.getProperty(
                    CONNECTION_TIMEOUT_MS, "30000"));
        }
        return connectionTimeoutInMs;
    }

    public String getUrl() {
        if (url == null) {
            this.url = properties.getProperty(URL, "localhost:27017");
        }
        return url;
    }


    @SuppressWarnings({"UnusedDeclaration"})
    public void addProperty(String key, String value) {
        properties.put(key, value);
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public Map getProperties() {
        // A read-only view over the live Properties, so later addProperty calls show through it.
        return Collections.unmodifiableMap(properties);
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "ClusterConfig{" +
                "name='" + getName() + '\'' +
                ", url='" + getUrl() + '\'' +
                ", driverClassName='" + getDriverClassName() + '\'' +
                ", pingIntervalInMs=" + getPingIntervalInMs() + //NOSONAR
                ", connectionSize=" + getConnectionSize() +
                ", writeConnectionSize=" + getWriteConnectionSize() +
                ", connectionTimeoutInMs=" + getConnectionTimeoutInMs() +
                '}';
    }
}
