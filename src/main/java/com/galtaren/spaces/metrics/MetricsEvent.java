/*
 * Carries one metrics sample for a space: where it came from (namespace, host, virtual server,
 * metaspace, cluster, space) plus a string map of metric values. Each persisted field carries a
 * serializer annotation with a short name, and _id is marked with @ID. The latency, status and
 * rows-per-second getters read entries of the metrics map rather than their own fields. reset
 * nulls the identifying fields and empties the map.
 */
package com.galtaren.spaces.metrics;

import com.galtaren.spaces.serialize.ClassSerializer;
import com.galtaren.spaces.serialize.FieldSerializer;
import com.galtaren.spaces.serialize.ID;
import com.galtaren.spaces.serialize.MapSerializer;
import com.galtaren.spaces.serialize.StringSerializer;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@ClassSerializer(name = "me")
public class MetricsEvent {

  @ID
  @FieldSerializer(shortName = "_id", serializeUsing = StringSerializer.class)
  private String _id;

  @FieldSerializer(shortName = "ns", serializeUsing = StringSerializer.class)
  private String namespace;

  @FieldSerializer(shortName = "hn", serializeUsing = StringSerializer.class)
  private String hostname;

  @FieldSerializer(shortName = "vs", serializeUsing = StringSerializer.class)
  private String virtualServer;

  @FieldSerializer(shortName = "ms", serializeUsing = StringSerializer.class)
  private String metaspace;

  @FieldSerializer(shortName = "cl", serializeUsing = StringSerializer.class)
  private String cluster;

  @FieldSerializer(shortName = "sp", serializeUsing = StringSerializer.class)
  private String space;

  @FieldSerializer(shortName = "ly", serializeUsing = StringSerializer.class)
  private String latency;

  @FieldSerializer(shortName = "st", serializeUsing = StringSerializer.class)
  private String status;

  @FieldSerializer(shortName = "rs", serializeUsing = StringSerializer.class)
  private String rowpersec;

  public MetricsEvent() {
  }

  /**
   * The given map is stored as is, not copied, so later changes through either reference are
   * shared; passing null here replaces the default empty map.
   */
  public MetricsEvent(String _id, String namespace, String hostname, String virtualServer,
                      String metaspace, String cluster, String space, Map<String, String> metrics) {
    this._id = _id;
    this.namespace = namespace;
    this.hostname = hostname;
    this.virtualServer = virtualServer;
    this.metaspace = metaspace;
    this.cluster = cluster;
    this.space = space;
    this.metrics = metrics;
  }

  /**
   * Field initializers run before any constructor body, so the no-argument constructor leaves an
   * empty HashMap while the full constructor overwrites it with its argument.
   */
  @FieldSerializer(shortName = "mi", serializeUsing = MapSerializer.class)
  private Map<String,String> metrics = new HashMap<>();


  /**
   * Reads the "latency" entry of the metrics map, giving null when the key is absent.
   */
  public String getLatency() {
    return metrics.get("latency");
  }

  public void setLatency(String latency) {
    this.latency = latency;
  }

  /**
   * Reads the "status" entry of the metrics map, giving null when the key is absent.
   */
  public String getStatus() {
    return metrics.get("status");
  }

  public void setStatus(String status) {
    this.status = status;
  }

  /**
   * The map key is "rows/sec", slash included, not the field name rowpersec.
   */
  public String getRowpersec() {
    return metrics.get("rows/sec");
  }

  public void setRowpersec(String rowpersec) {
    this.rowpersec = rowpersec;
  }

  public String getHostname() {
    return hostname;
  }

  public void setHostname(String hostname) {
    this.hostname = hostname;
  }

  public String getVirtualServer() {
    return virtualServer;
  }

  public void setVirtualServer(String virtualServer) {
    this.virtualServer = virtualServer;
  }

  public String getMetaspace() {
    return metaspace;
  }

  public void setMetaspace(String metaspace) {
    this.metaspace = metaspace;
  }

  public String getCluster() {
    return cluster;
  }

  public void setCluster(String cluster) {
    this.cluster = cluster;
  }

  public String getSpace() {
    return space;
  }

  public void setSpace(String space) {
    this.space = space;
  }

  public Map<String, String> getMetrics() {
    return metrics;
  }

  public void setMetrics(Map<String, String> metrics) {
    this.metrics = metrics;
  }

  public Date getTimestamp() {
    return null;
  }

  public void setTimestamp(Date timestamp) {
  }

  public String get_id() {
    return _id;
  }

  public void set_id(String _id) {
    this._id = _id;
  }

  public String getNamespace() {
    return namespace;
  }

  public void setNamespace(String namespace) {
    this.namespace = namespace;
  }

  @Override
  public String toString() {
    return "MetricsEvent{" +
        "_id=" + _id +
        ", namespace=" + namespace +
        ", hostname=" + hostname +
        ", virtualServer=" + virtualServer +
        ", metaspace=" + metaspace +
        ", cluster=" + cluster +
        ", space=" + space +
        ", metrics=" + metrics +
        '}';
  }

  /**
   * Nulls the seven identifying fields through their setters, then empties the metrics map in
   * place rather than replacing it, so a map shared with a caller is emptied too.
   */
  public void reset() {
    setCluster(null);
    setHostname(null);
    setMetaspace(null);
    setNamespace(null);
    setSpace(null);
    setVirtualServer(null);
    set_id(null);

    getMetrics().clear();
  }
}
