/*
 * Drives NotificationManager over MuliticastNotificationTransport. Before each test, start
 * subscribes the orders and trades recorders with their filters and sets up the receiver; after
 * each test, stop tears them down again. This matters because the manager and its configuration
 * are singletons shared by every test. The tests check routing to matching handlers, equal
 * filters, reuse of a reset notification, quiet handling of a group that cannot be joined, the
 * pre-processor, and the notifications produced by metaspace saves.
 */
package com.galtaren.spaces.notification;

import static com.galtaren.spaces.notification.NotificationTestSupport.*;
import static org.junit.Assert.*;

import com.galtaren.spaces.Metaspace;
import com.galtaren.spaces.Metaspaces;
import com.galtaren.spaces.SpacesTestSupport;
import com.galtaren.spaces.example.Order;
import com.galtaren.spaces.notification.multicast.MuliticastNotificationTransport;
import de.bwaldvogel.mongo.MongoServer;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MulticastNotificationTest {

    /**
     * Subscribed anew before each test; a test that restarts the manager reuses these same
     * recorders.
     */
    private final Recorder orders = new Recorder();
    private final Recorder trades = new Recorder();

    @Before
    public void startMulticast() throws Exception {
        Properties properties = new Properties();
        // The transport is chosen by class name through this property.
        properties.setProperty("notification.driverClass", MuliticastNotificationTransport.class.getName());
        properties.setProperty("notification.group", "239.255.77.77");
        properties.setProperty("notification.port", String.valueOf(SpacesTestSupport.freePort()));
        properties.setProperty("notification.bufferSize", "64");
        // The third place is the space, as in notification(): the orders filter needs space orders
        // and the trades filter names only space trades, so each notification built there matches
        // exactly one of them.
        start(properties, new Filter("orders", "shop", "orders", "*", "*", "*"), orders,
                new Filter("*", "*", "trades", "*", "*", "*"), trades);
    }

    @After
    public void stopMulticast() {
        // Closing the transport and shutting down the manager lets the next test's start set the
        // singleton up from scratch.
        stop();
    }

    @Test
    public void aNotificationReachesTheMatchingHandlersOnly() throws Exception {
        NotificationManager.getInstance().notify(notification("orders", "o-1"));

        // next waits up to 10 seconds and yields null on timeout, which makes the first getter
        // fail the test.
        Notification received = orders.next();
        assertEquals("o-1", received.getObjectId());
        assertEquals("shop", received.getNamespace());
        assertEquals("INSERT", received.getEvent());
        // Sent only after o-1 has arrived, so the two deliveries cannot be mixed up.
        NotificationManager.getInstance().notify(notification("trades", "t-1"));
        assertEquals("t-1", trades.next().getObjectId());
        // next drained both queues, so any item left here is a delivery to the wrong handler or a
        // duplicate.
        assertTrue(orders.received.isEmpty());
        assertTrue(trades.received.isEmpty());
    }

    @Test
    public void equalFiltersHashAlikeAndAResetNotificationIsUsedAgain() throws Exception {
        // Two separately built but equal filters: the set keeps only one if equals and hashCode
        // agree.
        Set<Filter> filters = new HashSet<Filter>(Arrays.asList(new Filter("orders", "shop", "*", "*", "*", "*"),
                new Filter("orders", "shop", "*", "*", "*", "*")));
        assertEquals(1, filters.size());

        Notification notification = notification("orders", "o-1");
        // After reset, the same object is given a new header through its performance metrics, and
        // the metrics text must name the new object id o-2.
        notification.reset();
        notification.getPerformanceMetrics().setHeader(notification("orders", "o-2"));
        assertTrue(notification.getPerformanceMetrics().getMetrics().contains("oId=o-2"));
    }

    @Test
    public void aReceiverThatCannotJoinItsGroupIsNotRead() throws Exception {
        // The manager started by @Before is stopped first because this test restarts it with
        // another group; @After then stops the restarted one.
        stop();
        final AtomicInteger errors = new AtomicInteger();
        // Counts SEVERE records logged by the transport while the receiver is being set up.
        Handler counter = new Handler() {
            public void publish(LogRecord record) {
                if (record.getLevel() == Level.SEVERE) {
                    errors.incrementAndGet();
                }
            }

            public void flush() {
            }

            public void close() {
            }
        };
        Logger.getLogger(MuliticastNotificationTransport.class.getName()).addHandler(counter);
        try {
            Properties properties = new Properties();
            properties.setProperty("notification.driverClass", MuliticastNotificationTransport.class.getName());
            properties.setProperty("notification.group", "127.0.0.1");
            properties.setProperty("notification.port", String.valueOf(SpacesTestSupport.freePort()));
            start(properties, new Filter(), orders);
            // Gives the receiver half a second to run; nothing in that time may be logged at
            // SEVERE.
            Thread.sleep(500);
            assertEquals(0, errors.get());
        } finally {
            // Removed in finally so the counter does not outlive this test on the shared logger.
            Logger.getLogger(MuliticastNotificationTransport.class.getName()).removeHandler(counter);
        }
    }

    @Test
    public void thePreProcessorCompletesANotificationOrDropsIt() throws Exception {
        // Sets a complete object on every notification except dropped; stop resets the
        // pre-processor to null for later tests.
        NotificationManager.getInstance().setNotificationPreProcessor(new NotificationPreProcessor() {
            public void preProcess(Notification notification) {
                if (!"dropped".equals(notification.getObjectId())) {
                    notification.setCompleteObject("complete " + notification.getObjectId());
                }
            }
        });
        NotificationManager.getInstance().notify(notification("orders", "dropped"));
        NotificationManager.getInstance().notify(notification("orders", "o-2"));

        // The first notification received is o-2, so dropped, although sent earlier, never reached
        // the handler.
        Notification received = orders.next();
        assertEquals("o-2", received.getObjectId());
        assertEquals("complete o-2", received.getCompleteObject());
    }

    @Test
    public void metaspaceSavesNotify() throws Exception {
        // The Mongo server and the notification transport each get their own free port.
        int port = SpacesTestSupport.freePort();
        MongoServer server = SpacesTestSupport.startStandIn(port);
        Properties config = SpacesTestSupport.globalConfig("orders", port);
        // globalConfig turns notifications off; this test turns them back on for orders.
        config.setProperty("metaspace.orders.enableNotifications", "true");
        try {
            Metaspace metaspace = SpacesTestSupport.initialize(config, "", "orders");
            Order order = new Order("n-1", "alice", 1.0);
            // The same order is saved twice: version 1 as the first write, then version 2 over it.
            SpacesTestSupport.save(metaspace, order, 1);
            SpacesTestSupport.save(metaspace, order, 2);

            // The first save must arrive as an INSERT with version 1 and the second as an UPDATE
            // with version 2, in that order.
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
            // Metaspaces are shut down before the server they connect to, and both steps run even
            // when an assertion fails.
            Metaspaces.getInstance().shutdown();
            server.shutdownNow();
        }
    }
}
