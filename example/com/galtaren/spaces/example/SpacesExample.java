/*
 * Runs the library from start to end against metaspace orders. It loads the properties, sets up
 * notifications with a printing subscriber, initializes the metaspaces and clears namespace shop.
 * It then saves two orders and a second version of one, reads both back by _id, queries and
 * aggregates them, and prints the hot and error file counts. The finally block shuts the
 * metaspaces down, then closes the notification transport and the manager.
 */
package com.galtaren.spaces.example;

import com.galtaren.spaces.ConfigBuilder;
import com.galtaren.spaces.DefaultSpaceEvent;
import com.galtaren.spaces.Metaspace;
import com.galtaren.spaces.Metaspaces;
import com.galtaren.spaces.QueryBuilder;
import com.galtaren.spaces.aggregation.AggregatedQuery;
import com.galtaren.spaces.aggregation.AggregatedQueryBuilder;
import com.galtaren.spaces.aggregation.ReportingFieldBuilder;
import com.galtaren.spaces.concurrent.Future;
import com.galtaren.spaces.notification.Filter;
import com.galtaren.spaces.notification.NotificationConfiguration;
import com.galtaren.spaces.notification.NotificationManager;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

/**
 * The library's start for a user: configures the metaspaces from a properties file, saves two
 * orders, updates one, reads both back, queries and aggregates them, and prints the
 * notifications of its saves.
 */
public class SpacesExample {

    public static void main(String[] args) throws Exception {
        // the example's configuration, then any files named as arguments over it
        Properties properties = new Properties();
        // Copied into an ArrayList because the list from Arrays.asList is fixed-size, and add on
        // it would throw UnsupportedOperationException.
        List<String> files = new ArrayList<String>(Arrays.asList(args));
        // The bundled file is loaded first, so any argument file loaded later overrides it:
        // Properties.load replaces existing keys, and the last file to name a key wins.
        files.add(0, "example/spaces-example.properties");
        for (String file : files) {
            // A file that cannot be opened throws out of main before anything is started.
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            }
        }

        NotificationConfiguration.getInstance().initializeProps(properties);
        NotificationManager notifications = NotificationManager.getInstance();
        notifications.subscribe(new Filter(), notification -> System.out.println("notified: " + notification.getEvent() + " "
                + notification.getObjectId() + " version " + notification.getObjectVersion()));
        // The manager starts with the configuration initialized above from the same properties,
        // then gets its notifier thread pool and its receiver.
        notifications.start(NotificationConfiguration.getInstance());
        notifications.newNotifierThreadPool();
        notifications.getNotificationTransport().setUpReceiver();

        Metaspaces.getInstance().initialize(new ConfigBuilder().build(properties));
        try {
            // An empty namespace looks up the metaspace as configured globally, as the tests'
            // global cases do.
            Metaspace orders = Metaspaces.getInstance().getMetaspace("", "orders");
            // A query with no criteria removes every order of namespace shop, so the version 1
            // saves below do not meet orders left by an earlier run. The printed value is the
            // count removed.
            System.out.println("removed from an earlier run: " + orders.createNewQueryBuilder("shop", "orders").build().remove());

            Order first = new Order("order-1", "alice", 10.5);
            Order second = new Order("order-2", "bob", 20.0);
            save(orders, first, 1);
            save(orders, second, 1);
            second.setAmount(25.0);
            // Both the entity and the event passed to save carry version 2.
            second.setVersionId(2);
            save(orders, second, 2);

            for (String id : new String[] {"order-1", "order-2"}) {
                QueryBuilder qb = orders.createNewQueryBuilder("shop", "orders");
                qb.add(orders.defaultCriteriaSet().is("_id", id));
                System.out.println("read back: " + qb.build().getSingleResult(Order.class));
            }
            QueryBuilder over15 = orders.createNewQueryBuilder("shop", "orders");
            // Matches on the short field name amt: order-2 at 25.0 qualifies, order-1 at 10.5 does
            // not.
            over15.add(orders.defaultCriteriaSet().greaterThan("amt", 15.0));
            System.out.println("orders over 15: " + over15.build().getResultList(Order.class));
            AggregatedQueryBuilder totals = orders.createNewAggregatedQueryBuilder("shop", "orders");
            // Groups on the stored field cust, reported as customer, and sums amt into total:
            // alice 10.5, bob 25.0.
            totals.groupBy("cust", "customer").report(ReportingFieldBuilder.newSumField("total", "amt"));
            System.out.println("total by customer: " + ((AggregatedQuery) totals.build()).getResults());

            Metaspaces metaspaces = Metaspaces.getInstance();
            System.out.println("hot files: " + metaspaces.getHotFileList() + ", hot file count: "
                    + metaspaces.getHotFileCount() + ", error file count: " + metaspaces.getErrorFileCount());
            // the notifications travel on their own threads
            Thread.sleep(1000);
        } finally {
            Metaspaces.getInstance().shutdown();
            notifications.getNotificationTransport().close();
            notifications.shutdown();
        }
    }

    /**
     * Wraps the order in an event for space orders at the given version and keys the save by the
     * order's id. It then waits up to five seconds on the save's Future, which throws if the save
     * failed.
     */
    private static void save(Metaspace metaspace, Order order, long version) throws Exception {
        DefaultSpaceEvent event = new DefaultSpaceEvent();
        event.setSpaceName("orders");
        event.setEntity(order);
        event.setObjectVersion(version);
        Future future = metaspace.save(event, order.get_id());
        future.await(5, TimeUnit.SECONDS);
        System.out.println("saved (version " + version + "): " + order);
    }
}
