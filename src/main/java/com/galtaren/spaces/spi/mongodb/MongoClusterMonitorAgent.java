/*
 * Keeps one status document per server in the STATUS collection of a prefixed MONITOR database. It
 * upserts that document on every scheduled run and once more on stop. The constructor builds the
 * document and its _id query once. Each run refreshes the modification time and the hot and error
 * file counts in that same shared document, writes it, and then reports the cluster to the
 * lifecycle manager as available or unavailable, depending on whether the write succeeded. stop
 * adds a stop time under lt before its final write.
 */
package com.galtaren.spaces.spi.mongodb;

import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;
import com.galtaren.spaces.Metaspaces;
import com.galtaren.spaces.ServerStatusEvent;
import com.galtaren.spaces.lifecycle.ClusterLifeCycleEvent;
import com.galtaren.spaces.lifecycle.ClusterLifeCycleManager;
import com.galtaren.spaces.monitor.MonitorAgent;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.Mongo;
import com.mongodb.WriteConcern;

public class MongoClusterMonitorAgent implements MonitorAgent
{
	private static Log log = LogFactory.getLog(MongoClusterMonitorAgent.class);
	private static final String DB_NAME = "MONITOR";
	private static final String COLL_NAME = "STATUS";
	private final Mongo mongo;
	private final String clusterName;
	private final ServerStatusEvent serverStatusInfo;
	private final String dbName;
	private final BasicDBObject dbObject;
	private final BasicDBObject queryObject;
	
	public MongoClusterMonitorAgent(Mongo mongo, String clusterName,
			ServerStatusEvent serverStatus, String mongoPrefix) {
		this.mongo = mongo;
		this.clusterName = clusterName;
		this.serverStatusInfo = serverStatus;
		// For example, a prefix of app gives the database name app_MONITOR.
		this.dbName = mongoPrefix+"_"+DB_NAME;
		this.dbObject = populateServerInfo(serverStatusInfo);
		this.queryObject = new BasicDBObject();
		this.queryObject.put("_id", serverStatus.get_id());
	}
	private BasicDBObject populateServerInfo(ServerStatusEvent serverStatus){
		BasicDBObject obj = new BasicDBObject();
		obj.put("_id", serverStatus.get_id());
		obj.put("it", serverStatus.getStartTime());
		obj.put("st", serverStatus.getStatus());
		obj.put("vst", serverStatus.getVirtualServerType());
		obj.put("lmt", serverStatus.getLastModifiedTime());
		obj.put("host", serverStatus.getHostName());
		obj.put("port", serverStatus.getPort());
		obj.put("hfc", Metaspaces.getInstance().getHotFileCount());
		obj.put("efc", Metaspaces.getInstance().getErrorFileCount());
		return obj;
	}
	
	@Override
	public void stop() {
		try {
			this.serverStatusInfo.setStopTime(System.currentTimeMillis());
			dbObject.put("lt", this.serverStatusInfo.getStopTime());
			DBCollection dbCollection = mongo.getDB(dbName).getCollection(
					COLL_NAME);
			// Upserts (true) a single document (false) matched by _id, so the first write creates
			// the status entry and later writes replace it; with WriteConcern.SAFE a failed write
			// throws here and is only logged.
			dbCollection.update(queryObject, dbObject, true, false,
					WriteConcern.SAFE);
		} catch (Exception ex) {
			log.error("Unable to write to mongo.", ex);
		}
	}

	@Override
	public void run() {
		// Starts as UNAVAILABLE and is switched to AVAILABLE only after the write succeeds, so any
		// exception leaves the cluster reported as unavailable; the event is sent in both cases.
		ClusterLifeCycleEvent clusterLifeCycleEvent = new ClusterLifeCycleEvent();
		clusterLifeCycleEvent.setClusterName(clusterName);
		clusterLifeCycleEvent.setEventType(ClusterLifeCycleEvent.LifeCycleEventType.UNAVAILABLE);
		try {
			this.serverStatusInfo.setLastModifiedTime(System
					.currentTimeMillis());
			dbObject.put("lmt", this.serverStatusInfo.getLastModifiedTime());
			dbObject.put("hfc", Metaspaces.getInstance().getHotFileCount());
			dbObject.put("efc", Metaspaces.getInstance().getErrorFileCount());

			DBCollection dbCollection = mongo.getDB(dbName).getCollection(
					COLL_NAME);
			dbCollection.update(queryObject, dbObject, true, false,
					WriteConcern.SAFE);
			clusterLifeCycleEvent.setEventType(ClusterLifeCycleEvent.LifeCycleEventType.AVAILABLE);
		} catch (Exception ex) {
			log.error("Unable to write to mongo", ex);
		}
		ClusterLifeCycleManager.getInstance().handleClusterEvent(clusterLifeCycleEvent);
	}
}
