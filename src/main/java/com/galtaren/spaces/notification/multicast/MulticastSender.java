package com.galtaren.spaces.notification.multicast;

import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;
import com.galtaren.spaces.notification.BaseSender;
import com.galtaren.spaces.notification.Sender;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

/**
 * Multicast implementation of the Sender interface.
 * 
 * @see com.galtaren.spaces.notification.Sender
 * @see com.galtaren.spaces.notification.BaseSender
 */
public class MulticastSender extends BaseSender implements Sender {

	private static Log log = LogFactory.getLog(MulticastSender.class);
	MulticastSocket multicastSocket = null;


	/**
	 * Creates an instance of the MulticastSender class.
	 * 
	 * @param inetAddress
	 *            multicast address
	 * @param port
	 *            port to multicast on
	 */
	public MulticastSender(InetAddress inetAddress, int port) {
		super(inetAddress, port);
		try {
			// Sending needs no fixed local port, so the socket binds to any free one.
			multicastSocket = new MulticastSocket();
			multicastSocket.joinGroup(inetAddress);
			// Enabled only when both creation and join succeed; otherwise the partly created
			// socket is closed.
			setEnabled(true);
		} catch (IOException e) {
			log.error("Multicast socket for: " + inetAddress.toString() + ":"
					+ port + " could not be created due to: " + e.getMessage(),
					e);
			if (multicastSocket != null) {
				multicastSocket.close();
			}
		}
	}

	/**
	 * Sends notification object on the multicast port.
	 * 
	 * @param obj
	 *            object to use for routing.
	 * @param data
	 *            serialized object data
	 */
	@Override
	public void send(Object obj, byte[] data) {
		try {
			// The whole byte array goes out as a single datagram to the group address and port.
			// Only data is used; obj takes no part in the multicast send.
			DatagramPacket packet = new DatagramPacket(data, data.length, this
					.getInetAddress(), this.getPort());
			multicastSocket.send(packet);
		} catch (IOException e) {
			log.error("Multicast send message from: "
					+ this.getInetAddress().toString() + ":" + this.getPort()
					+ " error: " + e.getMessage(), e);
		}

	}

	/**
	 * Closes the multicast connection.
	 */
	@Override
	public void close() {
		try {
			multicastSocket.leaveGroup(this.getInetAddress());

		} catch (IOException e) {
			log.error("Multicast close socket for: "
					+ this.getInetAddress().toString() + ":" + this.getPort()
					+ " error: " + e.getMessage(), e);
		} finally {
			// The socket is closed even when leaveGroup throws.
			multicastSocket.close();
		}
	}



}
