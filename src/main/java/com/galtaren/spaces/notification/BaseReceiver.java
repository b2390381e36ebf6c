package com.galtaren.spaces.notification;

import java.net.InetAddress;

/**
 * The base receiver implements the most basic functionality that the actual receivers use.
 * 
 *
 */
public abstract class BaseReceiver implements Receiver {
	/**
	 * Default Constructor
	 */
	public BaseReceiver() {
	}
	
	/**
	 * Provides connection information.
	 * 
	 * @param inetAddress the IP address
	 * @param port the port
	 */
	public BaseReceiver(InetAddress inetAddress, int port) {
		// The address and port are stored as given; no null or range check is done.
		this.inetAddress = inetAddress;
		this.port = port;
	}

	/**
	 * @see com.galtaren.spaces.notification.Receiver#recoverUnacknowledgedMessages()
	 */
	@Override
	public void recoverUnacknowledgedMessages() {
		
	}

	/**
	 * The receiver starts disabled; subclasses turn it on through setEnabled.
	 */
	@Override
	public boolean isEnabled() {
		return this.enabled;
	}
	
	/**
	 * the enable flag.
	 */
	protected void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	
	/**
	 * @return the buffer
	 */
	protected byte[] getBuffer() {
		return buffer;
	}

	/**
	 * @param buffer the buffer to set
	 */
	protected void setBuffer(byte[] buffer) {
		this.buffer = buffer;
	}
	/**
	 *  buffer.
	 */
	private byte buffer[] = new byte[65509];
	/**
	 * @return the inetAddress
	 */
	public InetAddress getInetAddress() {
		return inetAddress;
	}
	/**
	 *  inet address.
	 */
	private InetAddress inetAddress;
	
	/**
	 * @return the port
	 */
	public int getPort() {
		return port;
	}

	/**
	 * port.
	 */
	private int port;
	
	/**
	 * Status for this network device.
	 */
	private boolean enabled = false;

}
