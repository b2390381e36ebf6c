/*
 * Lets a driver claim a cluster URL, then connect using config and query parameters.
 */
package com.galtaren.spaces.spi;

import com.galtaren.spaces.ClusterConfig;

import java.net.URL;
import java.util.Properties;

public interface ClusterDriver {


  boolean acceptsURL(URL url);

  MetaspaceCluster connect(ClusterConfig clusterConfig, Properties queryParams);

}
