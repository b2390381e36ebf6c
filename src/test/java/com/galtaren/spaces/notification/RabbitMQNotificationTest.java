package com.galtaren.spaces.notification;

import static com.galtaren.spaces.notification.NotificationTestSupport.*;
import static org.junit.Assert.*;

import com.galtaren.spaces.notification.rabbitmq.RabbitMQNotificationTransport;

import java.util.Properties;

import org.junit.Test;

/**
 * Needs the RabbitMQ broker on localhost:5672 with the guest user, as .ci/run starts it.
 */
public class RabbitMQNotificationTest {

    @Test
    public void aNotificationReachesTheMatchingHandlersOnlyThroughTheBroker() throws Exception {
        Properties properties = new Properties();
        properties.setProperty("notification.driverClass", RabbitMQNotificationTransport.class.getName());
        properties.setProperty("notification.cluster", "localhost:5672");
        properties.setProperty("notification.virtualHostName", "/");
        properties.setProperty("notification.username", "guest");
        properties.setProperty("notification.password", "guest");
        properties.setProperty("notification.bufferSize", "64");
        properties.setProperty("Database.mongodb.prefix", "test");
        Recorder orders = new Recorder();
        Recorder trades = new Recorder();
        start(properties, new Filter("orders", "shop", "orders", "*", "*", "*"), orders,
                new Filter("*", "*", "trades", "*", "*", "*"), trades);
        try {
            NotificationManager.getInstance().notify(notification("orders", "o-1"));
            assertEquals("o-1", orders.next().getObjectId());
            NotificationManager.getInstance().notify(notification("trades", "t-1"));
            assertEquals("t-1", trades.next().getObjectId());
            assertTrue(orders.received.isEmpty());
            assertTrue(trades.received.isEmpty());
        } finally {
            stop();
        }
    }
}
