/*
 * Builds a MetaspacesConfig from flat properties whose keys are dotted paths. build(String) loads
 * a properties resource through the system class loader and hands it to build(Properties). That
 * method routes each key by its first segment: cluster keys fill ClusterConfig objects, namespace
 * keys fill namespaced metaspace configs and their cluster mapping, metaspace keys fill global
 * metaspace configs, and any other key becomes a global property. Afterwards, global properties
 * are copied into each global metaspace config that lacks them, and each namespaced config copies
 * missing keys from its parent.
 */
package com.galtaren.spaces;

import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

@SuppressWarnings("ResultOfMethodCallIgnored")
public class ConfigBuilder {

    private static Log log = LogFactory.getLog(ConfigBuilder.class);

    public synchronized MetaspacesConfig build(String resourceName)
            throws IOException {
        // Searches only the system class path. A missing resource yields null with a warning,
        // while a read failure propagates as IOException.
        URL url = ClassLoader.getSystemResource(resourceName);

        if (url != null) {
            Properties properties = new Properties();

            // try-with-resources closes the stream even when load throws.
            try (InputStream in = url.openStream()) {
                properties.load(in);
            }
            log.info("Loaded MetaspacesConfig from resource: " + resourceName);
            return build(properties);
        }

        log.warn("Could not load resource: " + resourceName);
        return null;
    }

    public MetaspacesConfig build(Properties properties) {
        PropertiesBasedMetaspacesConfig config = new PropertiesBasedMetaspacesConfig();

        for (Enumeration names = properties.propertyNames(); names
                .hasMoreElements(); ) {
            String key = (String) names.nextElement();
            // Splits on literal dots; for example cluster.main.url gives [cluster, main, url] and
            // goes to handleCluster.
            String[] components = key.split("\\.");
            String value = properties.getProperty(key);
            String component0 = null;

            // A key made only of dots splits to an empty array, which leaves component0 null and
            // sends the key to the global properties.
            if (components.length > 0) {
                component0 = components[0];
            }

            // Keys arrive in the unspecified order of Properties. Order does not change which
            // configs exist, because the namespace handlers create any global metaspace config
            // they need.
            if ("cluster".equals(component0)) {
                handleCluster(components, value, config);
            } else if ("namespace".equals(component0)) {
                handleNS(components, value, config);
            } else if ("metaspace".equals(component0)) {
                handleGlobalMetaspace(components, value, config);
            } else {
                handleGlobalProperties(key, value, config);
            }
        }

        // Runs after every key is read, so the globals reach each global metaspace config,
        // including those first created by namespace keys.
        addMissingGlobalPropertiesToMetaspace(config);

        // A namespaced config copied its parent when it was created; it now takes what the parent
        // holds, globals included, for every key it leaves unset.
        for (Map<String, MetaspaceConfig> msconfigMap : config.nsmsMap.values()) {
            for (MetaspaceConfig msconfig : msconfigMap.values()) {
                // Ordering matters here: globals reach namespaced configs through their parents
                // only because the merge into the parents ran just before.
                Map parentProperties = msconfig.getParentConfig().getProperties();

                for (Object propName : parentProperties.keySet()) {
                    // For example, with metaspace.orders.timeout=10 and
                    // namespace.ns1.orders.timeout=20, the ns1 orders config keeps 20, while a
                    // namespace whose orders config sets no timeout gets 10.
                    msconfig.addPropertyIfMissing((String) propName,
                            (String) parentProperties.get(propName));
                }
            }
        }

        return config;
    }

    private void addMissingGlobalPropertiesToMetaspace(MetaspacesConfig config) {
        Properties globalProperties = config.getGlobalPropertiesMap();

        // getMetaspaces lists the global metaspace configs, which include one for every metaspace
        // named in a namespace key.
        for (String metaspaceName : config.getMetaspaces()) {
            MetaspaceConfig metaspaceConfig = config.getMetaspaceConfig("",
                    metaspaceName);

            // Keys already set on the metaspace win; for example metaspace.orders.ttl=5 stays 5
            // even when a global ttl=9 exists.
            for (String propName : globalProperties.stringPropertyNames()) {
                metaspaceConfig.addPropertyIfMissing(propName, globalProperties
                        .getProperty(propName));
            }
        }
    }

    private void handleGlobalProperties(String key, String value,
                                        PropertiesBasedMetaspacesConfig config) {
        // Stores the whole key, dots included; for example pool.size=4 is kept under pool.size.
        config.getGlobalPropertiesMap().put(key, value);
    }

