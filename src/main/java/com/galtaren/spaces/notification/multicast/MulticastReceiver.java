/*
 * Receives datagrams from a multicast group into buffers borrowed from the shared
 * ByteBufferObjectPool. The constructor binds a socket to the port and joins the group, and
 * enables the receiver only if both steps succeed. Each call to receive then blocks for one
 * datagram. close sets a flag, leaves the group and closes the socket.
 */
package com.galtaren.spaces.notification.multicast;

import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;
import com.galtaren.spaces.notification.BaseReceiver;
import com.galtaren.spaces.notification.ByteBufferObjectPool;
import com.galtaren.spaces.notification.Receiver;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.nio.ByteBuffer;

/**
 * Multicast implementation of the Receiver interface.
 * 
 * @see com.galtaren.spaces.notification.Receiver
 * @see com.galtaren.spaces.notification.BaseReceiver
 */
public class MulticastReceiver extends BaseReceiver implements Receiver {

	private static Log log = LogFactory.getLog(MulticastReceiver.class);
	private MulticastSocket multicastSocket = null;
	/**
	 * Set by close; once true, receive hands back an unfilled buffer instead of reading the
	 * socket.
	 */
	private boolean shutdown = false;
	/**
	 * Creates instance of MulticastReceiver
	 * 
	 * @param inetAddress
	 *            multicast address
	 * @param port
	 *            port to receive on
	 */
	public MulticastReceiver(InetAddress inetAddress, int port) {
		super(inetAddress, port);
		try {
			multicastSocket = new MulticastSocket(port);
			multicastSocket.joinGroup(inetAddress);
			setEnabled(true);
		} catch (IOException e) {
			log.error("Multicast socket for: " + inetAddress.toString() + ":"
					+ port + " could not be created due to: " + e.getMessage(),
					e);
			// The socket exists here only if joinGroup failed; it is closed, and setEnabled(true)
			// is skipped.
			if (multicastSocket != null) {
				multicastSocket.close();
			}
		}

	}
	/**
	 * Returns received data as a ByteBuffer.
	 */
	@Override
	public ByteBuffer receive() {
		ByteBuffer buffer = null;
		try {
			// The caller owns any non-null buffer returned and must give it back to the pool; on
			// error the buffer is returned here and null is returned instead.
			buffer = ByteBufferObjectPool.getInstance().borrowObject();
			DatagramPacket dp = new DatagramPacket(buffer.array(),
					buffer.capacity());

			if (!shutdown) {
				// Closing the socket from another thread makes a blocked receive throw
				// SocketException, which is caught below and logged as a warning.
				multicastSocket.receive(dp);
			}
		} catch (SocketException e) {
			log.warn("Multicast SocketException receiving at: "
					+ this.getInetAddress().toString() + ":" + this.getPort()
					+ " error: " + e.getMessage());
			ByteBufferObjectPool.getInstance().returnObject(buffer);	
			buffer = null;
		} catch (IOException e) {
			log.error("Multicast socket receiving at: "
					+ this.getInetAddress().toString() + ":" + this.getPort()
					+ " error: " + e.getMessage(), e);
			ByteBufferObjectPool.getInstance().returnObject(buffer);	
			buffer = null;
		}
		return buffer;
	}

	@Override
	public void recoverUnacknowledgedMessages() {
		// No-op for multicast
	}

	/**
	 * Closes the multicast socket
	 */
	@Override
	public void close() {
		try {
			shutdown = true;
			multicastSocket.leaveGroup(this.getInetAddress());
		} catch (IOException e) {
			log.error("Multicast close socket for: "
					+ this.getInetAddress().toString() + ":" + this.getPort()
					+ " error: " + e.getMessage(), e);
		} finally {
			// Runs even if leaving the group fails, so the socket is always released.
			multicastSocket.close();
		}
	}
}
