package com.galtaren.spaces.notification.rabbitmq;

/**
 * RabbitMQ constants (defaults)
 */
public class RabbitMQConstants {

	/**
	 * Unlike the other constants, this is a dotted key string, not a name prefix or a flag. The
	 * true/false pairs below let call sites pass a named value instead of a bare boolean.
	 */
	public static final String UNIQ_NAME_PREFIX="Database.mongodb.prefix";
	
	/** Exchange name prefix */
	public final static String EXCHANGE_NAME_BASE = "X";

	/** Exchange fanout type */
	public final static String EXCHANGE_FANOUT_TYPE = "fanout";

	/** Exchange direct type */
	public final static String EXCHANGE_DIRECT_TYPE = "direct";

	/** Exchange topic type */
	public final static String EXCHANGE_TOPIC_TYPE = "topic";
	
	/** Exchange header type */
	public final static String EXCHANGE_HEADERS_TYPE = "headers";

	/** If true the exchange survives broker restart */
	public final static boolean EXCHANGE_DURABLE = true;

	/** If true the exchange does not survive broker restart */
	public final static boolean EXCHANGE_NOT_DURABLE = false;

	/** Queue name prefix */
	public final static String QUEUE_SET_NAME_BASE = "Q";

	/** If set, will mark the queue as durable. */
	public final static boolean QUEUE_DURABLE = true;

	/** If set, will mark the queue as non durable. */
	public final static boolean QUEUE_NOT_DURABLE = false;

	/** If set, will mark the queue as exclusive. */
	public final static boolean QUEUE_EXCLUSIVE = true;

	/** If set, will mark the queue as not exclusive. */
	public final static boolean QUEUE_NOT_EXCLUSIVE = false;

	/**
	 * If set, queue will be deleted when all connections go away & there are no
	 * messages
	 */
	public final static boolean QUEUE_AUTO_DELETE = true;

	/** If set, queue will remain on the server */
	public final static boolean QUEUE_NOT_AUTO_DELETE = false;

	/** Publish w/this means message maybe returned if no bindings exist */
	public final static boolean PUBLISH_MANDATORY = true;

	/** Publish w/this means message will not be returned if no bindings exist */
	public final static boolean PUBLISH_NOT_MANDATORY = false;

	/**
	 * Publish w/this means message will be returned if no listener is currently
	 * attached
	 */
	public final static boolean PUBLISH_IMMEDIATE = true;

	/**
	 * Publish w/this means message will not be returned if no listener is
	 * currently attached
	 */
	public final static boolean PUBLISH_NOT_IMMEDIATE = false;

	/** Means to auto-ack messages on consume */
	public final static boolean CONSUMER_AUTO_ACK = true;

	/**
	 * Means to not auto-ack messages on consume therefore they have to be
	 * manually ack'd
	 */
	public final static boolean CONSUMER_NOT_AUTO_ACK = false;

	/** If true, then delivery tag refers to only that single message */
	public final static boolean CONSUMER_SEND_SINGLE_ACK = false;

	/**
	 * If true, then delivery tag is cumulative, it refers to all un-ACK'd
	 * messages up to and including that delivery tag
	 */
	public final static boolean CONSUMER_SEND_MULTIPLE_ACKS = true;

}
