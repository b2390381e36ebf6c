/*
 * Connects one configured cluster to MongoDB, hands out cached metaspace handles over that shared
 * connection, and starts the server status monitor. connect must run first. It parses the
 * semicolon-separated host:port URL, opens the Mongo client with pool settings taken from the
 * configuration, and schedules a MongoClusterMonitorAgent at the configured ping interval.
 * getMetaspaceHandle, disconnect and refreshMetadata all use the connection that connect sets.
 */
package com.galtaren.spaces.spi.mongodb;

import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;
import com.galtaren.spaces.ClusterConfig;
import com.galtaren.spaces.ConfigurationException;
import com.galtaren.spaces.MetaspaceException;
import com.galtaren.spaces.MetaspacesMonitor;
import com.galtaren.spaces.ServerStatusEvent;
import com.galtaren.spaces.SpacesException;
import com.galtaren.spaces.spi.MetaspaceCluster;
import com.galtaren.spaces.spi.MetaspaceHandle;
import com.mongodb.Mongo;
import com.mongodb.MongoOptions;
import com.mongodb.ServerAddress;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Represents a Cluster in MongoDB spaces implementation. Essentially a cluster contains links to all the Metaspaces belonging to it.
 *
 */
public class MongoDBCluster implements MetaspaceCluster
{

    private static Log log = LogFactory.getLog(MongoDBCluster.class);

    // The entry point for all connections to MongoDB
    protected Mongo connection;

    // Metaspace handles of this cluster, keyed by metaspace name
    protected ConcurrentHashMap<String, MetaspaceHandle> allMetaspaceHandles;

    final ClusterConfig clusterConfig;
    /**
     * Supplies the virtual server name and type, the Mongo prefix and the server URL that connect
     * reads.
     */
    final Properties globalProperties;
    
    public MongoDBCluster(ClusterConfig config, Properties properties)
    {
        allMetaspaceHandles = new ConcurrentHashMap<String, MetaspaceHandle>();
        this.clusterConfig = config;
        this.globalProperties =properties;
    }

    /**
     * Initialize the cluster from the configuration
     */
    public void connect() throws SpacesException
    {
        log.info("MongoDBCluster.connect() initializing with "+this.clusterConfig.toString());

        String url = clusterConfig.getUrl();
        // Thrown outside the try, so it reaches the caller as a ConfigurationException rather than
        // being wrapped.
        if (url == null)
        {
            throw new ConfigurationException("URL not defined in configuration for cluster: " + clusterConfig.getName());
        }

        try
        {
            List<ServerAddress> addressList = getServerAddressList(url);
            //if no valid address list, do not start!
            if(addressList.size() == 0){
            	log.error("NO VALID SERVER ADDRESS CONFIGURATION, PLEASE FIX THE CONFIGURATION AND RESTART THIS SERVER");
            	// Thrown inside the try, so the catch below wraps it in a MetaspaceException like
            	// any other connect failure.
            	throw new ConfigurationException("No valid server address in the URL for cluster: " + clusterConfig.getName());
            }
            connection = new Mongo(addressList, createMongoOptions(clusterConfig));
            //Create and schedule Monitor Agent
            String virtualServerName = this.globalProperties.getProperty("virtualServerName");
            String virtualServerType = this.globalProperties.getProperty("virtualServerType");
            String mongoPrefix = this.globalProperties.getProperty("mongodb.prefix");
            String serverURL = this.globalProperties.getProperty("IDC.Server.URL");
            
        	// Start time and last modified time share one timestamp, so a fresh status record
        	// shows no gap between them.
        	ServerStatusEvent serverStatusInfo = new ServerStatusEvent(virtualServerName,virtualServerType, serverURL);
        	long time = System.currentTimeMillis();
        	serverStatusInfo.setStartTime(time);
        	serverStatusInfo.setLastModifiedTime(time);
        	
        	// An initial delay of 0 makes the first status write and availability event happen at
        	// once; later runs follow one ping interval after the previous run ends.
        	MetaspacesMonitor.getInstance().scheduleWithFixedDelay(new MongoClusterMonitorAgent(connection, clusterConfig.getName(),
        	serverStatusInfo, mongoPrefix),0,clusterConfig.getPingIntervalInMs(), TimeUnit.MILLISECONDS);
            
            log.info("Connected to mongodb at url: " + url);
        }
        catch (Exception ex)
        {
            throw new MetaspaceException("Unable to connect to Cluster: " + url, ex);
        }
    }

    /**
     * Splits on ; and then on :, so "h1:27017;h2:27018" gives two addresses; an entry without
     * exactly one colon, or whose port does not parse, is logged and skipped, so the result may be
     * empty but is never null.
     */
    private List<ServerAddress> getServerAddressList(String url)
    {
        List<ServerAddress> addresses = new ArrayList<ServerAddress>();
        String[] serverlists = url.split(";");
        for(String current: serverlists){
            String[] hostAndPort = current.split(":");
            if(hostAndPort.length == 2){
            	try{
            		addresses.add(new ServerAddress(hostAndPort[0], Integer.parseInt(hostAndPort[1])));
            	}catch(Exception ex){
            		log.error("Error creating server address:- "+current+" will try to add any other in the list", ex);
            	}
            }else{
                log.error("Error tokenizing server address:- "+current+" will try to add any other in the list");
            }
        }
        return addresses;
    }

    @Override
    public String getName()
    {
        return clusterConfig.getName();
    }

    /**
     * @return If the cluster is active and ready to accept requests. Always true.
     */
    @Override
    public boolean isActive()
    {
        return true;
    }

    /**
     * @return Always false; this server is never the master
     */
    @Override
    public boolean isMaster()
    {
        return false;
    }

    @Override
    public MetaspaceHandle getMetaspaceHandle(String ns, String metaspaceName)
    {
        // First check if we have a handle already
        MetaspaceHandle metaspaceHandle = allMetaspaceHandles.get(metaspaceName);

        // If we do not have a metaspaceHandle create it. If another thread registered one first, that one is kept
        if (metaspaceHandle == null)
        {
            metaspaceHandle = new MongoDBMetaspaceHandle(connection, metaspaceName);
            allMetaspaceHandles.putIfAbsent(metaspaceName, metaspaceHandle);
        }

        // Reading the map again, rather than returning the local handle, makes two threads that
        // both missed the cache return the same stored handle.
        return allMetaspaceHandles.get(metaspaceName);
    }

    /**
     * The pool size per host is the read and write connection sizes added together, so 10 and 5
     * give 15; the connection timeout becomes the maximum wait for a pooled connection.
     */
    MongoOptions createMongoOptions(ClusterConfig clusterConfig){
        MongoOptions mo = new MongoOptions();
        int connectionPerHost = clusterConfig.getConnectionSize() + clusterConfig.getWriteConnectionSize();
        log.info("SETTING UP MongoDBCluster with CONNECTIONSIZE: "+connectionPerHost);
        mo.setConnectionsPerHost(connectionPerHost);
        mo.setMaxWaitTime(clusterConfig.getConnectionTimeoutInMs());
        return mo;
    }

    @Override
    public void disconnect()
    {
        // Closes the shared client that every handle from getMetaspaceHandle was built on.
        connection.close();
    }

    @Override
    public void refreshMetadata() {
        // Asks the router to reload its cached cluster metadata
        log.info("Refreshing cluster metadata");
        connection.getDB("admin").command("flushRouterConfig");
    }
}
