package com.galtaren.spaces.lifecycle;

import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;
import com.galtaren.spaces.lifecycle.ClusterLifeCycleEvent.LifeCycleEventType;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * This class manages the registration of the cluster event listeners and notifies them on the
 * event arrival
 */
public class ClusterLifeCycleManager {

  /**
   * Per-instance logger on a singleton, so there is only one in practice.
   */
  private Log logger = LogFactory.getLog(ClusterLifeCycleManager.class);


  /**
   * The copy-on-write set lets notification iterate a snapshot while listeners are added, and
   * drops duplicate registrations.
   */
  private CopyOnWriteArraySet<ClusterLifeCycleListener> allListeners = new CopyOnWriteArraySet<>();

  /**
   * Last event type seen per cluster name; used to skip repeats. A null cluster name would make
   * put throw.
   */
  private ConcurrentHashMap<String, LifeCycleEventType> allClusterStatus = new ConcurrentHashMap<>();

  private ClusterLifeCycleManager(){

  }

  private static class Holder {
    /**
     * The holder class defers creation until the first getInstance call, and class initialization
     * makes it thread safe.
     */
    private static ClusterLifeCycleManager INSTANCE = new ClusterLifeCycleManager();
  }

  public static ClusterLifeCycleManager getInstance(){
    return Holder.INSTANCE;
  }

  /**
   * Adds a new listener to the existing listener list. A listener that is already registered is
   * not added again.
   * @param listener new listener to be added
   */
  public void addListener(ClusterLifeCycleListener listener){
    allListeners.add(listener);
  }

  /**
   * This method checks if the event caught is a new event or a duplicate. For new event, the
   * system notifies all the listeners on the event arrival. for duplicate event, they are ignored.
   * @param clusterEvent new cluster event received by the system.
   */
  public void handleClusterEvent(ClusterLifeCycleEvent clusterEvent){

    if(logger.isDebugEnabled()){
      logger.debug("Lifecycle event :" + clusterEvent.getEventType() + " received for cluster: " + clusterEvent.getClusterName());
    }

    // put is atomic, so when two threads report the same new state only one sees a different
    // previous value and notifies.
    LifeCycleEventType prevEvent = allClusterStatus.put(clusterEvent.getClusterName(), clusterEvent.getEventType());
    // Repeating the same type for a cluster is ignored; only a first event or a change reaches
    // listeners.
    if(prevEvent == null || !prevEvent.equals(clusterEvent.getEventType())) {
      logger.info("Need to process cluster: " + clusterEvent.getClusterName() + " for state change" + clusterEvent.getEventType());
    }else {
      return;
    }

    for(ClusterLifeCycleListener current : allListeners){
      // Listener exceptions are not caught: one throwing stops notification of the rest and
      // propagates to the caller.
      current.onEvent(clusterEvent);
    }
  }

  /**
   * Clears all the existing listeners registered to the system, together with the known cluster
   * states. Need to register again to receive lifecycle events. Advisable to call only in a very
   * exceptional case.
   * @return number of listeners removed from the system
   */
  public int removeAllListeners(){

    int listenerCount = 0;
    logger.error("Please report a bug if seen in production. Clearing all the eventListeners");
    // The lock does not cover handleClusterEvent, so an event arriving concurrently can still
    // reach listeners or record a state.
    synchronized (this){
      // Forgetting states means the next event for any cluster counts as new.
      allClusterStatus.clear();
      listenerCount = allListeners.size();
      logger.error("ClusterLifeCycleManager.removeAllListeners()" + listenerCount + " will be removed");
      allListeners.clear();
    }
    return listenerCount;
  }

}
