/*
 * Runs notification routing and connection recovery against a RabbitMQ broker through
 * RabbitMQNotificationTransport. Each test starts the notification side with config() and stops it
 * in finally, so a failed assertion does not leave the shared manager running. connections() asks
 * the broker through rabbitmqctl which connections are open. The recovery test uses it to check
 * that a failed channel ends with one connection replaced by another.
 */
package com.galtaren.spaces.notification;

import static com.galtaren.spaces.notification.NotificationTestSupport.*;
import static org.junit.Assert.*;

import com.galtaren.spaces.notification.rabbitmq.RabbitMQNotificationTransport;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Needs the RabbitMQ broker on localhost:5672 with the guest user, and its rabbitmqctl, as .ci/run
 * starts it.
 */
public class RabbitMQNotificationTest {

    private static Properties config() {
        Properties properties = new Properties();
        properties.setProperty("notification.driverClass", RabbitMQNotificationTransport.class.getName());
        properties.setProperty("notification.cluster", "localhost:5672");
        properties.setProperty("notification.virtualHostName", "/");
        properties.setProperty("notification.username", "guest");
        properties.setProperty("notification.password", "guest");
        properties.setProperty("notification.bufferSize", "64");
        properties.setProperty("Database.mongodb.prefix", "test");
        return properties;
    }

    /**
     * The broker's open connections, as rabbitmqctl lists them.
     */
    private static List<String> connections() throws Exception {
        // -q drops the informational header, so each output line is the name of one open
        // connection.
        Process rabbitmqctl = new ProcessBuilder("rabbitmqctl", "list_connections", "-q", "name").start();
        List<String> lines = new ArrayList<String>();
        try (BufferedReader out = new BufferedReader(new InputStreamReader(rabbitmqctl.getInputStream()))) {
            // Standard output is read to its end before waitFor, so the process cannot stall on a
            // full pipe.
            for (String line; (line = out.readLine()) != null; ) {
                lines.add(line);
            }
        }
        rabbitmqctl.waitFor();
        return lines;
    }

    @Test
    public void aNotificationReachesTheMatchingHandlersOnlyThroughTheBroker() throws Exception {
        Recorder orders = new Recorder();
        Recorder trades = new Recorder();
        // The same pairs as the multicast test, so the broker path must also deliver each
        // notification to one handler only.
        start(config(), new Filter("orders", "shop", "orders", "*", "*", "*"), orders,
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

    @Test
    public void afterAChannelFailsTheTransportSwitchesToOneNewConnection() throws Exception {
        Recorder orders = new Recorder();
        start(config(), new Filter("orders", "shop", "orders", "*", "*", "*"), orders);
        try {
            // Taken before the admin connection below opens, and the later list after it closes,
            // so that connection is counted neither time.
            List<String> before = connections();
            // publishing to an exchange that is gone makes the broker close that channel
            Connection admin = new ConnectionFactory().newConnection();
            admin.createChannel().exchangeDelete("testX");
            admin.close();
            // This publish meets the deleted exchange; lost is never expected to be received.
            NotificationManager.getInstance().notify(notification("orders", "lost"));
            // Leaves two seconds for the channel failure to reach the transport before the next
            // send.
            Thread.sleep(2000);
            // sent once the switch over, which first waits 30 s for the old connection's tear
            // down, is done
            NotificationManager.getInstance().notify(notification("orders", "o-2"));
            // 60 seconds covers the 30 s wait before the switch plus the delivery; a timeout
            // yields null, and the getter fails.
            assertEquals("o-2", orders.received.poll(60, TimeUnit.SECONDS).getObjectId());

            List<String> after = connections();
            // Same count but different names: the old connection is gone and exactly one new one
            // has taken its place.
            assertEquals(before.size(), after.size());
            assertFalse(after.equals(before));
        } finally {
            stop();
        }
    }
}
