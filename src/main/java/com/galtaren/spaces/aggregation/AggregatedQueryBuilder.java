/*
 * Adds groupBy and report steps to a query builder, each returning a builder so calls can be
 * chained.
 */
package com.galtaren.spaces.aggregation;

import com.galtaren.spaces.QueryBuilder;

public interface AggregatedQueryBuilder<T> extends QueryBuilder {

    public AggregatedQueryBuilder<T> groupBy(String columnName, String alias);

    public AggregatedQueryBuilder<T> report(ReportingField field);
}
