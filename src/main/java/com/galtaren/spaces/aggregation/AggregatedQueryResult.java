/*
 * One row of an aggregated result, whose values are read by key.
 */
package com.galtaren.spaces.aggregation;

public interface AggregatedQueryResult {

    public Object getValue(String key);
}
