/*
 * Consumes notifications from RabbitMQ queues and acknowledges each one itself. The constructor
 * holds the map's write lock and starts one consumer per handler group on every channel in the
 * queue-set-to-channel map. Each delivery goes to deliveryCallback. It copies the body into a
 * pooled buffer, deserializes it, checks its routing key and hands it to NotificationManager, then
 * always calls sendAck. sendAck retries a failed ack and re-reads the channel from the map under
 * its read lock, waiting on the map's monitor while the transport reports a connection
 * switch-over.
 */
package com.galtaren.spaces.notification.rabbitmq;

import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;
import com.galtaren.spaces.notification.BaseReceiver;
import com.galtaren.spaces.notification.ByteBufferObjectPool;
import com.galtaren.spaces.notification.Notification;
import com.galtaren.spaces.notification.NotificationManager;
import com.galtaren.spaces.notification.NotificationPerformanceMetrics;
import com.galtaren.spaces.notification.Receiver;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.AlreadyClosedException;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class RabbitMQReceiver extends BaseReceiver implements Receiver {

	private static final Log LOG = LogFactory.getLog(RabbitMQReceiver.class);
	/**
	 * Lines logged under this category hold one getMetrics result per notification whose first ack
	 * attempt succeeds.
	 */
	private static final String METRICS_CATEGORY = "com.galtaren.metrics";
	private static final Log METRICS_LOG = LogFactory.getLog(METRICS_CATEGORY);
	/**
	 * Total basicAck attempts in sendAck, the first one included, not retries after it.
	 */
	private static final int SEND_ACK_MAX_RETRIES = 3;
	/**
	 * Pause before re-reading the channel when an ack fails outside a switch-over; waiting for a
	 * switch-over does not use it.
	 */
	private static final int SEND_ACK_WAIT_MILLISEC = 1000;

	private final RabbitMQNotificationTransport notificationTransport;
	/**
	 * Keyed by queue set name; the constructor and recoverUnacknowledgedMessages skip entries
	 * whose channel is null.
	 */
	private Map<String, Channel> queueSetNameChannelMap;
	private ReentrantReadWriteLock queueSetNameChannelMapReadWriteLock;

	public RabbitMQReceiver(Map<String, Channel> queueSetNameChannelMap, ReentrantReadWriteLock queueSetNameChannelMapReadWriteLock,
			RabbitMQNotificationTransport transport, final String[] listenerHandlerGroups) {
		super();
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
				// The write lock is held for the whole registration, so the read-locked ack and
				// recover paths here cannot read the map meanwhile.
				queueSetNameChannelMapReadWriteLock.writeLock().lock();
				for (Map.Entry<String, Channel> qc : queueSetNameChannelMap.entrySet()) {
					final String queueSetName = qc.getKey();
					final Channel channel = qc.getValue();
					if (channel == null) {
						continue;
					}
					final int channelNumber = channel.getChannelNumber();
					try {
						// recover unACK'd msgs after recover and re-establish
						channel.basicRecover();
						// One consumer per handler group on the same channel: queue set "qs1" with
						// groups "A" and "B" consumes from "qs1A" and "qs1B". Auto-ack is set from
						// CONSUMER_NOT_AUTO_ACK, and deliveryCallback sends each ack itself.
						for (String handlerGroup : listenerHandlerGroups) {
							final String queueName = queueSetName + handlerGroup;
							channel.basicConsume(queueName, RabbitMQConstants.CONSUMER_NOT_AUTO_ACK, new DefaultConsumer(channel) {
								@Override
								public void handleConsumeOk(String consumerTag) {
									LOG.info("Consumer ready, channel " + channelNumber + " queue " + queueName + " tag " + consumerTag);
								}

								@Override
								public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) throws IOException {
									// The handler group is passed through so the notification is
									// tagged with the group whose queue delivered it.
									deliveryCallback(channel, queueName, handlerGroup, consumerTag, envelope, body);
								}

								@Override
								public void handleRecoverOk(String consumerTag) {
									LOG.info("Message recovery ok for channel " + channelNumber + " queue " + queueName + " tag " + consumerTag);
								}

								@Override
								public void handleShutdownSignal(String consumerTag, ShutdownSignalException sig) {
									// Adds "not " only when the shutdown did not come from the
									// application, so the log reads "initiated by application" or
									// "not initiated by application".
									String not = sig.isInitiatedByApplication() ? "" : "not ";
									LOG.debug("Consumer shutdown " + not + "initiated by application, channel " + channelNumber + " queue " + queueName + " tag "
											+ consumerTag + " sig: " + sig + " "
											+ RabbitMQReceiver.this.notificationTransport.shutdownSignalAnalysis(sig) );
								}
							});
						}
					} catch (Exception e) {
						// A recover or consume failure on one channel is logged and the loop moves
						// to the next channel; consumers already registered on this channel stay
						// in place.
						String msg = "";
						if (notificationTransport.isConnectionSwitchingOver()) {
							msg += "while connection is switching over, ";
						}
						LOG.error(msg + "consumer on channel " + channelNumber, e);
					}
				}
			} finally {
				queueSetNameChannelMapReadWriteLock.writeLock().unlock();
			}
		}

		// Reached even when some channels failed above, so being enabled does not mean every queue
		// has a consumer.
		this.setEnabled(true);
	}

	/**
	 * Asks the broker to redeliver unacknowledged messages on each non-null channel; the map
	 * itself is not changed, so the read lock is enough.
	 */
	@Override
	public void recoverUnacknowledgedMessages() {
		Channel channel = null;
		try {
			queueSetNameChannelMapReadWriteLock.readLock().lock();
			for (Map.Entry<String, Channel> qc : queueSetNameChannelMap.entrySet()) {
				channel = qc.getValue();
				if (channel == null) {
					continue;
				}
				// A channel that fails is logged, and the others are still recovered.
				try {
					channel.basicRecover();
				} catch (IOException e) {
					LOG.error("Failed to recover unACKd messages of channel " + channel.getChannelNumber(), e);
				}
			}
		} finally {
			queueSetNameChannelMapReadWriteLock.readLock().unlock();
		}
	}
	
	/**
	 * Turns one delivery into a Notification and dispatches it. Whatever happens, the finally
	 * block returns the borrowed buffer and acks the delivery tag. A message that fails to
	 * deserialize or to process is therefore acknowledged rather than left for redelivery.
	 */
	private void deliveryCallback(Channel channel, String queueName, String handlerGroup, String consumerTag, Envelope envelope, byte[] body) throws IOException {
		String routingKey = envelope.getRoutingKey();
		long deliveryTag = envelope.getDeliveryTag();
		ByteBuffer buffer = null;
		Notification<ByteBuffer> notification = null;
		try {
			buffer = ByteBufferObjectPool.getInstance().borrowObject();
			if (buffer == null) {
				// Thrown so that the generic catch logs the failure and the finally block still
				// acks.
				throw new NullPointerException("Failed to borrow buffer object");
			}
			// clear, put and flip leave position 0 and limit body.length, so deSerialize sees
			// exactly the delivered bytes; a body larger than the buffer's capacity makes put
			// throw, and the generic catch logs that.
			buffer.clear();
			buffer.put(body, 0, body.length);
			buffer.flip();
			notification = notificationTransport.deSerialize(buffer);
			if (notification == null) {
				throw new NullPointerException("Failed to deserialize received notification");
			}
			NotificationPerformanceMetrics performanceMetrics = notification.getPerformanceMetrics();
			// Record the notification header in the performance metrics
			performanceMetrics.setHeader(notification);
			performanceMetrics.setTransportEndTime(System.currentTimeMillis());
			performanceMetrics.setChannelNumHandlerGroupName(queueName, notificationTransport.getQueueSetNameBase());
			String msg = "Notification: deliveryTag " + deliveryTag + " routingKey " + routingKey + " on channel " + channel.getChannelNumber() + " queue " + queueName + " "
					+ notification.toString();
			String redelivered = "";
			// The broker sets isRedeliver for a message it has delivered before, for example after
			// basicRecover, and the flag is copied onto the notification.
			if (envelope.isRedeliver()) {
				redelivered = "redelivered unACK'd ";
				notification.setRedelivered(true);
			}
			LOG.info("Received " + redelivered + msg);
			// Check routing key sanity
			String notificationRoutingKey = "" + notificationTransport.constructRoutingKeyNumber(notification);
			if (!routingKey.equals(notificationRoutingKey)) {
				LOG.warn("Mismatch routing key in the received envelope '" + routingKey + "' and the one in the deserialized body '" + notificationRoutingKey
						+ "' received notification details: deliveryTag " + deliveryTag + " on channel " + channel.getChannelNumber() + " queue " + queueName + " "
						+ notification.toString() + " This problem is most often seen when numberOfQueueSets are different "
						+ "on the sender and receiver unless the received message is corrupted");
			}
			// process notification
			boolean ignoreProcessing = notification.getIgnoreNotification();
			// Ignored notifications skip the handler but still fall through to the ack in finally.
			if (!ignoreProcessing) {
				notification.setHandlerGroup(handlerGroup);
				NotificationManager.getInstance().packageHandle(notification);
			}
		} catch (AlreadyClosedException ignore) {
			// The channel was closed while processing; only log at debug level.
			if (LOG.isDebugEnabled()) {
				LOG.debug("Processing notification, from an already closed channel " + channel.getChannelNumber() + " queue " + queueName);
			}
		} catch (Exception e) {
			LOG.error("Processing notification on channel " + channel.getChannelNumber() + " queue " + queueName, e);
		} finally {
			// buffer stays null when borrowing threw or returned null, and then nothing goes back
			// to the pool.
			if (buffer != null) {
				ByteBufferObjectPool.getInstance().returnObject(buffer);
			}
			// Ack/Confirm receipt of the notification
			sendAck(channel, queueName, deliveryTag, notification);
		}
	}

	/**
	 * Acks one delivery tag, trying basicAck up to SEND_ACK_MAX_RETRIES times. attemptCount starts
	 * at 1 and goes up on each failure, so failures at attempts 1, 2 and 3 raise it to 2, 3 and 4,
	 * and only 4 > 3 ends the loop. Before each retry the channel is read again from the map,
	 * after waiting out a switch-over or sleeping SEND_ACK_WAIT_MILLISEC. Metrics are logged only
	 * when the first attempt succeeds, because skipPerformance stays true after any failure.
	 */
	private void sendAck(Channel channel, String queueName, long deliveryTag, Notification<ByteBuffer> notification) {
		int attemptCount = 1;
		boolean skipPerformance = false;
		while (true) {
			StringBuilder msg = new StringBuilder(256);
			// channel can be null after a retry's map lookup; basicAck below then throws, and that
			// counts as one more failed attempt.
			msg.append("for notification on channel ").append(channel == null ? "unknown" : channel.getChannelNumber());
			msg.append(" queue ").append(queueName);
			msg.append(" deliveryTag ").append(deliveryTag);
			msg.append(" attemptCount ").append(attemptCount).append(" ");
			msg.append(notification);
			try {
				// The second argument is the client's multiple flag, taken from
				// CONSUMER_SEND_SINGLE_ACK.
				channel.basicAck(deliveryTag, RabbitMQConstants.CONSUMER_SEND_SINGLE_ACK);
				LOG.info("Sent ACK " + msg);
			} catch (Exception e) {
				if (++attemptCount > SEND_ACK_MAX_RETRIES) {
					LOG.error("Failed to send ACK " + msg, e);
					break;
				}
				if (notificationTransport.isConnectionSwitchingOver()) {
					LOG.info("Sending ACK blocked while switching over, " + msg);
					try {
						// The read lock is held for the whole wait. The loop re-checks the flag
						// because wait can return on notify, on interrupt or spuriously, and the
						// thread wakes only when something notifies on this same map object.
						queueSetNameChannelMapReadWriteLock.readLock().lock();
						synchronized (queueSetNameChannelMap) {
							while (notificationTransport.isConnectionSwitchingOver()) {
								queueSetNameChannelMap.wait();
							}
						}
						LOG.info("Resuming notification ACK after switch over, " + msg);
					} catch (InterruptedException ignore) {
						LOG.error("Sending ACK - waiting for switch over interrupted! " + msg);
					} finally {
						// Runs even after an interrupt, so the next attempt uses whatever channel
						// the map now holds for queueName, which is null if there is none.
						channel = queueSetNameChannelMap.get(queueName);
						queueSetNameChannelMapReadWriteLock.readLock().unlock();
					}
				} else {
					// Since closed channel will be caught here, get
					// to know if we have access to channel object
					if (e instanceof AlreadyClosedException) {
						LOG.error("Sending ACK - channel already closed, obtaining channel object mapped to queue " + queueName + " " + msg);
					}
					try {
						// The sleep comes before the read lock is taken, so the one-second pause
						// does not hold the map's lock.
						Thread.sleep(SEND_ACK_WAIT_MILLISEC);
						queueSetNameChannelMapReadWriteLock.readLock().lock();
						channel = queueSetNameChannelMap.get(queueName);
						LOG.info("Sending ACK - obtained channel object mapped to queue " + queueName);
					} catch (InterruptedException ignore) {
						LOG.error("Sending ACK, obtaining channel object mapped to queue " + queueName + " interrupted! " + msg);
					} catch (Exception ex) {
						LOG.error("Sending ACK - obtaining channel object mapped to queue " + queueName, ex);
					} finally {
						queueSetNameChannelMapReadWriteLock.readLock().unlock();
					}
				}

				// Skip performance metrics if ACK fails
				skipPerformance = true;
				continue;
			} finally {
				// This finally runs on success and after every failed attempt; skipPerformance is
				// still false only when the first attempt succeeds, so the ack time and the
				// metrics line are written at most once.
				if (!skipPerformance && notification != null) {
					NotificationPerformanceMetrics performanceMetrics = notification.getPerformanceMetrics();
					performanceMetrics.setAckSentTime(System.currentTimeMillis());
					// Log the Notification Perf metrics object to
					// Metrics Log.
					METRICS_LOG.info(performanceMetrics.getMetrics());
				}
			}
			// exit while loop from success
			break;
		}
	}

	/**
	 * Deliveries are pushed to the consumers registered in the constructor, so pull-style receive
	 * always returns null.
	 */
	@Override
	public ByteBuffer receive() {
		return null;
	}

	@Override
	public void close() {
		// Closes the transport before marking this receiver disabled; consumers are not cancelled
		// here directly.
		LOG.info("Initiating close");
		notificationTransport.close();
		this.setEnabled(false);
		LOG.info("close done");
	}

}