    // cluster.clusterName.key = value
    private void handleCluster(String[] components, String value,
                               PropertiesBasedMetaspacesConfig config) {
        // Only three-part keys are used. cluster.main.url=host:1 becomes property url on the
        // ClusterConfig named main, while cluster.main or cluster.a.b.c is logged at debug level
        // and dropped.
        if (components.length == 3) {
            String clusterName = components[1];
            String property = components[2];
            ClusterConfig clusterConfig = getClusterConfig(clusterName, config);

            clusterConfig.addProperty(property, value);
        } else {
            log.debug("Skipping: " + Arrays.toString(components) + "=" + value);
        }
    }

    //namespace.nsname.msname=clusterName
    //namespace.nsname.msname.key=value
    private void handleNS(String[] components, String value,
                          PropertiesBasedMetaspacesConfig config) {
        // In the three-part form the value is a cluster name: namespace.ns1.orders=main maps
        // orders in ns1 to cluster main.
        if (components.length == 3) {
            // assume clustername for metaspace;
            String clustername = value;
            String nsname = components[1];
            String msname = components[2];

            // Called for its side effect of registering an empty ClusterConfig, so the cluster
            // exists even if no cluster key names it.
            getClusterConfig(clustername, config);

            Map<String, String> msclusterMap = config.nsmsclusterMap.get(nsname);

            if (msclusterMap == null) {
                msclusterMap = new HashMap<String, String>();
                config.nsmsclusterMap.put(nsname, msclusterMap);
            }

            msclusterMap.put(msname, clustername);

            // Creates the namespaced metaspace config, and through it the global one, even though
            // no property is stored.
            getMetaspaceConfigForNamespace(nsname, msname, config);
        } else if (components.length == 4) {
            String nsname = components[1];
            String msname = components[2];
            String key = components[3];

            // A cluster key sets the same mapping as the three-part form and, like every four-part
            // key, is also stored as a property on the namespaced config.
            if ("cluster".equals(key)) {
                String clustername = value;

                getClusterConfig(clustername, config);

                Map<String, String> msclusterMap = config.nsmsclusterMap
                        .get(nsname);

                if (msclusterMap == null) {
                    msclusterMap = new HashMap<String, String>();
                    config.nsmsclusterMap.put(nsname, msclusterMap);
                }

                msclusterMap.put(msname, clustername);
            }

            MetaspaceConfig msconfig = getMetaspaceConfigForNamespace(nsname,
                    msname, config);

            msconfig.addProperty(key, value);
        } else {
            log.debug("Skipping: " + Arrays.toString(components) + "=" + value);
        }
    }

    // metaspace.msname.key = value
    private void handleGlobalMetaspace(String[] components, String value,
                                       PropertiesBasedMetaspacesConfig config) {
        // Metaspace keys with an empty value are dropped, unlike cluster and namespace keys.
        if (value == null || value.length() == 0) {
            return;
        }

        // For example metaspace.orders.size=8 stores size=8 on the global orders config; keys with
        // more or fewer parts are skipped.
        if (components.length == 3) {
            String msname = components[1];
            String key = components[2];
            MetaspaceConfig msconfig = getGlobalMetaspaceConfig(msname, config);

            msconfig.addProperty(key, value);
        } else {
            log.debug("Skipping: " + Arrays.toString(components) + "=" + value);
        }
    }

    private MetaspaceConfig getGlobalMetaspaceConfig(String msname,
                                                     PropertiesBasedMetaspacesConfig config) {
        MetaspaceConfig globalmsconfig = config.globalMetaspaceConfigMap
                .get(msname);

        if (globalmsconfig == null) {
            // Built without a parent, unlike namespaced configs, which receive this config in
            // getMetaspaceConfigForNamespace.
            globalmsconfig = new MetaspaceConfig(msname, null, null);
            addAllGlobalProperties(globalmsconfig);
            config.globalMetaspaceConfigMap.put(msname, globalmsconfig);
        }
        return globalmsconfig;
    }

    private void addAllGlobalProperties(MetaspaceConfig globalmsconfig) {
        
    }

