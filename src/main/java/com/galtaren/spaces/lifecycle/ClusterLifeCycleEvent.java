package com.galtaren.spaces.lifecycle;

/**
 * Life Cycle event used by the listeners to determine the state of the cluster
 */
public class ClusterLifeCycleEvent {

  /**
   * Constants that is used by the Spaces to publish state
   */
  public enum LifeCycleEventType {
    /**
     * The cluster is back online
     */
    AVAILABLE,
    /**
     * The cluster is down
     */
    UNAVAILABLE,
    /**
     * This is fired when space handlers are notified for the shutdown request.
     */
    SHUTDOWN
  }


  /**
   * name of the cluster
   */
  private String clusterName;

  /**
   * Type of the event enum
   */
  private LifeCycleEventType eventType;


  /**
   * Fields start null and zero; callers must set the cluster name and type before handing the
   * event to the manager.
   */
  public ClusterLifeCycleEvent() {
  }

  /**
   * Returns the clusterName
   * @return clusterName
   */
  public String getClusterName() {
    return clusterName;
  }

  /**
   * Sets the cluster name
   * @param clusterName
   */
  public void setClusterName(String clusterName) {
    this.clusterName = clusterName;
  }

  /**
   * Stored as supplied; this class sets no unit or clock.
   */
  public long getTimeStamp() {
    return timeStamp;
  }

  public void setTimeStamp(long timeStamp) {
    this.timeStamp = timeStamp;
  }

  /**
   * Time at which this event took place.
   */
  private long timeStamp;

  /**
   * Return the type of the event
   * @return event type
   */
  public LifeCycleEventType getEventType() {
    return eventType;
  }

  /**
   * Sets the event type
   * @param eventType type of the event
   */
  public void setEventType(LifeCycleEventType eventType) {
    this.eventType = eventType;
  }
}
