/*
 * Supplies the settings Metaspaces reads: namespaces, per-namespace maps of metaspace name to
 * cluster name, metaspace and cluster configs looked up by name or by namespace and metaspace,
 * global metaspace configs and shared properties.
 */
package com.galtaren.spaces;

import java.util.Map;
import java.util.Properties;
import java.util.Set;

public interface MetaspacesConfig{

    Set<String> getNamespaces();
    
    Map<String, String> getMetaspaces(String namespace); //key=metaspaceName, value=clusterName
    
    Set<String> getMetaspaces();
    
    ClusterConfig getClusterConfig(String clusterName);

    MetaspaceConfig getMetaspaceConfig(String namespace, String metaspaceName);
    
    MetaspaceConfig getGlobalMetaspaceConfig(String metaspaceName);
    
    ClusterConfig getClusterConfig(String namespace, String metaspaceName);
    
    Map<String, MetaspaceConfig> getGlobalMetaspaceConfigMap();
    
    Properties getGlobalPropertiesMap();
    
}
