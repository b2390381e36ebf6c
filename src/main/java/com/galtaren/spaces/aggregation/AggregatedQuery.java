/*
 * An aggregated query exposes its output as a list of result rows.
 */
package com.galtaren.spaces.aggregation;

import java.util.List;

public interface AggregatedQuery {

    public List<AggregatedQueryResult> getResults();
}
