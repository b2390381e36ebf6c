package com.galtaren.spaces.notification;

import java.net.InetAddress;

/**
 * The base sender implements all the basic sender functionality that other senders use.
 * 
 *
 */
public abstract class BaseSender implements Sender {

	public BaseSender(){
		
	}
	
	/**
	 * Construct a sender.
	 * 
	 * @param inetAddress inetaddress
	 * @param port the port
	 */
	public BaseSender(InetAddress inetAddress, int port) {
		// The address and port are stored as given, with no checks; the sender starts disabled
		// until setEnabled(true).
		this.inetAddress = inetAddress;
		this.port = port;
	}

	@Override
	public boolean isEnabled() {
		return this.enabled;
	}
	
	
	/**
	 * sets the enable flag.
	 * 
	 * @param enabled true = enabled
	 */
	protected void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	/**
	 * @return the inet address
	 */
	public InetAddress getInetAddress() {
		return inetAddress;
	}
	
	/**
	 * inet address.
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
