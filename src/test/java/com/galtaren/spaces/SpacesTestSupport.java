/*
 * Helpers shared by the metaspace tests. freePort and startStandIn bring up MongoRouterStandIn on
 * an unused local port. globalConfig turns that port into the properties ConfigBuilder reads, and
 * initialize hands them to the Metaspaces singleton and looks up one metaspace. save and find then
 * write and read Order entities in the orders space through that metaspace; save waits up to 10
 * seconds on what the metaspace returns before it returns. MetricsLines captures log messages
 * apart from all of this.
 */
package com.galtaren.spaces;

import com.galtaren.spaces.example.Order;
import com.galtaren.spaces.stubs.MongoRouterStandIn;
import de.bwaldvogel.mongo.MongoServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Starts the MongoDB router stand-in on a free port and writes the configuration the tests use.
 */
public class SpacesTestSupport {

    /**
     * Collects what is logged on the category com.galtaren.metrics until it is closed.
     */
    public static class MetricsLines extends Handler {
        /**
         * Unbounded, so publish never blocks or drops a message for lack of room.
         */
        public final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();

        /**
         * The handler registers itself in the constructor, so capture starts at creation and lasts
         * until close removes it from the same named logger.
         */
        public MetricsLines() {
            Logger.getLogger("com.galtaren.metrics").addHandler(this);
        }

        public void publish(LogRecord record) {
            // getMessage is the record's raw message, before any parameters are substituted into
            // it.
            lines.add(record.getMessage());
        }

        public void flush() {
        }

        public void close() {
            Logger.getLogger("com.galtaren.metrics").removeHandler(this);
        }
    }

    public static int freePort() throws IOException {
        // Port 0 lets the operating system pick an unused port; the socket is closed on return, so
        // the caller can bind that number itself.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public static MongoServer startStandIn(int port) {
        return MongoRouterStandIn.start("127.0.0.1", port);
    }

    /**
     * One cluster on the stand-in and the metaspace given in global form, writable, without
     * notifications, its transaction logs under target/.
     */
    public static Properties globalConfig(String metaspace, int port) {
        Properties properties = new Properties();
        properties.setProperty("cluster.local.url", "127.0.0.1:" + port);
        properties.setProperty("metaspace." + metaspace + ".cluster", "local");
        properties.setProperty("metaspace." + metaspace + ".readOnly", "false");
        properties.setProperty("metaspace." + metaspace + ".enableNotifications", "false");
        properties.setProperty("virtualServerName", "test");
        properties.setProperty("mongodb.prefix", "test");
        // One directory per metaspace name, such as target/test-txlog/orders, so metaspaces with
        // different names keep their logs apart.
        properties.setProperty("txLogLocation", "target/test-txlog/" + metaspace);
        return properties;
    }

    public static Metaspace initialize(Properties properties, String namespace, String metaspace) {
        // The singleton must be initialized first, because getMetaspace can only find a metaspace
        // that these properties declare.
        Metaspaces.getInstance().initialize(new ConfigBuilder().build(properties));
        return Metaspaces.getInstance().getMetaspace(namespace, metaspace);
    }

    public static DefaultSpaceEvent event(String space, SpaceEntity entity, long version) {
        DefaultSpaceEvent event = new DefaultSpaceEvent();
        event.setSpaceName(space);
        event.setEntity(entity);
        // The version travels on the event; save also sets it on the entity, so both carry the
        // same number.
        event.setObjectVersion(version);
        return event;
    }

    /**
     * Saves the order as the given version and waits for the write.
     */
    public static void save(Metaspace metaspace, Order order, long version) throws Exception {
        order.setVersionId(version);
        // The order's id is the key of the save, and the wait is bounded at 10 seconds.
        metaspace.save(event("orders", order, version), order.get_id()).await(10, TimeUnit.SECONDS);
    }

    public static Order find(Metaspace metaspace, String namespace, String id) {
        QueryBuilder qb = metaspace.createNewQueryBuilder(namespace, "orders");
        // Matches _id equal to the given id; the untyped single result is read as an Order and
        // cast back.
        qb.add(metaspace.defaultCriteriaSet().is("_id", id));
        return (Order) qb.build().getSingleResult(Order.class);
    }
}
