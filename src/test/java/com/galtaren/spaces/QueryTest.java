/*
 * Saves a fixed set of orders into namespace shop before every test, plus one in namespace other.
 * Against them it checks criteria, placeholders, paging, distinct values, counts, iterators,
 * views, removal, aggregation and the query metrics line. One server and the metaspace queries
 * serve the whole class; the metaspace whole shares the cluster local and is set up with
 * dbPerNamespace true.
 */
package com.galtaren.spaces;

import static com.galtaren.spaces.SpacesTestSupport.*;
import static org.junit.Assert.*;

import com.galtaren.pipeline.metrics.MetricsManager;
import com.galtaren.spaces.Query.QueryPreference;
import com.galtaren.spaces.aggregation.AggregatedQuery;
import com.galtaren.spaces.aggregation.AggregatedQueryBuilder;
import com.galtaren.spaces.aggregation.AggregatedQueryResult;
import com.galtaren.spaces.aggregation.ReportingFieldBuilder;
import com.galtaren.spaces.example.Order;
import com.galtaren.spaces.serialize.AllViews;
import com.galtaren.spaces.serialize.DefaultSerializationView;
import com.galtaren.spaces.serialize.Trade;
import com.galtaren.spaces.spi.CriteriaSet;
import de.bwaldvogel.mongo.MongoServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Queries and aggregations over orders saved through a metaspace.
 */
public class QueryTest {

    private static MongoServer server;
    private static Metaspace orders;
    private static CriteriaSet criteria;

    @BeforeClass
    public static void saveOrders() throws Exception {
        int port = freePort();
        server = SpacesTestSupport.startStandIn(port);
        Properties properties = globalConfig("queries", port);
        properties.setProperty("metaspace.whole.cluster", "local");
        properties.setProperty("metaspace.whole.readOnly", "false");
        properties.setProperty("metaspace.whole.enableNotifications", "false");
        properties.setProperty("metaspace.whole.dbPerNamespace", "true");
        orders = initialize(properties, "", "queries");
        // One CriteriaSet from the metaspace builds every criterion in the class.
        criteria = orders.defaultCriteriaSet();
    }

    @Before
    public void resetOrders() throws Exception {
        // Both namespaces are cleared first, so each test sees the same six orders whatever
        // earlier tests saved or removed.
        orders.createNewQueryBuilder("shop", "orders").build().remove();
        orders.createNewQueryBuilder("other", "orders").build().remove();
        String[] customers = {"alice", "bob", "carol", "alice", "dave"};
        for (int i = 0; i < customers.length; i++) {
            // Amounts are 10 times the position: q-1 alice 10, q-2 bob 20, q-3 carol 30, q-4 alice
            // 40, q-5 dave 50.
            save(orders, new Order("q-" + (i + 1), customers[i], 10 * (i + 1)), 1);
        }
        // q-6 would match alice and most amount criteria, but it lives in namespace other, so no
        // shop query may return it.
        Order elsewhere = new Order("q-6", "alice", 60);
        elsewhere.setNamespaceName("other");
        save(orders, elsewhere, 1);
    }

    @AfterClass
    public static void shutdown() {
        Metaspaces.getInstance().shutdown();
        server.shutdownNow();
    }

    /**
     * Every query built here covers space orders of namespace shop and sorts by _id, so result
     * lists compare with fixed id lists in the asserts.
     */
    private static QueryBuilder builder(Criteria... all) {
        QueryBuilder qb = orders.createNewQueryBuilder("shop", "orders");
        for (Criteria current : all) {
            qb.add(current);
        }
        return qb.orderBy("_id", QueryBuilder.Sort.ASCENDING);
    }

    /**
     * Result lists arrive untyped here, so each element is cast to Order to read its id.
     */
    private static List<String> ids(List<?> found) {
        List<String> ids = new ArrayList<String>();
        for (Object order : found) {
            ids.add(((Order) order).get_id());
        }
        return ids;
    }

    private static List<String> ids(Criteria... all) {
        return ids(builder(all).build().getResultList(Order.class));
    }