    private MetaspaceConfig getMetaspaceConfigForNamespace(String nsname,
                                                           String msname, PropertiesBasedMetaspacesConfig config) {
        // Fetching the global config first gives every namespaced config a parent and makes the
        // metaspace appear in getMetaspaces().
        MetaspaceConfig globalmsconfig = getGlobalMetaspaceConfig(msname,
                config);
        Map<String, MetaspaceConfig> msconfigMap = config.nsmsMap.get(nsname);

        if (msconfigMap == null) {
            msconfigMap = new HashMap<String, MetaspaceConfig>();
            config.nsmsMap.put(nsname, msconfigMap);
        }

        MetaspaceConfig msconfig = msconfigMap.get(msname);

        if (msconfig == null) {
            msconfig = new MetaspaceConfig(msname, null, globalmsconfig);
            msconfigMap.put(msname, msconfig);
        }

        return msconfig;
    }

    private ClusterConfig getClusterConfig(String clusterName,
                                           PropertiesBasedMetaspacesConfig config) {
        ClusterConfig clusterConfig;

        // A missing name creates and registers a ClusterConfig, so repeated names share one
        // object.
        if (!config.clusterConfigMap.containsKey(clusterName)) {
            clusterConfig = new ClusterConfig(clusterName);
            config.clusterConfigMap.put(clusterName, clusterConfig);
        } else {
            clusterConfig = config.clusterConfigMap.get(clusterName);
        }
        return clusterConfig;
    }

    /**
     * Map-backed MetaspacesConfig that the builder's handlers fill directly through its
     * package-visible fields. It holds clusters by name, namespace-to-metaspace configs,
     * namespace-to-metaspace cluster names, global metaspace configs and global properties.
     */
    private static class PropertiesBasedMetaspacesConfig implements
            MetaspacesConfig {
        final Map<String, ClusterConfig> clusterConfigMap = new HashMap<String, ClusterConfig>();
        final Map<String, Map<String, MetaspaceConfig>> nsmsMap = new HashMap<String, Map<String, MetaspaceConfig>>();
        final Map<String, Map<String, String>> nsmsclusterMap = new HashMap<String, Map<String, String>>();
        final Map<String, MetaspaceConfig> globalMetaspaceConfigMap = new HashMap<String, MetaspaceConfig>();
        final Properties globalProperties = new Properties();

        /**
         * Lists only namespaces that name a cluster for some metaspace. A namespace with only
         * non-cluster four-part keys is in nsmsMap but not here.
         */
        public Set<String> getNamespaces() {
            return Collections.unmodifiableSet(nsmsclusterMap.keySet());
        }

        public Map<String, String> getMetaspaces(String ns) {
            if (nsmsclusterMap.containsKey(ns)) {
                return Collections.unmodifiableMap(nsmsclusterMap.get(ns));
            }

            // Returns null, not an empty map, for an unknown namespace.
            return null;
        }

        public Set<String> getMetaspaces() {
            return Collections
                    .unmodifiableSet(globalMetaspaceConfigMap.keySet());
        }

        public ClusterConfig getClusterConfig(String clusterName) {
            return clusterConfigMap.get(clusterName);
        }

        /**
         * Resolves the cluster from the namespace mapping first, then from the global metaspace
         * config's cluster name, and otherwise returns null. A mapped name always has a
         * ClusterConfig, because the handlers register it.
         */
        public ClusterConfig getClusterConfig(String ns, String msname) {
            Map<String, String> clusterMap = nsmsclusterMap.get(ns);

            if (clusterMap != null) {
                String clusterName = clusterMap.get(msname);

                if (clusterName != null) {
                    return getClusterConfig(clusterName);
                }
            }

            MetaspaceConfig globalMsConfig = globalMetaspaceConfigMap
                    .get(msname);

            if (globalMsConfig != null
                    && globalMsConfig.getClusterName() != null) {
                return getClusterConfig(globalMsConfig.getClusterName());
            }

            return null;
        }

        public MetaspaceConfig getMetaspaceConfig(String ns, String msName) {
            // Prefers the namespaced config and falls back to the global one of the same name;
            // both can be absent, giving null.
            Map<String, MetaspaceConfig> msconfigmap = nsmsMap.get(ns);

            if (msconfigmap != null) {
                MetaspaceConfig msconfig = msconfigmap.get(msName);

                if (msconfig != null) {
                    return msconfig;
                }
            }

            return globalMetaspaceConfigMap.get(msName);
        }

        public MetaspaceConfig getGlobalMetaspaceConfig(String msname) {
            return globalMetaspaceConfigMap.get(msname);
        }

        public Map<String, MetaspaceConfig> getGlobalMetaspaceConfigMap() {
            // Returns the live map, not a read-only view as the set getters do.
            return globalMetaspaceConfigMap;
        }

        public Properties getGlobalPropertiesMap() {
            // The builder writes global properties through this same object.
            return this.globalProperties;
        }
    }
}
