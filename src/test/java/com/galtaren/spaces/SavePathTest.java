package com.galtaren.spaces;

import static com.galtaren.spaces.SpacesTestSupport.*;
import static org.junit.Assert.*;

import com.galtaren.spaces.example.Order;
import com.galtaren.spaces.lifecycle.ClusterLifeCycleEvent;
import com.galtaren.spaces.lifecycle.ClusterLifeCycleEvent.LifeCycleEventType;
import com.galtaren.spaces.lifecycle.ClusterLifeCycleListener;
import com.galtaren.spaces.lifecycle.ClusterLifeCycleManager;
import com.galtaren.spaces.metrics.SpacesMetricsListener;
import com.galtaren.spaces.metrics.SpacesMetricsManager;
import com.galtaren.spaces.serialize.SerializationResult;
import com.galtaren.spaces.spi.TransactionSupport;
import com.galtaren.spaces.txn.TransactionLog;
import com.galtaren.spaces.txn.TxnLogReplayException;
import com.mongodb.DBObject;
import com.mongodb.Mongo;
import de.bwaldvogel.mongo.MongoServer;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Batches, failed writes and their replay, monitoring, metrics and the cache, on the save path.
 */
public class SavePathTest {

    /**
     * The port is picked once per test and reused by restartStandIn, so the cluster url in the
     * metaspace's configuration still reaches the restarted server.
     */
    private int port;
    private MongoServer server;

    @Before
    public void startStandIn() throws Exception {
        port = freePort();
        server = SpacesTestSupport.startStandIn(port);
    }

    /**
     * Metaspaces is shared through getInstance, so every test shuts it down here and the next
     * test's initialize starts with no metaspaces.
     */
    @After
    public void shutdown() {
        Metaspaces.getInstance().shutdown();
        server.shutdownNow();
    }

    /**
     * Clears this metaspace's transaction log directory, because the tests assert exact hot and
     * error file counts and files from an earlier run would add to them.
     */
    private Properties config(String metaspace) {
        Properties properties = globalConfig(metaspace, port);
        deleteDirectory(new File(properties.getProperty("txLogLocation")));
        return properties;
    }

