package com.galtaren.spaces.notification;

import static com.galtaren.spaces.notification.NotificationTestSupport.*;
import static org.junit.Assert.*;

import com.galtaren.spaces.Metaspace;
import com.galtaren.spaces.Metaspaces;
import com.galtaren.spaces.SpacesTestSupport;
import com.galtaren.spaces.example.Order;
import com.galtaren.spaces.notification.multicast.MuliticastNotificationTransport;
import de.bwaldvogel.mongo.MongoServer;

import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MulticastNotificationTest {

    private final Recorder orders = new Recorder();
    private final Recorder trades = new Recorder();

    @Before
    public void startMulticast() throws Exception {
        Properties properties = new Properties();
        properties.setProperty("notification.driverClass", MuliticastNotificationTransport.class.getName());
        properties.setProperty("notification.group", "239.255.77.77");
        properties.setProperty("notification.port", String.valueOf(SpacesTestSupport.freePort()));
        properties.setProperty("notification.bufferSize", "64");
        start(properties, new Filter("orders", "shop", "orders", "*", "*", "*"), orders,
                new Filter("*", "*", "trades", "*", "*", "*"), trades);
    }

    @After
    public void stopMulticast() {
        stop();
    }

    @Test
    public void aNotificationReachesTheMatchingHandlersOnly() throws Exception {
        NotificationManager.getInstance().notify(notification("orders", "o-1"));

        Notification received = orders.next();
        assertEquals("o-1", received.getObjectId());
        assertEquals("shop", received.getNamespace());
        assertEquals("INSERT", received.getEvent());
        NotificationManager.getInstance().notify(notification("trades", "t-1"));
        assertEquals("t-1", trades.next().getObjectId());
        assertTrue(orders.received.isEmpty());
        assertTrue(trades.received.isEmpty());
    }

    @Test
    public void thePreProcessorCompletesANotificationOrDropsIt() throws Exception {
        NotificationManager.getInstance().setNotificationPreProcessor(new NotificationPreProcessor() {
            public void preProcess(Notification notification) {
                if (!"dropped".equals(notification.getObjectId())) {
                    notification.setCompleteObject("complete " + notification.getObjectId());
                }
            }
        });
        NotificationManager.getInstance().notify(notification("orders", "dropped"));
        NotificationManager.getInstance().notify(notification("orders", "o-2"));

        Notification received = orders.next();
        assertEquals("o-2", received.getObjectId());
        assertEquals("complete o-2", received.getCompleteObject());
    }

    @Test
    public void metaspaceSavesNotify() throws Exception {
        int port = SpacesTestSupport.freePort();
        MongoServer server = SpacesTestSupport.startStandIn(port);
        Properties config = SpacesTestSupport.globalConfig("orders", port);
        config.setProperty("metaspace.orders.enableNotifications", "true");
        try {
            Metaspace metaspace = SpacesTestSupport.initialize(config, "", "orders");
            Order order = new Order("n-1", "alice", 1.0);
            SpacesTestSupport.save(metaspace, order, 1);
            SpacesTestSupport.save(metaspace, order, 2);

            Notification inserted = orders.next();
            assertEquals("orders", inserted.getMetaspace());
            assertEquals("orders", inserted.getSpace());
            assertEquals("n-1", inserted.getObjectId());
            assertEquals("INSERT", inserted.getEvent());
            assertEquals(1, inserted.getObjectVersion());
            Notification updated = orders.next();
            assertEquals("UPDATE", updated.getEvent());
            assertEquals(2, updated.getObjectVersion());
        } finally {
            Metaspaces.getInstance().shutdown();
            server.shutdownNow();
        }
    }
}
