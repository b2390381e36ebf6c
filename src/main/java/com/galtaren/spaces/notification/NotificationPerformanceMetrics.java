/*
 * Holds millisecond timestamps for the stages a notification passes through: ring insert and
 * retrieval, transport start and end, preprocessing, the handler run and the acknowledgement.
 * getMetrics turns them into one log line of durations, prefixed with the identity fields that
 * setHeader collects. Only the three annotated fields have serializer short names; every other
 * field is transient. reset zeroes most of the state so the object can be reused.
 */
package com.galtaren.spaces.notification;

import com.galtaren.spaces.serialize.ClassSerializer;
import com.galtaren.spaces.serialize.FieldSerializer;
import com.galtaren.spaces.serialize.NumberSerializer;

/**
 * Model class representing notification performance metrics
 * It can be used by drivers and applications to track time spent in processing notifications
 *
 */
@ClassSerializer(name = "NotifPerf")
public class NotificationPerformanceMetrics {

  //Time of the start and end events, recored in milliseconds
  @FieldSerializer( shortName = "rbi", serializeUsing = NumberSerializer.class)
  private long ringBufferInsertTime;

  /**
   * Paired with the insert time to give the "rbuf" figure in getMetrics.
   */
  @FieldSerializer( shortName = "rbr", serializeUsing = NumberSerializer.class)
  private long ringBufferRetrievalTime;

  @FieldSerializer( shortName = "ts", serializeUsing = NumberSerializer.class)
  private long transportStartTime;

  /**
   * Start of the "RCV" interval and end of the "RMQ" interval in getMetrics.
   */
  private transient long transportEndTime;

  private transient long preProcessStartTime;

  private transient long allHandlersStartTime;

  private transient long allHandlersEndTime;

  private transient long ackSentTime;

  //Inbound queue: If channelNum, prior named Q as Q-<unqHandlerGroupName>-<channelNum>,
  // else Q-<unqHandlerGroupName>-<serverHostname>-<processid>
  private transient String channelNumHandlerGroupName;

  /**
   * Appended to on every setHeader call, so calling it twice repeats the fields. reset() empties
   * it.
   */
  private transient StringBuilder header = new StringBuilder(64);

  public void setHeader(Notification notification){
       // A null notification adds nothing to the header.
       if(notification == null){
           return;
       }
      header.append(" oId=").append(notification.getObjectId());
      header.append(" cId=").append(notification.getCorrelationId());
      header.append(" s=").append(notification.getSpace());
      header.append(" ns=").append(notification.getNamespace());
      header.append(" ev=").append(notification.getEvent());
  }
  
  public long getRingBufferInsertTime() {
    return ringBufferInsertTime;
  }

  public void setRingBufferInsertTime(long milliSeconds) {
    this.ringBufferInsertTime = milliSeconds;
  }

  public long getRingBufferRetrievalTime() {
    return ringBufferRetrievalTime;
  }

  public void setRingBufferRetrievalTime(long milliSeconds) {
    this.ringBufferRetrievalTime = milliSeconds;
  }

  public long getTransportStartTime() {
    return transportStartTime;
  }

  public void setTransportStartTime(long milliSeconds) {
    this.transportStartTime = milliSeconds;
  }

  public void setTransportEndTime(long milliSeconds) {
    this.transportEndTime = milliSeconds;
  }

  public void setPreProcessStartTime(long milliSeconds) {
      preProcessStartTime = milliSeconds;
    }
  
  public void seAllHandlersStartTime(long milliSeconds) {
    this.allHandlersStartTime = milliSeconds;
  }

  public void setAllHandlersEndTime(long milliSeconds) {
    this.allHandlersEndTime = milliSeconds;
  }

  public void setAckSentTime(long milliSeconds) {
    this.ackSentTime = milliSeconds;
  }

  /**
   * Keeps whatever follows the base name. Example: qName "Q-grp-3" with qBaseName "Q-" gives
   * "grp-3". A base name longer than qName throws StringIndexOutOfBoundsException.
   */
  public void setChannelNumHandlerGroupName(String qName, String qBaseName) {
    this.channelNumHandlerGroupName = qName.substring(qBaseName.length());
  }

  /**
   * Each figure is a difference of two fields. Example: insert 1000, retrieval 1001, transport
   * start 1004, transport end 1010 and ack 1025 give TOTAL=25, SEND=4, rbuf=1, RMQ=6 and RCV=15. A
   * field that was never set is 0, so any difference that uses it shows a large or negative
   * number.
   */
  public String getMetrics() {
    StringBuilder sb = new StringBuilder(128);
    sb.append("Notif:").append(header);
    
    sb.append(" TOTAL=").append(ackSentTime-ringBufferInsertTime);
    sb.append(" SEND=").append(transportStartTime-ringBufferInsertTime);
    sb.append(" rbuf=").append(ringBufferRetrievalTime-ringBufferInsertTime);
    sb.append(" RMQ=").append(transportEndTime-transportStartTime);
    sb.append(" RCV=").append(ackSentTime-transportEndTime);
    sb.append(" preProc=").append(allHandlersStartTime-preProcessStartTime);
    // The bracketed label comes from setChannelNumHandlerGroupName; it prints "null" if that was
    // never called and this object has not been reset.
    sb.append(" maxHdlr[").append(channelNumHandlerGroupName).append("]=");
    sb.append(allHandlersEndTime - allHandlersStartTime); 
    return sb.toString();
  }

  /**
   * preProcessStartTime is not cleared here; the header is emptied for the next setHeader.
   */
  public void reset() {
    // After reset the channel label is the empty string, not null.
    ringBufferInsertTime = 0L;
    ringBufferRetrievalTime = 0L;
    transportStartTime = 0L;
    transportEndTime = 0L;
    allHandlersStartTime = 0L;
    allHandlersEndTime = 0L;
    ackSentTime = 0L;
    channelNumHandlerGroupName = "";
    header.setLength(0);
  }

  @Override
  public String toString() {
    return "NotificationPerformanceMetrics{" +
            "header=" + header +
            " ringBufferInsertTime=" + ringBufferInsertTime +
            " ringBufferRetrievalTime=" + ringBufferRetrievalTime +
            " transportStartTime=" + transportStartTime +
            " transportEndTime=" + transportEndTime +
            " allHandlersStartTime=" + allHandlersStartTime +
            " allHandlersEndTime=" + allHandlersEndTime +
            " ackSentTime=" + ackSentTime +
            " channelNumHandlerGroupName=" + channelNumHandlerGroupName +
            '}';
  }
}