    /**
     * Depth first, because a directory is only deleted once it is empty. listFiles gives null for
     * a plain file or a missing path, which skips the loop. A failed delete is ignored.
     */
    private static void deleteDirectory(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            deleteDirectory(children[i]);
        }
        file.delete();
    }

    /**
     * Uses the same port again, so the configured cluster url stays valid.
     */
    private void restartStandIn() {
        server.shutdownNow();
        server = SpacesTestSupport.startStandIn(port);
    }

    /**
     * Only MetaspaceException counts as the expected failure; any other exception propagates and
     * fails the test. Each such failed write leaves a record in a hot file, which the replay tests
     * rely on.
     */
    private static void saveExpectingFailure(Metaspace metaspace, Order order, long version) throws Exception {
        try {
            save(metaspace, order, version);
            fail("the write must fail while the server is down");
        } catch (MetaspaceException expected) {
        }
    }

    @Test
    public void batchSavesUpToBatchObjectCountAndAFailedBatchLeavesTheRingUsable() throws Exception {
        // The batch limit of 2 is below the ring size of 4, with one consumer, so a batch of three
        // is refused while smaller writes still fit.
        Properties properties = config("batches");
        properties.setProperty("metaspace.batches.batchObjectCount", "2");
        properties.setProperty("metaspace.batches.bufferSize", "4");
        properties.setProperty("metaspace.batches.concurrencyFactor", "1");
        properties.setProperty("metaspace.batches.publishMetrics", "false");
        Metaspace batches = initialize(properties, "", "batches");

        List<ApplicationSpaceEvent> two = Arrays.<ApplicationSpaceEvent>asList(
                event("orders", new Order("b-1", "alice", 1.0), 1), event("orders", new Order("b-2", "bob", 2.0), 1));
        batches.save(two, "batch").await(10, TimeUnit.SECONDS);
        assertEquals("bob", find(batches, "shop", "b-2").getCustomer());

        List<ApplicationSpaceEvent> three = Arrays.<ApplicationSpaceEvent>asList(event("orders", new Order("b-3", "x", 0), 1),
                event("orders", new Order("b-4", "x", 0), 1), event("orders", new Order("b-5", "x", 0), 1));
        try {
            // Three events exceed batchObjectCount 2.
            batches.save(three, "batch");
            fail("a batch larger than batchObjectCount must be refused");
        } catch (MetaspacePersistenceException expected) {
        }
        // every slot of the ring is used again after the failed one
        for (int i = 0; i < 5; i++) {
            // Five saves through a four-slot ring reach every slot at least once, including the
            // slot the refused batch used.
            save(batches, new Order("b-after-" + i, "carol", i), 1);
        }
        // The amount of b-after-4 is its loop index, 4.
        assertEquals(4.0, find(batches, "shop", "b-after-4").getAmount(), 0);
    }

    @Test
    public void failedWritesGoToHotFilesAndAreReplayed() throws Exception {
        Metaspace replays = initialize(config("replays"), "", "replays");
        Metaspaces metaspaces = Metaspaces.getInstance();
        // The server goes down only after initialize has connected, so every later write fails.
        server.shutdownNow();

        saveExpectingFailure(replays, new Order("r-1", "alice", 1.0), 1);
        List<String> hotFiles = metaspaces.getHotFilesForMetaspace("replays");
        assertEquals(1, hotFiles.size());
        assertEquals(hotFiles, metaspaces.getHotFileList());
        ((TransactionSupport) replays).refreshLogFileStatus();
        assertEquals(1, metaspaces.getHotFileCount());

        // replayed while the server is still down, the record fails again and goes to an error file
        metaspaces.replayHotFile("replays", hotFiles.get(0));
        assertEquals(1, metaspaces.getErrorFilesForMetaspace("replays").size());
        assertEquals(metaspaces.getErrorFilesForMetaspace("replays"), metaspaces.getErrorFileList());
        assertTrue(metaspaces.getHotFileList().isEmpty());

        saveExpectingFailure(replays, new Order("r-2", "bob", 2.0), 1);
        Order skipped = new Order("r-3", "carol", 3.0);
        // Version 7 is the one setSkipVersionOnRingBuffer names below, so only this record is
        // skipped on replay.
        saveExpectingFailure(replays, skipped, 7);
        restartStandIn();
        // Reset to -1 in finally, so a failing replay cannot leave the skip set for later tests.
        SpacesTestConfigHelper.getInstance().setSkipVersionOnRingBuffer(7);
        try {
            metaspaces.replayAllHotFiles();
        } finally {
            SpacesTestConfigHelper.getInstance().setSkipVersionOnRingBuffer(-1);
        }
        assertEquals("bob", find(replays, "shop", "r-2").getCustomer());
        assertTrue(metaspaces.getHotFileList().isEmpty());
        // the skipped update was not tried, or it would have failed into a second error file
        assertEquals(1, metaspaces.getErrorFileList().size());
        ((TransactionSupport) replays).refreshLogFileStatus();
        assertEquals(0, metaspaces.getHotFileCount());
        assertEquals(1, metaspaces.getErrorFileCount());
    }

    @Test
    public void hotFilesHoldWholeRecordsAndReplayReadsOnlyWholeRecords() throws Exception {
        Metaspace partial = initialize(config("partial"), "", "partial");
        TransactionSupport support = (TransactionSupport) partial;
        // The path is txLogLocation, then tx-spaces, the virtualServerName "test", log-hot and the
        // metaspace name.
        File hotDir = new File("target/test-txlog/partial/tx-spaces/test/log-hot/partial");
        server.shutdownNow();

        // a record larger than the log's grown buffers is still written whole
        TransactionLog big = new TransactionLog("target/test-txlog/partial", "big", "q0", "test", support);
        big.init();
        // Position 20000 marks all 20000 bytes as data to write.
        ByteBuffer data = ByteBuffer.allocate(20000);
        data.position(20000);
        big.writeTransaction(new SerializationResult<ByteBuffer>(data));
        File bigFile = new File("target/test-txlog/partial/tx-spaces/test/log-hot/big", big.getHotFileList().get(0));
        // Each record is framed as 4 bytes, the payload and 2 bytes, so 4 + 20000 + 2 = 20006
        // bytes.
        assertEquals(4 + 20000 + 2, bigFile.length());
        big.stop();

        // a last record that was only partly written is not replayed
        saveExpectingFailure(partial, new Order("p-1", "alice", 1.0), 1);
        String hotFile = support.getHotFileList().get(0);
        byte[] record = Files.readAllBytes(new File(hotDir, hotFile).toPath());
        // Appends a copy of the record without its last 5 bytes. Replay must apply the whole first
        // record and ignore the cut-off tail, and the file then counts as replayed.
        Files.write(new File(hotDir, hotFile).toPath(), Arrays.copyOf(record, record.length - 5), StandardOpenOption.APPEND);
        restartStandIn();
        support.replayHotFile(hotFile);
        assertEquals("alice", find(partial, "shop", "p-1").getCustomer());
        assertTrue(support.getHotFileList().isEmpty());

        // a file that cannot be read stays hot and the caller is told
        assertTrue(new File(hotDir, "q0_1.txl").mkdir());
        try {
            support.replayHotFile("q0_1.txl");
            fail("a hot file that cannot be read must not count as replayed");
        } catch (TxnLogReplayException expected) {
        }
        assertEquals(Arrays.asList("q0_1.txl"), support.getHotFileList());
    }

    @Test
    public void errorMonitorCountsTheFilesOfANewMetaspace() throws Exception {
        Properties properties = config("monitored");
        Metaspace monitored = initialize(properties, "", "monitored");
        server.shutdownNow();
        saveExpectingFailure(monitored, new Order("m-1", "alice", 1.0), 1);
        Metaspaces.getInstance().shutdown();

        // The same properties are reused without calling config again, so the hot file from the
        // first run is still on disk. The monitor finds it only after some time, hence the polling
        // below.
        initialize(properties, "", "monitored");
        long deadline = System.currentTimeMillis() + 10000;
        // Polls every 50 ms and gives up after 10 s.
        while (Metaspaces.getInstance().getHotFileCount() == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertEquals(1, Metaspaces.getInstance().getHotFileCount());
    }

    @Test
    public void clusterMonitorWritesStatusAndReportsAvailability() throws Exception {
        final BlockingQueue<LifeCycleEventType> events = new LinkedBlockingQueue<LifeCycleEventType>();
        // The manager is shared, so listeners from earlier tests are dropped first.
        ClusterLifeCycleManager.getInstance().removeAllListeners();
        ClusterLifeCycleManager.getInstance().addListener(new ClusterLifeCycleListener() {
            public void onEvent(ClusterLifeCycleEvent clusterEvent) {
                events.add(clusterEvent.getEventType());
            }
        });
        Properties properties = config("status");
        // A 100 ms ping makes each change show up well within the 10 s polls.
        properties.setProperty("cluster.local.pingIntervalInMs", "100");
        // The status document's host and port come from this URL: apphost and 8080.
        properties.setProperty("IDC.Server.URL", "http://apphost:8080/app");
        Metaspace status = initialize(properties, "", "status");

        assertEquals(LifeCycleEventType.AVAILABLE, events.poll(10, TimeUnit.SECONDS));
        Mongo mongo = new Mongo("127.0.0.1", port);
        // The database name is the mongodb.prefix "test" followed by _MONITOR.
        DBObject statusDocument = mongo.getDB("test_MONITOR").getCollection("STATUS").findOne();
        assertEquals(0, statusDocument.get("hfc"));
        assertEquals("apphost", statusDocument.get("host"));
        assertEquals(8080, statusDocument.get("port"));
        // A URL without a port still yields its host.
        assertEquals("apphost", new ServerStatusEvent("test", null, "http://apphost").getHostName());
        mongo.close();
        server.shutdownNow();
        assertEquals(LifeCycleEventType.UNAVAILABLE, events.poll(10, TimeUnit.SECONDS));
        restartStandIn();
        assertEquals(LifeCycleEventType.AVAILABLE, events.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void savesPublishMetricsToTheLogAndTheListeners() throws Exception {
        final BlockingQueue<String> correlationIds = new LinkedBlockingQueue<String>();
        MetricsLines metricsLog = new MetricsLines();
        SpacesMetricsManager.getInstance().registerListener(new SpacesMetricsListener() {
            // Not unregistered, so it stays on the shared metrics manager.
            public void process(SpaceValueEvent sve) {
                correlationIds.add(sve.getCorrelationId());
            }
        });
        try {
            Metaspace metrics = initialize(config("metrics"), "", "metrics");
            save(metrics, new Order("t-1", "alice", 1.0), 1);

            assertEquals("t-1", correlationIds.poll(10, TimeUnit.SECONDS));
            // The correlation id is the order id, because save passes get_id() with the event.
            assertTrue(metricsLog.lines.poll(10, TimeUnit.SECONDS).contains("cId=t-1"));
        } finally {
            // Removes the handler from the shared metrics logger even when an assertion fails.
            metricsLog.close();
        }
    }

    @Test
    public void cacheAnswersForAWriteThatHasNotLanded() throws Exception {
        Properties properties = config("cached");
        properties.setProperty("metaspace.cached.enableCaching", "true");
        Metaspace cached = initialize(properties, "", "cached");
        assertNotNull(SpacesGlobalCacheManager.getInstance().getCacheManger("cached"));
        server.shutdownNow();

        // The write never reaches the database; only the cache can answer the query below.
        saveExpectingFailure(cached, new Order("c-1", "alice", 1.0), 1);
        Query query = cached.createNewQueryBuilder("shop", "orders").build();
        // The key is the namespace and the id joined by "-": "shop" and "c-1" give "shop-c-1".
        query.setCacheKey("shop-c-1");
        assertEquals("alice", ((Order) query.getSingleResult(Order.class)).getCustomer());
    }
}
