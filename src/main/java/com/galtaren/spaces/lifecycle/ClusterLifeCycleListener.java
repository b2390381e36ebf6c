package com.galtaren.spaces.lifecycle;

/**
 * These listeners can be added to the system which will be notified on the cluster life cycle
 * events. The callee should take necessary action to handle the event.
 * @see ClusterLifeCycleEvent
 */
public interface ClusterLifeCycleListener {

  /**
   * This method is called by the system when the cluster status changes. This method shouldn't do
   * any costlier operation. Also an exception should not thrown from here.
   * @param clusterEvent event object that contains the change needs to be done.
   */
  void onEvent(ClusterLifeCycleEvent clusterEvent);
}
