/*
 * Exercises Metaspaces against a MongoServer on a free local port, started once for the class.
 * Metaspaces is shut down after every test, so each test initializes its own configuration. The
 * tests cover saves and versioned updates, metaspaces left out for an unknown or unusable cluster,
 * and added and refreshed clusters. They also cover a namespaced metaspace with its transaction
 * log directory, a stale version, and refused saves.
 */
package com.galtaren.spaces;

import static com.galtaren.spaces.SpacesTestSupport.*;
import static org.junit.Assert.*;

import com.galtaren.spaces.concurrent.Future;
import com.galtaren.spaces.example.Order;
import com.galtaren.spaces.spi.TransactionSupport;
import de.bwaldvogel.mongo.MongoServer;

import java.io.File;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class MetaspacesTest {

    private static int port;
    private static MongoServer server;

    @BeforeClass
    public static void startStandIn() throws Exception {
        port = freePort();
        server = SpacesTestSupport.startStandIn(port);
    }

    @AfterClass
    public static void stopStandIn() {
        server.shutdownNow();
    }

    @After
    public void shutdown() {
        // Metaspaces is one shared instance from getInstance, so each test's metaspaces are shut
        // down here before the next test initializes its own.
        Metaspaces.getInstance().shutdown();
    }

    @Test
    public void globalMetaspaceSavesInsertsAndUpdates() throws Exception {
        Metaspace orders = initialize(globalConfig("orders", port), "", "orders");

        // The configuration from globalConfig names its cluster local and points it at this port.
        assertEquals("local", Metaspaces.getInstance().getClusterName("", "orders"));
        assertEquals("127.0.0.1:" + port, Metaspaces.getInstance().getClusterURL("", "orders"));
        assertTrue(Metaspaces.getInstance().getConfiguredMetaspaces().contains("orders"));
        assertFalse(Metaspaces.getInstance().getMetaspaceConfig("", "orders").isReadOnly());

        save(orders, new Order("g-1", "alice", 10.5), 1);
        Order second = new Order("g-2", "bob", 20.0);
        save(orders, second, 1);
        second.setAmount(25.0);
        // The entity still carries version 1 from its constructor, only the event says 2, yet the
        // order reads back as version 2.
        save(orders, second, 2);

        assertEquals(10.5, find(orders, "shop", "g-1").getAmount(), 0);
        Order updated = find(orders, "shop", "g-2");
        assertEquals(25.0, updated.getAmount(), 0);
        assertEquals(2, updated.getVersionId());
    }

    @Test
    public void metaspacesWithoutAUsableClusterAreLeftOutAndTheOthersStart() throws Exception {
        Properties global = globalConfig("orders", port);
        // lost names a cluster that is not configured, and nourl names cluster bad, whose url is
        // just "localhost". Both come back null, while orders still saves.
        global.setProperty("metaspace.lost.cluster", "missing");
        global.setProperty("metaspace.nourl.cluster", "bad");
        global.setProperty("cluster.bad.url", "localhost");
        Metaspaces.getInstance().initialize(new ConfigBuilder().build(global));
        assertNull(Metaspaces.getInstance().getMetaspace("", "lost"));
        assertNull(Metaspaces.getInstance().getMetaspace("", "nourl"));
        save(Metaspaces.getInstance().getMetaspace("", "orders"), new Order("u-1", "frank", 1.0), 1);
        // Shut down mid-test so the second configuration starts from nothing; the @After shutdown
        // then covers the second one.
        Metaspaces.getInstance().shutdown();

        Properties namespaced = globalConfig("nsorders", port);
        // Keys of the form namespace.<namespace>.<metaspace> bind a metaspace in a namespace to a
        // cluster. Here nsorders in shop is bound to local, and lost, bound to bad, is left out.
        namespaced.setProperty("namespace.shop.nsorders", "local");
        namespaced.setProperty("namespace.shop.lost", "bad");
        namespaced.setProperty("cluster.bad.url", "localhost");
        Metaspaces.getInstance().initialize(new ConfigBuilder().build(namespaced));
        assertNull(Metaspaces.getInstance().getMetaspace("shop", "lost"));
        assertNotNull(Metaspaces.getInstance().getMetaspace("shop", "nsorders"));
    }

    @Test
    public void clustersAreAddedAndRefreshedAndMetaspacesShutDown() {
        Properties properties = globalConfig("orders", port);
        // Keys of the form metaspace.<name>.<option> set per-metaspace options; here transaction
        // logging is turned off for orders.
        properties.setProperty("metaspace.orders.txnLoggingEnabled", "false");
        Metaspace orders = initialize(properties, "", "orders");
        // logs that were never made have nothing to stop
        ((TransactionSupport) orders).stopTransactionLogs();
        ClusterConfig other = new ClusterConfig("other");
        other.addProperty(ClusterConfig.URL, "127.0.0.1:" + port);
        // addCluster returns the cluster it registers. The refresh that follows must not throw
        // with the extra cluster pointing at the same server.
        assertEquals("other", Metaspaces.getInstance().addCluster(other).getName());
        Metaspaces.getInstance().refreshClusterMetadata();

        // Shutting one metaspace down by name removes it from getConfiguredMetaspaces.
        Metaspaces.getInstance().shutdownMetaspace("orders");
        assertFalse(Metaspaces.getInstance().getConfiguredMetaspaces().contains("orders"));
    }

    @Test
    public void namespacedMetaspaceSavesAndReadsBack() throws Exception {
        Properties properties = new Properties();
        // No globalConfig here: the cluster and a namespace binding are the only placement, so
        // nsorders is looked up under shop.
        properties.setProperty("cluster.local.url", "127.0.0.1:" + port);
        properties.setProperty("namespace.shop.nsorders", "local");
        properties.setProperty("metaspace.nsorders.readOnly", "false");
        properties.setProperty("metaspace.nsorders.enableNotifications", "false");
        properties.setProperty("virtualServerName", "test");
        properties.setProperty("txLogLocation", "target/test-txlog/nsorders");
        Metaspace orders = initialize(properties, "shop", "nsorders");

        assertEquals("local", Metaspaces.getInstance().getClusterName("shop", "nsorders"));
        save(orders, new Order("n-1", "carol", 7.0), 1);
        assertEquals("carol", find(orders, "shop", "n-1").getCustomer());
        // The hot log directory is txLogLocation, then tx-spaces, the virtualServerName test,
        // log-hot and the metaspace name.
        assertTrue(new File("target/test-txlog/nsorders/tx-spaces/test/log-hot/nsorders").isDirectory());
    }

    @Test
    public void staleUpdateFailsItsFuture() throws Exception {
        Metaspace orders = initialize(globalConfig("orders", port), "", "orders");
        Order order = new Order("s-1", "dave", 1.0);
        save(orders, order, 1);

        order.setAmount(2.0);
        // Version 3 does not follow the stored 1, so the save call itself returns and the failure
        // arrives through the Future.
        Future future = orders.save(event("orders", order, 3), order.get_id());
        try {
            future.await(10, TimeUnit.SECONDS);
            fail("an update whose version does not follow the stored one must fail");
        } catch (MetaspaceException expected) {
            // After await has thrown, isException reports the failure.
            assertTrue(future.isException());
        }
        try {
            // A second await on the failed Future, without a time limit, throws again, so the
            // failure stays in the Future rather than being consumed.
            future.await();
            fail("waiting without a time limit must report the failure too");
        } catch (MetaspaceException expected) {
        }
        // The stored order keeps amount 1.0; the refused update changed nothing.
        assertEquals(1.0, find(orders, "shop", "s-1").getAmount(), 0);
    }

    @Test
    public void invalidAndReadOnlySavesAreRefused() throws Exception {
        Properties properties = globalConfig("orders", port);
        properties.setProperty("metaspace.ro.cluster", "local");
        Metaspace orders = initialize(properties, "", "orders");

        try {
            // A null space name is refused by save itself, with MetaspaceFieldValidationException,
            // before any Future exists.
            orders.save(event(null, new Order("v-1", "erin", 1.0), 1), "v-1");
            fail("a save without a space name must be refused");
        } catch (MetaspaceFieldValidationException expected) {
        }
        try {
            // ro gets only a cluster and no readOnly key, and its save is refused at the call with
            // MetaspacePersistenceException.
            Metaspaces.getInstance().getMetaspace("", "ro").save(event("orders", new Order("v-2", "erin", 1.0), 1), "v-2");
            fail("a read-only metaspace must refuse saves");
        } catch (MetaspacePersistenceException expected) {
        }
    }
}
