package com.galtaren.pipeline.metrics;

/**
 * A set of counters that reports what it counted since its last report.
 */
public interface Metrics {

    /**
     * Returns the report line; the counters start again from zero.
     */
    StringBuilder report();
}
