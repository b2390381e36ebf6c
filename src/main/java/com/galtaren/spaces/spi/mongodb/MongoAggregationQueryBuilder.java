/*
 * Collects group-by fields and reporting fields on top of the inherited Mongo query builder, then
 * combines them with the inherited criteria and sort criteria into a MongoAggregatedQuery. Callers
 * chain groupBy and report calls, each of which returns this builder, and finish with build.
 */
package com.galtaren.spaces.spi.mongodb;

import com.galtaren.spaces.aggregation.AggregatedQueryBuilder;
import com.galtaren.spaces.aggregation.ReportingField;
import com.mongodb.Mongo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MongoAggregationQueryBuilder extends MongoQuery.MongoQueryBuilder implements AggregatedQueryBuilder{
	
	final List<ReportingField> reportingFieldList = new ArrayList<ReportingField>();

	/**
	 * Insertion-ordered, so groups keep the order in which groupBy was called; calling groupBy
	 * again with the same field name replaces its alias but keeps its first position.
	 */
	final Map<String,String> groupByFieldMap = new LinkedHashMap<String,String>();

	public MongoAggregationQueryBuilder(Mongo mongoInstance, String space,
			String metaspace) {
		super(mongoInstance, null, space, metaspace);
	}
	
	@Override
	public AggregatedQueryBuilder groupBy(String fieldName, String alias) {
		groupByFieldMap.put(fieldName, alias);
		return this;
	}

	@Override
	public AggregatedQueryBuilder report(ReportingField reportingField) {
		reportingFieldList.add(reportingField);
		return this;
	}
	
	@Override
	public MongoAggregatedQuery build(){
		return new MongoAggregatedQuery(getMongoInstance(), getSpace(), 
				getMetaspace(), getAllCriterias(),
				getAllSortCriterias(),reportingFieldList, groupByFieldMap);
	}
}
