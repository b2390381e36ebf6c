package com.galtaren.spaces;

import com.galtaren.spaces.serialize.ClassSerializer;
import com.galtaren.spaces.serialize.FieldSerializer;
import com.galtaren.spaces.serialize.ID;
import com.galtaren.spaces.serialize.NumberSerializer;
import com.galtaren.spaces.serialize.StringSerializer;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Status record of a virtual server.
 */
@ClassSerializer(name="sse")
public class ServerStatusEvent {

    /**
     * No-argument constructor leaves every field at its default, so a deserializer can create the
     * object and then fill in the fields.
     */
    public ServerStatusEvent() {
    }

    /**
     * Separator between host and port
     */
    private static final String HOST_PORT_SEPARATOR = ":";
    /**
     * Protocol separator
     */
    private static final String PROTOCOL_SEPARATOR = "//";

    /**
     * Name of the virtual server
     */
    @ID
    @FieldSerializer(shortName = "_id", serializeUsing= StringSerializer.class)
    private String _id;

    /**
     * Type of the virtual server
     */
    @FieldSerializer(shortName = "vst", serializeUsing=StringSerializer.class)
    private String virtualServerType;

    /**
     * Start Time of  the event
     */
    @FieldSerializer(shortName = "it", serializeUsing=NumberSerializer.class)
    private long startTime;

    /**
     * The terminate time of Virtual Server
     */
    @FieldSerializer(shortName = "lt", serializeUsing=NumberSerializer.class)
    private long stopTime;

    /**
     * Last modified time of entry
     */

    @FieldSerializer(shortName = "lmt", serializeUsing=NumberSerializer.class)
    private long lastModifiedTime;

    /**
     * Status of the server, "active" on creation
     */
    @FieldSerializer(shortName = "st", serializeUsing=StringSerializer.class)
    private String status;

    /**
     * The port on which this server is deployed
     */
    @FieldSerializer(shortName = "port", serializeUsing=NumberSerializer.class)
    private int port;

    /**
     * The host on which this server is being deployed
     */
    @FieldSerializer(shortName = "host", serializeUsing=StringSerializer.class)
    private String hostName;

    /**
     * Constructor
     *
     * @param virtualServer
     * @param virtualServerType
     * @param serverURL
     */
    public ServerStatusEvent(String virtualServer, String virtualServerType, String serverURL) {
        // The virtual server name doubles as the record id, so two events for the same server
        // share one key.
        this._id = virtualServer;
        this.virtualServerType = virtualServerType;
        this.status = "active";

           // Start and last modified times begin at zero; callers set real values later through
           // the setters.
           this.startTime = 0;
           this.lastModifiedTime = 0;

           // Separate the hostname and the port

           if (serverURL != null) {
            serverURL = serverURL.trim();
        // Remove the protocol part of the url
        if (serverURL.contains(PROTOCOL_SEPARATOR))
               serverURL = serverURL.substring(serverURL.indexOf(PROTOCOL_SEPARATOR) + 2);

           // A path after the host and port belongs to neither.
           if (serverURL.contains("/"))
               serverURL = serverURL.substring(0, serverURL.indexOf("/"));

           // A URL with no ":" is all host name, and the port stays 0.
           int portIndex = serverURL.contains(HOST_PORT_SEPARATOR) ? serverURL.indexOf(HOST_PORT_SEPARATOR) : serverURL.length();
           this.hostName = serverURL.substring(0, portIndex);
        // The comparison ignores case, so "LocalHost" is replaced too.
        if (hostName.equalsIgnoreCase("localhost")) // Translate localhost to proper host name
        {
            // If the local name cannot be resolved, the host name stays "localhost" rather than
            // failing construction.
            try {
                // Try to get the actual hostname
                this.hostName = InetAddress.getLocalHost().getHostName();
            } catch (UnknownHostException e) {
                // Ignore error if the hostname cannot be retrieved
            }
        }

        // Everything after the first ":" must be a plain integer.
        if (portIndex < serverURL.length())
            this.port = Integer.parseInt(serverURL.substring(portIndex + 1));
        }
    }

    /**
     * @return the status
     */
    public String getStatus() {
        return status;
    }

    /**
     * @return the virtualServer
     */
    public String get_id() {
        return _id;
    }

    /**
     * @param _id the virtualServer to set
     */
    public void set_id(String _id) {
        this._id = _id;
    }

    /**
     * @param status the status to set
     */
    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * @return the virtualServerType
     */
    public String getVirtualServerType() {
        return virtualServerType;
    }

    /**
     * @param virtualServerType the virtualServerType to set
     */
    public void setVirtualServerType(String virtualServerType) {
        this.virtualServerType = virtualServerType;
    }

    /**
     * @return the start time
     */
    public long getStartTime() {
        return startTime;
    }

    /**
     * @param activeTime the start time to set
     */
    public void setStartTime(long activeTime) {
        this.startTime = activeTime;
    }

    /**
     * @return the stop time
     */
    public long getStopTime() {
        return stopTime;
    }

    /**
     * @param inactiveTime the stop time to set
     */
    public void setStopTime(long inactiveTime) {
        this.stopTime = inactiveTime;
    }

    public long getLastModifiedTime() {
        return lastModifiedTime;
    }

    public void setLastModifiedTime(long lastModifiedTime) {
        this.lastModifiedTime = lastModifiedTime;
    }

    /**
     * @param hostname the hostname to set
     */
    public void setHostName(String hostname) {
        this.hostName = hostname;
    }

    /**
     * @return the hostname
     */
    public String getHostName() {
        return hostName;
    }

    /**
     * @param port the port to set
     */
    public void setPort(int port) {
        this.port = port;
    }

    /**
     * @return the port
     */
    public int getPort() {
        return port;
    }

    @Override
    public String toString() {
        return "ServerStatusEvent {name=" + this._id + ", type=" + this.virtualServerType + ", startTime=" + this.startTime +
            ", stopTime=" + this.stopTime + ", lastModifiedTime=" + this.lastModifiedTime + ", status=" + this.status +
            ", host= " + this.hostName + ", port=" + this.port + "}";
    }

    /**
     * Clears every field, including the id and status, so the instance can be reused without
     * carrying stale values.
     */
    public void reset() {
        setVirtualServerType(null);
        setStartTime(0);
        setStopTime(0);
        setLastModifiedTime(0);
        setStatus(null);
        set_id(null);
        setHostName(null);
        setPort(0);

    }

}