    @Test
    public void criteriaSelectTheMatchingOrdersOfTheNamespace() throws Exception {
        Query one = builder(criteria.is("cust", "carol")).build();
        // The same query gives q-3 both when read with an explicit view and PRIMARY preference and
        // when read with the plain overload.
        assertEquals("q-3", ((Order) one.getSingleResult(Order.class, DefaultSerializationView.class, QueryPreference.PRIMARY)).get_id());
        assertEquals("q-3", ((Order) one.getSingleResult(Order.class)).get_id());

        // alice owns q-1 and q-4 in shop; q-6, also alice's, is in other and stays out.
        assertEquals(Arrays.asList("q-1", "q-4"), ids(criteria.is("cust", "alice")));
        assertEquals(Arrays.asList("q-2", "q-3", "q-5"), ids(criteria.notEquals("cust", "alice")));
        // greaterThan is strict, so q-3 at 30 is left out, while greaterThanEquals keeps it.
        assertEquals(Arrays.asList("q-4", "q-5"), ids(criteria.greaterThan("amt", 30.0)));
        assertEquals(Arrays.asList("q-3", "q-4", "q-5"), ids(criteria.greaterThanEquals("amt", 30.0)));
        assertEquals(Arrays.asList("q-1"), ids(criteria.lessThan("amt", 20.0)));
        assertEquals(Arrays.asList("q-1", "q-2"), ids(criteria.lessThanEquals("amt", 20.0)));
        assertEquals(Arrays.asList("q-2", "q-3"), ids(criteria.in("cust", "bob", "carol")));
        // notIn with one value matches the same orders as notEquals above.
        assertEquals(Arrays.asList("q-2", "q-3", "q-5"), ids(criteria.notIn("cust", "alice")));
        Trade trade = new Trade();
        trade.set_id("tr-1");
        trade.setNamespaceName("shop");
        trade.setTags(Arrays.asList("fx", "spot"));
        // Order has no list field, so all is tried on a Trade's tags in space trades; the save is
        // awaited before the query runs.
        orders.save(event("trades", trade, 1), "tr-1").await(10, TimeUnit.SECONDS);
        // all("tags", "fx") matches a trade whose tags include fx; spot need not be named.
        Query tagged = orders.createNewQueryBuilder("shop", "trades").add(criteria.all("tags", "fx")).build();
        assertEquals("tr-1", ((Trade) tagged.getSingleResult(Trade.class)).get_id());
        // Counts the five shop orders only: q-6 is in other, and the trade is in space trades.
        assertEquals(5, ids(criteria.exists("amt", true)).size());
        // The pattern is anchored at the start, so carol and dave match and alice and bob do not.
        assertEquals(Arrays.asList("q-3", "q-5"), ids(criteria.regex("cust", "^(c|d)")));
        assertEquals(Arrays.asList("q-2", "q-5"), ids(criteria.or(criteria.is("cust", "bob"), criteria.is("cust", "dave"))));
        // Of alice's shop orders, only q-4 at 40 is above 15; q-1 at 10 fails the amount.
        assertEquals(Arrays.asList("q-4"), ids(criteria.and(criteria.is("cust", "alice"), criteria.greaterThan("amt", 15.0))));
    }

    @Test
    public void parametersFillThePlaceholdersInOrder() {
        // "?" marks a placeholder. setParameter numbers the placeholders from 1 in the order the
        // criteria were added, so 1 is the customer and 2 the amount.
        Query query = builder(criteria.is("cust", "?"), criteria.greaterThan("amt", "?")).build();
        // alice above 15 leaves q-4.
        query.setParameter(1, "alice").setParameter(2, 15.0);
        assertEquals(Arrays.asList("q-4"), ids(query.getResultList(Order.class)));
        // setParameters replaces both values at once: bob above 5 leaves q-2.
        query.setParameters(Arrays.asList("bob", 5.0));
        assertEquals(Arrays.asList("q-2"), ids(query.getResultList(Order.class)));
    }

    @Test
    public void pagesDistinctValuesCountsAndIterators() {
        // Built without builder(), so the query sorts by amount descending: 50, 40, 30, 20, 10.
        // Skipping one and taking two leaves q-4 and q-3.
        Query page = orders.createNewQueryBuilder("shop", "orders").orderBy("amt", QueryBuilder.Sort.DESCENDING).build();
        page.setNumToSkip(1);
        page.setMaxResults(2);
        assertEquals(Arrays.asList("q-4", "q-3"), ids(page.getResultList(Order.class)));

        Query all = builder().build();
        // Compared as sets, since the test fixes no order for distinct values.
        assertEquals(new HashSet<Object>(Arrays.asList("alice", "bob", "carol", "dave")),
                new HashSet<Object>(all.getDistinctResultList("cust", Order.class)));
        assertEquals(5, all.getCount());
        // Batches of two from the _id-sorted query give q-1, q-2 and then q-3, q-4; the iterator
        // is closed before q-5 is read.
        SpaceIterator batches = all.getIterator(Order.class, 2);
        assertEquals(Arrays.asList("q-1", "q-2"), ids(batches.nextBatch()));
        assertEquals(Arrays.asList("q-3", "q-4"), ids(batches.nextBatch()));
        batches.close();
        // The arguments 1 and 2 skip one order and take two: q-2 and q-3 come back, then hasNext
        // is false.
        SpaceIterator window = all.getIterator(Order.class, 1, 2);
        assertEquals("q-2", ((Order) window.next()).get_id());
        assertEquals("q-3", ((Order) window.next()).get_id());
        assertFalse(window.hasNext());
    }

