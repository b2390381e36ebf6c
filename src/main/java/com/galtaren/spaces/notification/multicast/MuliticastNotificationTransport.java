/*
 * Carries notifications over IP multicast. start resolves the configured group address and builds
 * the sender. setUpReceiver joins the same address and port, then starts a background thread that
 * reads datagrams, deserializes them and publishes each non-null Notification to the ringbuffer as
 * a RECEIVE event. start must run before setUpReceiver, because the receiver is built from the
 * address that start resolves. close sets a shared flag that the read loop checks before each
 * pass.
 */
package com.galtaren.spaces.notification.multicast;

import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;
import com.galtaren.spaces.notification.BaseNotificationTransport;
import com.galtaren.spaces.notification.ByteBufferObjectPool;
import com.galtaren.spaces.notification.Configuration;
import com.galtaren.spaces.notification.Notification;
import com.galtaren.spaces.notification.NotificationEvent;
import com.galtaren.spaces.notification.NotificationTransport;
import com.galtaren.spaces.notification.Ringbuffer;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Object notification transport using Multicast.
 * 
 * @see com.galtaren.spaces.notification.BaseNotificationTransport
 * @see com.galtaren.spaces.notification.NotificationTransport
 */

public class MuliticastNotificationTransport extends BaseNotificationTransport
		implements NotificationTransport {

	private static Log log = LogFactory
			.getLog(MuliticastNotificationTransport.class);
	/**
	 * Written only by close and read by the receive thread at the top of each loop pass; atomic so
	 * the write is visible across threads.
	 */
	private AtomicBoolean shutDown=new AtomicBoolean(false);
	/**
	 * Starts the notification transport.
	 * 
	 * @param config
	 *            configuration for the transport
	 * @param ringbuffer
	 *            used to queue messages to send.
	 */
	@Override
	public void start(Configuration config, Ringbuffer ringbuffer) {
		super.init(config, ringbuffer);
		try {
			// On an unknown host the error is only logged, inetAddress keeps its earlier value,
			// and that value is still passed to the sender below.
			inetAddress = InetAddress.getByName(this.config.getIpaddress());
		} catch (UnknownHostException e) {
			log.error("Multicast socket acquisition error: "
					+ this.config.getIpaddress() + ":" + this.port
					+ " error: " + e.getMessage(), e);
		}
		this.sender = new MulticastSender(inetAddress, port);
	}

	/**
	 * Starts object notification receiver
	 */
	public void startReceive() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A receiver whose socket could not be set up is not enabled and is not read.
				while (!shutDown.get() && receiver.isEnabled()) {
					ByteBuffer buffer = null;
					try {
						buffer = receiver.receive();
						Notification obj = deSerialize(buffer);
						if (obj == null) {
							log.warn("NULL Object received ");
						} else if (obj instanceof Notification) {
							ringbuffer.publish(obj,
									NotificationEvent.Type.RECEIVE);
						}
					} catch (Exception e) {
						log.error(
								"ERROR: exception in Deserializing the object received on Multicast"
										+ e.getMessage(), e);
					} finally {
						// When the socket fails, receive has already returned its buffer to the
						// pool and yields null, so this null check keeps a buffer from being
						// returned twice.
						if (buffer != null) {
							ByteBufferObjectPool.getInstance().returnObject(buffer);
						}
					}
				}
			}

		}).start();
	}

	/**
	 * Setup object notification receiver.
	 */
	@Override
	public void setUpReceiver() {
		log.info("Setting up notification listeners");
		receiver = new MulticastReceiver(this.inetAddress, this.port);
		startReceive();
	}
	
	@Override
	public void close() {
		// Set before the base close runs, so the read loop exits at its next check.
		shutDown.set(true);
		super.close();
	}

	@Override
	public void freeResources() {
	}
}
