/*
 * Holds one process-wide registry of Metrics and, from class initialization on, logs each one's
 * report at INFO every 60 seconds. Reporting runs on a single daemon thread. report() may also be
 * called directly, as QueryTest does.
 */
package com.galtaren.pipeline.metrics;

import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Keeps the registered metrics and logs each one's report at a fixed interval, on a daemon
 * thread, to the category com.galtaren.metrics.
 */
public class MetricsManager {

    private static final long REPORT_INTERVAL_SECONDS = 60;
    private static final Log metricsLog = LogFactory.getLog("com.galtaren.metrics");
    private static final MetricsManager INSTANCE = new MetricsManager();

    /**
     * CopyOnWriteArrayList lets register run while the reporter thread iterates; each iteration
     * walks a snapshot and cannot throw ConcurrentModificationException.
     */
    private final List<Metrics> allMetrics = new CopyOnWriteArrayList<Metrics>();

    private MetricsManager() {
        ScheduledExecutorService reporter = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "MetricsManager");
                // Daemon, so the reporter never keeps the JVM alive.
                thread.setDaemon(true);
                return thread;
            }
        });
        // The first report comes one interval after construction, then one each interval at a
        // fixed rate.
        reporter.scheduleAtFixedRate(new Runnable() {
            public void run() {
                report();
            }
        }, REPORT_INTERVAL_SECONDS, REPORT_INTERVAL_SECONDS, TimeUnit.SECONDS);
    }

    public static MetricsManager instance() {
        return INSTANCE;
    }

    public void register(Metrics metrics) {
        allMetrics.add(metrics);
    }

    /**
     * Logs the report of every registered metrics now.
     */
    public void report() {
        for (Metrics metrics : allMetrics) {
            // Each report() also resets that metrics' counters, so a manual report shortens what
            // the next scheduled one covers.
            metricsLog.info(metrics.report());
        }
    }
}
