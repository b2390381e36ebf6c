/*
 * Process-wide registry that builds clusters and metaspaces from a MetaspacesConfig and hands them
 * out by namespace and name. initialize connects each needed cluster once, through a driver class
 * loaded by name. It then instantiates each metaspace class by name. Every created metaspace is
 * registered in the global map, and namespaced ones also in a per-namespace map. While the
 * initialized flag is clear, getMetaspace may build a missing metaspace on demand from the stored
 * config; once it is set, getMetaspace only looks metaspaces up. shutdown stops and waits for all
 * metaspaces, stops transaction logs and the monitor, disconnects clusters and resets state so
 * initialize can run again.
 */
package com.galtaren.spaces;

import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;
import com.galtaren.spaces.spi.ClusterDriver;
import com.galtaren.spaces.spi.MetaspaceCluster;
import com.galtaren.spaces.spi.MetaspaceHandle;
import com.galtaren.spaces.spi.TransactionSupport;
import com.galtaren.spaces.txn.TxnLogReplayException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class Metaspaces {

	private static Log logger = LogFactory.getLog(Metaspaces.class);

	private Lock initializationLock = new ReentrantLock();

	private Metaspaces() {
	}

	/**
	 * Holder-class idiom: the JVM creates the single instance on the first getInstance call, and
	 * class initialization makes that creation thread-safe.
	 */
	private static class SingletonHolder {
		private static final Metaspaces instance = new Metaspaces();
	}

	public static Metaspaces getInstance() {
		return SingletonHolder.instance;
	}

	/**
	 * Filled lazily by getFutureTimeOutInMS and not cleared by reset, so a changed property is not
	 * read again within the process.
	 */
	private Long futureTimeoutInMs;

	/**
	 * Initial delay and fixed delay, in seconds, for the error monitor agent of each transactional
	 * metaspace: it runs at once, then 60 seconds after each run ends.
	 */
	private static final long INIT_DELAY = 0;
	private static final long UPDATE_INTERVAL = 60;

	/**
	 * Connected clusters keyed by ClusterConfig name; filled only by createClusterFromConfig and
	 * emptied by reset.
	 */
	private ConcurrentHashMap<String, MetaspaceCluster> clusters = new ConcurrentHashMap<String, MetaspaceCluster>();
	/**
	 * Every metaspace built by createMetaspaceFromConfig, keyed by the handle's metaspace name,
	 * including those also listed under a namespace; the file-count, file-list and replay queries
	 * read only this map.
	 */
	private ConcurrentHashMap<String, Metaspace> globalMetaspaceMap = new ConcurrentHashMap<String, Metaspace>();
	private MetaspacesConfig metaspacesConfig;
	/**
	 * Namespace to (metaspace name to metaspace); a namespace's map is created before any
	 * metaspace is added, so entries may be empty maps.
	 */
	private ConcurrentHashMap<String, ConcurrentHashMap<String, Metaspace>> namespaceToMetaspaceMapping = new ConcurrentHashMap<String, ConcurrentHashMap<String, Metaspace>>();

    /**
     * Set at the end of initialize and cleared by reset; while it is set, getMetaspace never
     * creates metaspaces.
     */
    private boolean initialized = false;

    public synchronized void initialize(MetaspacesConfig metaspaces_config) {

        // Repeated calls do nothing until shutdown resets the flag, so a different config passed
        // later is ignored.
        if (initialized) {
            return;
        }
        
        // The monitor executor must exist before createMetaspaceFromConfig schedules agents for
        // transactional metaspaces.
        MetaspacesMonitor.getInstance().init();

        metaspacesConfig = metaspaces_config;

        logger.info("Metaspaces initialization started.");

        // function for initializing with namespace
        Set<String> namespaces = metaspaces_config.getNamespaces();

        for (String ns : namespaces) {
            // putIfAbsent keeps any map that getMetaspace already created for this namespace.
            namespaceToMetaspaceMapping.putIfAbsent(ns, new ConcurrentHashMap<String, Metaspace>());
            Map<String,String> metaspaces = metaspaces_config.getMetaspaces(ns);
            Iterator<Map.Entry<String, String>> iterator = metaspaces.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                String msname = entry.getKey();
                String clustername = entry.getValue();
                // May return null when the cluster config is missing or the driver fails; the
                // metaspace then has no handle and is left out below.
                MetaspaceCluster cluster = getOrCreateCluster(clustername, metaspaces_config);

                MetaspaceHandle mshandle = cluster == null ? null : cluster.getMetaspaceHandle(ns, msname);
                MetaspaceConfig msconfig = metaspaces_config.getMetaspaceConfig(ns, msname);

                if (mshandle != null && msconfig != null) {

                    Metaspace metaspace;
                    try {
                        // May return an existing instance if another handle already registered the
                        // same metaspace name.
                        metaspace = createMetaspaceFromConfig(msconfig, mshandle);
                        ConcurrentHashMap<String,Metaspace> map = namespaceToMetaspaceMapping.get(ns);
                        map.put(msname, metaspace);
                    } catch (Exception e) {
                        logger.error("There was a problem creating metaspace due to: " + e.getMessage(), e);
                    }
                }
                else {
                    logger.warn("Metaspace: " + msname + " not created due to improper configuration.");
                }

            }
        }
        // for global metaspaces
        if (namespaces.isEmpty()) {

            Iterator<Map.Entry<String, MetaspaceConfig>> configIterator = metaspaces_config.getGlobalMetaspaceConfigMap().entrySet().iterator();

            while(configIterator.hasNext()) {
                Map.Entry<String, MetaspaceConfig> entry = configIterator.next();
                String metaspaceName = entry.getKey();

                // Names already registered are skipped, so only new global metaspaces are built.
                if(globalMetaspaceMap.get(metaspaceName) == null) {
                    logger.info("Trying to create metaspace: " + metaspaceName);
                    MetaspaceCluster cluster = getOrCreateCluster(entry.getValue().getClusterName(), metaspaces_config);

                    // An empty namespace selects the global handle; as on the namespaced path, a
                    // metaspace without a cluster or handle is left out.
                    MetaspaceHandle mshandle = cluster == null ? null : cluster.getMetaspaceHandle("", metaspaceName);
                    if (mshandle == null) {
                        logger.warn("Metaspace: " + metaspaceName + " not created due to improper configuration.");
                        continue;
                    }
                    // The database-per-namespace flag and prefix are copied onto the handle before
                    // the metaspace is built from it.
                    mshandle.setDBPerNamespace(entry.getValue().getDbPerNamespace());
                    mshandle.setMetaspacePrefix(entry.getValue().getMetaspacePrefix());
                    try {
                        // The instance is not kept here; createMetaspaceFromConfig registers it in
                        // the global map.
                        createMetaspaceFromConfig(entry.getValue(), mshandle);
                    } catch(Exception e){
                        logger.error("There was a problem creating metaspace due to: " + e.getMessage(), e);
                    }
                }
            }
        }

        // Set even when some metaspaces failed, so those stay absent until shutdown resets state.
        initialized = true;
        logger.info("Metaspaces initialized.");
    }

	/**
	 * Fast path without locking. A miss goes to createClusterFromConfig, which checks the map
	 * again under the lock, so concurrent callers share one connection. Any failure is logged and
	 * null is returned instead of thrown.
	 */
	private MetaspaceCluster getOrCreateCluster(String clusterName, MetaspacesConfig metaspaces_config) {
		MetaspaceCluster cluster = clusters.get(clusterName);
		if (cluster == null) {
			ClusterConfig clusterConfig = metaspaces_config.getClusterConfig(clusterName);
			if (clusterConfig == null) {
				logger.warn("The cluster config for cluster: " + clusterName + " could not be found.");
			}
			try {
				cluster = createClusterFromConfig(clusterConfig);
			} catch(Exception e) {
				logger.error("There was a problem creating cluster: " + clusterName + "due to: " + e.getMessage(), e);
			}
		}
		return cluster;
	}

	public synchronized void stop() {
		if (!initialized)
			return;
	}

	/**
	 * Loads the named ClusterDriver through the thread's context class loader, builds it with its
	 * no-argument constructor and connects it with the shared global properties. The re-check
	 * under the lock connects each cluster name once. The cluster is cached only after connect
	 * succeeds, so a failed name is retried on the next call.
	 */
	@SuppressWarnings("unchecked")
	private MetaspaceCluster createClusterFromConfig(ClusterConfig clusterConfig) throws ClassNotFoundException, IllegalAccessException,
	InstantiationException{

		synchronized (this) {
			MetaspaceCluster cluster= clusters.get(clusterConfig.getName());
			if(cluster != null) {
				return cluster;
			}
			final Class<ClusterDriver> driverClass = (Class<ClusterDriver>)Class.forName(clusterConfig.getDriverClassName(), true,
					Thread.currentThread().getContextClassLoader());
			logger.info("ClusterDriver: " +driverClass.getName()+ " loaded for clusterConfig: " + clusterConfig.getName());
			ClusterDriver driver = driverClass.newInstance();
			cluster = driver.connect(clusterConfig, metaspacesConfig.getGlobalPropertiesMap());
			logger.info("Created cluster: " + cluster.getName());
			clusters.put(clusterConfig.getName(),cluster);
			return cluster;
		}
	}

	/**
	 * Loads the metaspace class by name through the context class loader and builds it with its
	 * no-argument constructor. It then sets the read-only flag, calls init with the handle and
	 * config, and registers the result. A call whose handle reports an already registered name
	 * returns that instance without reading msconfig.
	 */
	@SuppressWarnings("unchecked")
	private Metaspace createMetaspaceFromConfig(MetaspaceConfig msconfig, MetaspaceHandle handle) throws ClassNotFoundException,
	IllegalAccessException, InstantiationException, MetaspaceCreationException {

		synchronized (this) {
			if (globalMetaspaceMap.get(handle.getMetaspaceName()) != null) {
				return globalMetaspaceMap.get(handle.getMetaspaceName());
			}

			final Class<? extends Metaspace> metaspaceClass = (Class<? extends Metaspace>) Class.forName(msconfig.getMetaspaceClassName(), true,
					Thread.currentThread().getContextClassLoader());

			logger.info("Metaspace class: " + metaspaceClass.getName() + " loaded for metaspace: " + msconfig.getName());

			Metaspace ms = metaspaceClass.newInstance();

			boolean isReadOnly = msconfig.isReadOnly();

			// overwrite isReadOnly when the spaces workflow is enabled
			if (metaspacesConfig.getGlobalPropertiesMap().get("spacesWorkflowEnabled") != null) {
				boolean isSpacesEnabled = Boolean.parseBoolean((String) metaspacesConfig.getGlobalPropertiesMap().get("spacesWorkflowEnabled"));

				if (isSpacesEnabled) {
					isReadOnly = false;
				}

				logger.info("createMeaspace: Spaces Workflow Enabled=" + isSpacesEnabled + ", isReadOnly=" + isReadOnly);

			}

			// Applied before init, so init already sees the final read-only flag.
			ms.setReadOnly(isReadOnly);

			ms.init(handle, msconfig);
			// init runs first, so the agent's immediate first run meets an initialized metaspace;
			// non-transactional metaspaces get no agent.
			if (ms.supportsTransaction()) {
				MetaspacesMonitor.getInstance().scheduleWithFixedDelay(new MetaspaceErrorMonitorAgent(ms), INIT_DELAY, UPDATE_INTERVAL, TimeUnit.SECONDS);
			}

			logger.info("Created metaspace: " + msconfig.getName());

			// Registered only after init and scheduling succeed; a failure leaves no entry, so a
			// later call tries again.
			globalMetaspaceMap.put(handle.getMetaspaceName(), ms);
			return ms;
		}
	}

	/**
	 * Returns the cached cluster for this config name, or else connects it; any failure is wrapped
	 * in SpacesException instead of being logged.
	 */
	public MetaspaceCluster addCluster(ClusterConfig clusterConfig) throws SpacesException {
		MetaspaceCluster cluster = clusters.get(clusterConfig.getName());
		if(cluster != null) {
			return cluster;
		}
		try {
			cluster = createClusterFromConfig(clusterConfig);
		} catch (Exception e) {
			throw new SpacesException(e);
		}
		return cluster;
	}

	public boolean shutdownCluster(String clusterName) throws SpacesException {

		return false;
	}

	public boolean startCluster(String clusterName) throws SpacesException {

		return false;

	}

	/**
	 * Reads the stored config, which initialize must already have set.
	 */
	public MetaspaceConfig getMetaspaceConfig(String namespace, String metaspaceName) {
		return metaspacesConfig.getMetaspaceConfig(namespace, metaspaceName);
	}

	/**
	 * Falls back to the global map only when the namespace has no metaspaces. Example: with no map
	 * for 'a' and a global 'orders', ('a','orders') returns the global one; if 'a' holds any other
	 * metaspace, the global map is not consulted.
	 */
	public Metaspace getMetaspace(String ns, String metaspaceName) {
	    ConcurrentHashMap<String, Metaspace> metaspaceMap = namespaceToMetaspaceMapping.get(ns);

        if(metaspaceMap == null || metaspaceMap.isEmpty()) {
            if(globalMetaspaceMap.get(metaspaceName) != null){
                return globalMetaspaceMap.get(metaspaceName);
            }
        }
        // putIfAbsent lets concurrent callers agree on one map per namespace; the caller that
        // loses adopts the map already stored.
        if (metaspaceMap == null) {
            metaspaceMap = new ConcurrentHashMap<String, Metaspace>();
            ConcurrentHashMap<String, Metaspace> prevMap = namespaceToMetaspaceMapping.putIfAbsent(ns, metaspaceMap);
            if(prevMap != null) {
                metaspaceMap = prevMap;
            }
        }

        Metaspace metaspace = metaspaceMap.get(metaspaceName);

        if (metaspace != null)
            return metaspace;
        // Once initialized, a missing metaspace is reported as absent rather than built.
        if(initialized) {
            logger.warn("Not reinitializing metaspace:" + metaspaceName +" as Metaspaces is already initialized.");
            return null;
        }

        // Creation is serialized with initialize and the other creation paths; here the cluster
        // config comes from the namespace and metaspace lookup, not from a cluster name.
        synchronized (this) {
            MetaspaceConfig msConfig = metaspacesConfig.getMetaspaceConfig(ns, metaspaceName);
            ClusterConfig clusterConfig = metaspacesConfig.getClusterConfig(ns, metaspaceName);

            if (clusterConfig == null) {
                logger.info("No cluster defined for metaspace: " + metaspaceName + " in ns: "+ ns);
                return null;
            }
            MetaspaceCluster cluster = clusters.get(clusterConfig.getName());

            // A cluster failure is logged and leads to a null result below.
            if (cluster == null) {
                try {
                    logger.info("Creating cluster: " + clusterConfig.getName() + " on the fly.");
                    cluster = createClusterFromConfig(clusterConfig);
                } catch (Exception e) {
                    logger.error("There was a problem creating cluster: " + clusterConfig.getName() + "for metaspace: " + metaspaceName + " due to: " + e.getMessage(), e);
                }
            }

            if (cluster != null) {
                MetaspaceHandle handle = cluster.getMetaspaceHandle(ns, metaspaceName);
                try {
                    metaspace = createMetaspaceFromConfig(msConfig, handle);
                    // Kept in the namespace map as well as in the global map that
                    // createMetaspaceFromConfig fills.
                    metaspaceMap.put(metaspaceName, metaspace);
                    return metaspace;
                } catch (Exception e) {
                    logger.error("Exception when trying to create metaspace: " + metaspaceName + " for ns: " + ns + " due to: " + e.getMessage(), e);
                    return null;
                }
            } else {
                return null;
            }

        }

	}

	/**
	 * Fixed teardown order: stop every metaspace, wait for each, stop transaction logs, stop the
	 * monitor, disconnect clusters, then reset. Namespaced metaspaces also sit in the global map,
	 * so stop and stopTransactionLogs reach them once per map.
	 */
	public synchronized void shutdown() {
		logger.info("SHUTTING DOWN METASPACES");
		
		// Every stop is issued before any waiting, so metaspaces shut down side by side and not
		// one after another.
		for(Entry<String, Metaspace> current: globalMetaspaceMap.entrySet()) {
			logger.info("Calling stop for metaspace: " +current.getKey());
			current.getValue().stop();
		}
		
		for(Entry<String, ConcurrentHashMap<String, Metaspace>> current: namespaceToMetaspaceMapping.entrySet()) {
			for(Entry<String, Metaspace> currentFromIMap : current.getValue().entrySet()) {
				logger.info("Metaspaces.shutdown() Calling stop for metaspace: " +currentFromIMap.getKey());
				currentFromIMap.getValue().stop();
			}
		}
		
		for(Entry<String, Metaspace> current: globalMetaspaceMap.entrySet()) {
			logger.info("Metaspaces.shutdown() waiting for metaspace: "+current.getKey() + " toShutdown");
			// Polls once a second; an interrupt ends the wait for this metaspace only, and the
			// next entry is waited on afresh.
			boolean interrupted = false;
			while (!current.getValue().isStopped() && !interrupted) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ex) {
					logger.error("Thread interrupted while waiting on shutdown for metaspace: "+ current.getKey());
					interrupted = true;
				}
			}
			if (!interrupted) {
				logger.info("Metaspaces.shutdown() shutdown completed for metaspace: "+current.getKey());
			}
		}
		

		for(Entry<String, ConcurrentHashMap<String, Metaspace>> current: namespaceToMetaspaceMapping.entrySet()) {
		for(Entry<String, Metaspace> currentFromIMap : current.getValue().entrySet()) {
			logger.info("Metaspaces.shutdown() waiting for metaspace: "+currentFromIMap.getKey() + " toShutdown");
			boolean interrupted = false;
			while (!currentFromIMap.getValue().isStopped() && !interrupted) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ex) {
					logger.error("Thread interrupted while waiting on shutdown for metaspace: "+ current.getKey());
					interrupted = true;
				}
			}
			if (!interrupted) {
				logger.info("Metaspaces.shutdown() shutdown completed for metaspace: "+currentFromIMap.getKey());
			}
		}
	}
		
		// Transaction logs are stopped only after the waits above have finished.
		for (Entry<String, Metaspace> current : globalMetaspaceMap.entrySet()) {
			logger.info("Calling stop for metaspace TxLog: " + current.getKey());
			if (current.getValue().supportsTransaction()) {
				((TransactionSupport) current.getValue()).stopTransactionLogs();
			}
		}

		for(Entry<String, ConcurrentHashMap<String, Metaspace>> current: namespaceToMetaspaceMapping.entrySet()) {
			for(Entry<String, Metaspace> currentFromIMap : current.getValue().entrySet()) {
				logger.info("Calling stop for metaspace TxLog: " +currentFromIMap.getKey());
				if (currentFromIMap.getValue().supportsTransaction()) {
					((TransactionSupport) currentFromIMap.getValue()).stopTransactionLogs();
				}
			}
		}

		// Waits for any running monitor agent to finish before clusters are disconnected.
		MetaspacesMonitor.getInstance().shutDown();
		
        for (Entry<String, MetaspaceCluster> current : clusters.entrySet()) {
            logger.info("Metaspaces.shutdown() calling disconnect for cluster" + current.getKey());
            current.getValue().disconnect();
        }
		
        // Clears clusters, metaspaces and the initialized flag; the stored config and cached
        // timeout remain.
        reset();
	}

	/**
	 * Stops one metaspace by its global name and blocks until it reports stopped; an interrupt is
	 * logged but the wait continues. The name must be registered. The entry is removed from the
	 * global map only, so any namespace map entry remains.
	 */
	public synchronized void shutdownMetaspace(String metaspaceName) {
		logger.warn("Shutting down metaspace" + metaspaceName);
		Metaspace metaspace = globalMetaspaceMap.get(metaspaceName);
		metaspace.stop();
		while (metaspace.isStopped() == false) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ex) {
				logger.error("Thread interrupted while waiting on shutdown for metaspace: " + metaspaceName);
			}
		}
		globalMetaspaceMap.remove(metaspaceName);
	}

	/**
	 * Resolved from config, not from connected clusters, so a name is returned even if that
	 * cluster never connected.
	 */
	public String getClusterName(String ns, String msname) {
		
	    ClusterConfig clusterConfig = metaspacesConfig.getClusterConfig(ns, msname);
		
	    if (clusterConfig != null){
	        return clusterConfig.getName();
	    }
		
		return null;
	}
	
    public String getClusterURL(String ns, String msname) {

        ClusterConfig clusterConfig = metaspacesConfig.getClusterConfig(ns, msname);

        if (clusterConfig != null) {
            return clusterConfig.getUrl();
        }

        return null;
    }
	
    /**
     * Parsed from futureTimeoutInMs, defaulting to 5000 ms when absent; a non-numeric value throws
     * NumberFormatException, and the field stays null so the next call parses again.
     */
    public Long getFutureTimeOutInMS() {

        if (futureTimeoutInMs == null) {
            futureTimeoutInMs = Long.parseLong(metaspacesConfig.getGlobalPropertiesMap().getProperty("futureTimeoutInMs", "5000"));
        }

        return futureTimeoutInMs;
    }

    private synchronized void reset() {
        logger.warn("Clearing all the internal data structures for clusters and metaspace mappings ");
        clusters.clear();
        globalMetaspaceMap.clear();
        initialized = false;
        namespaceToMetaspaceMapping.clear();
    }
    
    /**
     * Holds this object's monitor for its whole run, including the five-second sleep here and the
     * one in replayAllHotFiles, so other synchronized calls such as initialize or shutdown can
     * wait more than ten seconds.
     */
    public synchronized void reInitializeConnections() {
        logger.info("reInitializeConnections METASPACES");
        for (Entry<String, Metaspace> current : globalMetaspaceMap.entrySet()) {
            logger.info("Calling reInitializeConnections for metaspace: " + current.getKey());
            current.getValue().reInitializeConnections();
        }

        for (Entry<String, ConcurrentHashMap<String, Metaspace>> current : namespaceToMetaspaceMapping.entrySet()) {
            for (Entry<String, Metaspace> currentFromIMap : current.getValue().entrySet()) {
                logger.info(" Calling reInitializeConnections for metaspace: " + currentFromIMap.getKey());
                currentFromIMap.getValue().reInitializeConnections();
            }
        }
        //NOTE: Sleeping 5 seconds to let the state refresh before replaying hot files
        try {
            logger.info("Sleeping to refresh the state");
            Thread.sleep(5000L);
        } catch (InterruptedException ex) {
            logger.error("Thread interrupted while sleeping for reinit", ex);
        }
        replayAllHotFiles();
    }
    
    /**
     * Replays only metaspaces that support transactions, then sleeps five seconds while still
     * holding the monitor.
     */
    public synchronized void replayAllHotFiles() {
    	logger.info("replaying hot files for all metaspaces");
    	
    	for (Entry<String, Metaspace> current : globalMetaspaceMap.entrySet()) {
            logger.info("Calling replayAllHotFiles for metaspace: " + current.getKey());
            if (current.getValue().supportsTransaction()) {
            	current.getValue().replayAllHotFiles();
            }
        }

        for (Entry<String, ConcurrentHashMap<String, Metaspace>> current : namespaceToMetaspaceMapping.entrySet()) {
            for (Entry<String, Metaspace> currentFromIMap : current.getValue().entrySet()) {
                logger.info(" Calling replayAllHotFiles for metaspace: " + currentFromIMap.getKey());
                if (currentFromIMap.getValue().supportsTransaction()) {
                	currentFromIMap.getValue().replayAllHotFiles();
                }
            }
        }
        
        try {
            logger.info("Sleeping after replaying hot files");
            Thread.sleep(5000L);
        } catch (InterruptedException ex) {
            logger.error("Thread interrupted while sleeping after replay", ex);
        }
    }

	/**
	 * Sums over the global map only; every created metaspace is registered there, so namespaced
	 * ones are counted too.
	 */
	public int getHotFileCount() {
		int hotFileCount = 0;
		for (Entry<String, Metaspace> current : globalMetaspaceMap.entrySet()) {
			if (current.getValue().supportsTransaction()) {
				hotFileCount += ((TransactionSupport) current.getValue())
						.getHotFileCount();
			}
		}
		if(logger.isDebugEnabled()) {
			logger.debug("Metaspaces hotFile Count:" + hotFileCount);
		}
		return hotFileCount;
	}
	
	public int getErrorFileCount() {
	    int errorFileCount = 0;
		for (Entry<String, Metaspace> current : globalMetaspaceMap.entrySet()) {
			if (current.getValue().supportsTransaction()) {
			    errorFileCount += ((TransactionSupport) current.getValue())
						.getErrorFileCount();
			}
		}
		if(logger.isDebugEnabled()) {
			logger.debug("Metaspaces errorFile Count:" + errorFileCount);
		}
		return errorFileCount;
	}

	/**
	 * Concatenates each transactional metaspace's hot files into a new list, skipping null lists;
	 * getErrorFileList below works the same way.
	 */
	public List<String> getHotFileList() {
		List<String> fileList = new ArrayList<String>();
		for (Entry<String, Metaspace> current : globalMetaspaceMap.entrySet()) {
			if (current.getValue().supportsTransaction()) {
				TransactionSupport support = ((TransactionSupport) current
						.getValue());
				if (support.getHotFileList() != null) {
					fileList.addAll(support.getHotFileList());
				}
			}
		}
		if(logger.isDebugEnabled()) {
			logger.debug("Metaspaces hotFile List:" + fileList);
		}
		return fileList;
	}
	
	public List<String> getErrorFileList() {
		List<String> fileList = new ArrayList<String>();
		for (Entry<String, Metaspace> current : globalMetaspaceMap.entrySet()) {
			if (current.getValue().supportsTransaction()) {
				TransactionSupport support = ((TransactionSupport) current
						.getValue());
				if (support.getErrorFileList() != null) {
					fileList.addAll(support.getErrorFileList());
				}
			}
		}
		if(logger.isDebugEnabled()) {
			logger.debug("Metaspaces errorFile List:" + fileList);
		}
		return fileList;
	}
	
	/**
	 * Returns a live key-set view of the global map, so it reflects later creation, removal and
	 * reset.
	 */
	public Set<String> getConfiguredMetaspaces() {
		return globalMetaspaceMap.keySet();
	}
	
	/**
	 * Returns null for a non-transactional metaspace; the name must be registered in the global
	 * map.
	 */
	public List<String> getHotFilesForMetaspace(String metaspaceName) {
		Metaspace metaspace = globalMetaspaceMap.get(metaspaceName);
		if(metaspace.supportsTransaction()) {
			return ((TransactionSupport)metaspace).getHotFileList();
		}
		return null;
	}
	
	public List<String> getErrorFilesForMetaspace(String metaspaceName) {
		Metaspace metaspace = globalMetaspaceMap.get(metaspaceName);
		if(metaspace.supportsTransaction()) {
			return ((TransactionSupport)metaspace).getErrorFileList();
		}
		return null;
	}


	/**
	 * Not synchronized; a replay failure is logged and swallowed, so the caller gets no signal
	 * that it failed.
	 */
	public void replayHotFile(String metaspaceName, String fileName) {
		try {
			logger.info("Attempting to reply file for metaspace: " + metaspaceName + " file: " + fileName);
			Metaspace metaspace = globalMetaspaceMap.get(metaspaceName);
			if (!metaspace.supportsTransaction()) {
				logger.error("Metaspace: " + metaspaceName + " doesnot support transaction, dropping the replay request");
			}
			else {
				TransactionSupport support = (TransactionSupport) metaspace;
				support.replayHotFile(fileName);
			}
		} catch (TxnLogReplayException e) {
			logger.error("Unable to complete replay of hot file:" + fileName + " for metaspace:" + metaspaceName);
		}
	}

    /**
     * Refreshes each cached cluster in turn while holding the monitor.
     */
    public synchronized void refreshClusterMetadata() {
        for (Entry<String, MetaspaceCluster> currentEntry : clusters.entrySet()) {
            currentEntry.getValue().refreshMetadata();
        }
    }
}