    @Test
    public void aViewReadsOnlyItsFields() {
        // Read through AllViews, the result has its version filled but not its customer.
        Order order = (Order) builder(criteria.is("_id", "q-2")).build().getSingleResult(Order.class, AllViews.class);
        assertEquals(1, order.getVersionId());
        assertNull(order.getCustomer());
    }

    @Test
    public void removeDeletesTheMatchesAfterSaves() {
        // remove returns the number deleted: alice's two shop orders, q-1 and q-4. That leaves 3
        // in shop, and q-6 in other is untouched.
        assertEquals(2, builder(criteria.is("cust", "alice")).build().remove());
        assertEquals(3, builder().build().getCount());
    }

    @Test
    public void noCriteriaMatchesTheWholeSpace() throws Exception {
        Metaspace whole = Metaspaces.getInstance().getMetaspace("", "whole");
        Order order = new Order("w-1", "erin", 5);
        save(whole, order, 1);
        // Through whole, shop orders count 1, its own w-1, not the orders saved through queries.
        assertEquals(1, whole.createNewQueryBuilder("shop", "orders").build().getCount());
        // Cleared here because resetOrders only clears the queries metaspace.
        whole.createNewQueryBuilder("shop", "orders").build().remove();
    }

    @Test
    public void aggregationGroupsReportsFiltersAndSorts() {
        AggregatedQueryBuilder qb = orders.createNewAggregatedQueryBuilder("shop", "orders");
        // Filtered first: amounts above 15 leave bob 20, carol 30, alice 40 and dave 50, and q-1
        // alice 10 drops out.
        qb.add(criteria.greaterThan("amt", 15.0));
        qb.groupBy("cust", "customer");
        qb.report(ReportingFieldBuilder.newSumField("total", "amt"));
        qb.report(ReportingFieldBuilder.newMinField("least", "amt"));
        qb.report(ReportingFieldBuilder.newMaxField("most", "amt"));
        qb.report(ReportingFieldBuilder.newAvgField("mean", "amt"));
        // twice adds amt to itself for each order, and twiceTotal then sums twice per group:
        // alice's 40 + 40 = 80.
        qb.report(ReportingFieldBuilder.newAddField("twice", "amt", "amt"));
        qb.report(ReportingFieldBuilder.newSumField("twiceTotal", "twice"));
        // Descending totals give dave 50, alice 40, carol 30, bob 20, so alice is at index 1.
        qb.orderBy("total", QueryBuilder.Sort.DESCENDING);
        List<AggregatedQueryResult> results = ((AggregatedQuery) qb.build()).getResults();

        List<Object> customers = new ArrayList<Object>();
        for (AggregatedQueryResult result : results) {
            customers.add(result.getValue("customer"));
        }
        assertEquals(Arrays.<Object>asList("dave", "alice", "carol", "bob"), customers);
        AggregatedQueryResult alice = results.get(1);
        // Alice has one order left after the filter, so her sum, min, max and mean are all 40.
        assertEquals(40.0, ((Number) alice.getValue("total")).doubleValue(), 0);
        assertEquals(40.0, ((Number) alice.getValue("least")).doubleValue(), 0);
        assertEquals(40.0, ((Number) alice.getValue("most")).doubleValue(), 0);
        assertEquals(40.0, ((Number) alice.getValue("mean")).doubleValue(), 0);
        assertEquals(80.0, ((Number) alice.getValue("twiceTotal")).doubleValue(), 0);
    }

    @Test
    public void queriesAreCountedInTheMetricsReport() {
        MetricsLines metricsLog = new MetricsLines();
        try {
            // The first report drains counts left by resetOrders and earlier tests, and its lines
            // are cleared, so the next report shows only the single query below.
            MetricsManager.instance().report();
            metricsLog.lines.clear();
            builder().build().getResultList(Order.class);
            MetricsManager.instance().report();
            // The one query run through builder() appears as aQueries=1 with pQueries=0.
            assertTrue(metricsLog.lines.contains("MONGO-QUERY-STATS=aQueries=1,pQueries=0"));
        } finally {
            // Closed in finally, so it is closed even when the assertion fails.
            metricsLog.close();
        }
    }
}
