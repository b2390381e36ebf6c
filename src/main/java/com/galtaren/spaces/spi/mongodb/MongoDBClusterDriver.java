/*
 * Creates and connects a MongoDBCluster for a given configuration; URL matching is not offered,
 * since acceptsURL returns false for every URL.
 */
package com.galtaren.spaces.spi.mongodb;

import com.galtaren.spaces.ClusterConfig;
import com.galtaren.spaces.spi.ClusterDriver;
import com.galtaren.spaces.spi.MetaspaceCluster;

import java.net.URL;
import java.util.Properties;

public class MongoDBClusterDriver implements ClusterDriver {
    @Override
    public boolean acceptsURL(URL url) {
        return false;
    }

    @Override
    public MetaspaceCluster connect(ClusterConfig config, Properties properties) {
        MongoDBCluster cluster =  new MongoDBCluster(config, properties);
        // Failures from connect propagate to the caller, and no cluster is returned.
        cluster.connect();
        return cluster;
    }
}
