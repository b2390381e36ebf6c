/*
 * Publishes serialized notifications to a RabbitMQ exchange over channels taken from a
 * queue-set-to-channel map guarded by a read/write lock. The constructor holds the write lock
 * while it attaches a flow listener and a return listener to each non-null channel and calls
 * flow(true). send picks the queue set from the notification's routing key number and publishes
 * persistently on that set's channel under the read lock. While the transport reports a connection
 * switch-over, send waits on the map's monitor and retries; other failures are logged and the
 * message is dropped.
 */
package com.galtaren.spaces.notification.rabbitmq;

import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;
import com.galtaren.spaces.notification.BaseSender;
import com.galtaren.spaces.notification.Notification;
import com.galtaren.spaces.notification.Sender;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.FlowListener;
import com.rabbitmq.client.MessageProperties;
import com.rabbitmq.client.ReturnListener;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class RabbitMQSender extends BaseSender implements Sender {

	private static final Log LOG = LogFactory.getLog(RabbitMQSender.class);

	private final String exchangeName;
	private final RabbitMQNotificationTransport notificationTransport;
	private Map<String, Channel> queueSetNameChannelMap;
	private ReentrantReadWriteLock queueSetNameChannelMapReadWriteLock;

	public RabbitMQSender(Map<String, Channel> queueSetNameChannelMap, ReentrantReadWriteLock queueSetNameChannelMapReadWriteLock, String exchangeName,
			RabbitMQNotificationTransport transport) {
		super();
		this.exchangeName = exchangeName;
		this.notificationTransport = transport;
		// Without a transport the constructor returns early, leaving the map and lock fields null
		// and never calling setEnabled(true).
		if (notificationTransport == null) {
			LOG.error("null notificationTransport");
			return;
		} else {
			this.queueSetNameChannelMap = queueSetNameChannelMap;
			this.queueSetNameChannelMapReadWriteLock = queueSetNameChannelMapReadWriteLock;
			try {
				queueSetNameChannelMapReadWriteLock.writeLock().lock();
				for (Map.Entry<String, Channel> qc : queueSetNameChannelMap.entrySet()) {
					final Channel channel = qc.getValue();
					if (channel == null) {
						continue;
					}
					final int channelNumber = channel.getChannelNumber();
					final Connection connection = channel.getConnection();
					// Only logs: active true at info level and false at warn level, with the
					// connection's host address and port and the channel number captured at
					// registration.
					channel.addFlowListener(new FlowListener() {
						@Override
						public void handleFlow(boolean active) throws IOException {
							String flowMsg = "connection " + connection.getAddress().getHostAddress() + ":" + connection.getPort() + " channel " + channelNumber + " flow control, server is asked to ";
							if (active) {
								LOG.info(flowMsg + "start sending");
							} else {
								LOG.warn(flowMsg + "stop sending");
							}
						}
					});
					try {
						// A failure here is logged, and the return listener below is still
						// registered.
						channel.flow(true );
					} catch (IOException e) {
						LOG.error("failed to set flow control on channel " + channel.getChannelNumber(), e);
					}
					channel.addReturnListener(new ReturnListener(){

						@Override
						public void handleReturn(int replyCode, String replyText, String exchange, String routingKey,
								AMQP.BasicProperties properties, byte[] body) throws IOException {
							// Logs the whole returned body through Arrays.toString, so a large
							// message produces a long log line.
							LOG.error("Returned message: replyCode=" + replyCode + " replyText='" + replyText + "' exchange='" + exchange + "' routingKey='" + routingKey + "' properties='[" + properties.toString() + "]' body='[" + Arrays.toString(body) + "]'");
						}
						
					});
				}
			} finally {
				queueSetNameChannelMapReadWriteLock.writeLock().unlock();
			}
		}
		this.setEnabled(true);
	}

	@Override
	public void send(Object obj, byte[] data) {

		Notification notification = (Notification) obj;

		// The routing key is the decimal string of this number: 7 is published with key "7" on the
		// channel of constructQueueSetName(7), and the receiver recomputes the same number to
		// check it.
		int routingKeyNumber = notificationTransport.constructRoutingKeyNumber(notification);
		String queueSetName = notificationTransport.constructQueueSetName(routingKeyNumber);

		Channel channel = null;
		String errorMsg = "";
		while (true) { // handle connection switch over
			try {
				queueSetNameChannelMapReadWriteLock.readLock().lock();
				channel = queueSetNameChannelMap.get(queueSetName);
				if (channel == null) {
					// Thrown so that a missing channel goes through the same switch-over check as
					// a failed publish.
					throw new NullPointerException("null channel");
				}
				// PERSISTENT_TEXT_PLAIN marks the message persistent with content type text/plain.
				channel.basicPublish(exchangeName, "" + routingKeyNumber, MessageProperties.PERSISTENT_TEXT_PLAIN, data);

				LOG.info("Published notification, routingKey " + routingKeyNumber + " on channel " + channel.getChannelNumber() + " queueSet " + queueSetName + " "
						+ notification.toString());
				break;
			} catch (Exception e) {
				String channelNumber = channel == null ? "null" : "" + channel.getChannelNumber();
				errorMsg = "failed to send notification on channel " + channelNumber + " queueSetName '" + queueSetName + "' " + notification.toString();
				// Outside a switch-over the notification is logged and dropped, not retried.
				if (!notificationTransport.isConnectionSwitchingOver()) {
					LOG.error(errorMsg, e);
					break;
				} else {
					LOG.info("Publishing notifications blocked while switching over");
					// The read lock taken at the top of the try is still held during this wait and
					// is released in finally; an interrupt ends send without publishing.
					synchronized (queueSetNameChannelMap) {
						while (notificationTransport.isConnectionSwitchingOver()) {
							try {
								queueSetNameChannelMap.wait();
							} catch (InterruptedException ignore) {
								LOG.error("interrupted while waiting, " + errorMsg);
								return;
							}
						}
					}
					// The loop then takes the read lock again and reads the channel afresh, so a
					// channel replaced during the switch-over is the one used.
					LOG.info("Resuming notification publishing after switch over.");
				}
			} finally {
				queueSetNameChannelMapReadWriteLock.readLock().unlock();
			}
		}
	}

	@Override
	public void close() {

		LOG.info("Initiating close");
		// Closes the transport, then marks this sender disabled.
		notificationTransport.close();
		this.setEnabled(false);
		LOG.info("close done");
	}

}
