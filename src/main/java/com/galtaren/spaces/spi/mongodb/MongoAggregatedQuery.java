/*
 * Builds and runs a Mongo aggregation pipeline from the query's filter criteria, sort tuples,
 * group-by map and reporting fields. getResults assembles the stages in order: a match on the
 * inherited criteria; a project that keeps only the fields it references and computes
 * multi-operand values; a group keyed by the group-by aliases; and an optional sort. It then turns
 * each returned document into a flat MongoAggregatedQueryResult. getMongoCommand translates one
 * ReportingField into its operator document and is used by both the group and project stages.
 */
package com.galtaren.spaces.spi.mongodb;

import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;
import com.galtaren.spaces.Criteria;
import com.galtaren.spaces.aggregation.AggregatedField;
import com.galtaren.spaces.aggregation.AggregatedQuery;
import com.galtaren.spaces.aggregation.AggregatedQueryResult;
import com.galtaren.spaces.aggregation.ReportingField;
import com.galtaren.spaces.aggregation.ReportingFieldBuilder;
import com.mongodb.AggregationOutput;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.Mongo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * @see com.galtaren.spaces.aggregation.AggregatedQueryBuilder
 * @see com.galtaren.spaces.aggregation.AggregatedQuery
 */
public class MongoAggregatedQuery extends MongoQuery implements AggregatedQuery {

    private static final String ID_FIELD_NAME = "_id";

    private static Log log = LogFactory.getLog(MongoAggregatedQuery.class);

    //<editor-fold defaultstate="collapsed" desc="Enums">
    private enum MONGO_AGGR_COMMANDS {
        /**
         * toString gives the stage key used in the pipeline documents, so GROUP becomes $group.
         */
        GROUP("$group"), PROJECT("$project"), MATCH("$match"), SORT("$sort");
        private final String command;

        MONGO_AGGR_COMMANDS(String cmd) {
            command = cmd;
        }

        @Override
        public String toString() {
            return command;
        }
    }
    //</editor-fold>

    private List<ReportingField> reportingFieldList;

    /**
     * Maps each source field name to the alias it takes inside the grouped _id, for example ccy to
     * currency.
     */
    private Map<String, String> groupByFieldMap;

    /**
     * Criteria and sort tuples go to MongoQuery, which supplies getQueryDBObject and
     * getAllSortCriterias; the reporting fields and group-by map are kept here for getResults.
     */
    public MongoAggregatedQuery(Mongo mongoInstance, String space, String metaspace, List<Criteria> allCriterias,
            List<MongoQuery.MongoQueryBuilder.SortTuple> allSortCriterias, List<ReportingField> reportingFields, Map<String, String> groupByFields) {
        super(mongoInstance, null, space, metaspace, allCriterias, allSortCriterias);
        this.reportingFieldList = reportingFields;
        this.groupByFieldMap = groupByFields;
    }

    /**
     * The operation decides the cast, so a field whose operation does not match its subclass fails
     * with ClassCastException. SUM on field amount gives {$sum: "$amount"}, and an operation with
     * no case throws IllegalArgumentException.
     */
    private static DBObject getMongoCommand(ReportingField field) {
        switch (field.getOperation()) {
            case SUM:
                ReportingFieldBuilder.Sum sum = (ReportingFieldBuilder.Sum) field;
                return new BasicDBObject("$sum", "$" + sum.getFieldName());
            case AVG:
                ReportingFieldBuilder.Avg avg = (ReportingFieldBuilder.Avg) field;
                return new BasicDBObject("$avg", "$" + avg.getFieldName());
            case MIN:
                ReportingFieldBuilder.Min min = (ReportingFieldBuilder.Min) field;
                return new BasicDBObject("$min", "$" + min.getFieldName());
            case MAX:
                ReportingFieldBuilder.Max max = (ReportingFieldBuilder.Max) field;
                return new BasicDBObject("$max", "$" + max.getFieldName());
            case ADD:
                ReportingFieldBuilder.Add add = (ReportingFieldBuilder.Add) field;
                // The operand is an array of field paths; for example, a and b give ["$a", "$b"].
                List<String> operands = new ArrayList<>();
                for (String fieldName : add.getFieldNames()) {
                    operands.add("$" + fieldName);
                }
                return new BasicDBObject("$add", operands);
            // NONE yields an existence test rather than an accumulator.
            case NONE:
                return new BasicDBObject("$exists", 1);
            default:
                throw new IllegalArgumentException("Unknown projected operation: " + field.getOperation());
        }
    }

    @Override
    public List<AggregatedQueryResult> getResults() {
        // First Add the projected filed for _id i.e. Group By clause.
        final Set<String> projections = new HashSet<>();
        // Each entry becomes alias to source path, so ccy mapped to currency gives {currency:
        // "$ccy"}. The source field is also recorded for the project stage, which drops every
        // field it does not list.
        DBObject grpFields = new BasicDBObject();
        for (Map.Entry<String, String> entry : groupByFieldMap.entrySet()) {
            grpFields.put(entry.getValue(), "$" + entry.getKey());

            projections.add(entry.getKey());
        }

        DBObject grpOperations = new BasicDBObject(ID_FIELD_NAME, grpFields);
        for (ReportingField field : reportingFieldList) {
            // AggregatedField entries add an accumulator under their alias in the group stage;
            // plain Field entries only need to survive the projection.
            if (field instanceof AggregatedField) {
                grpOperations.put(field.getAlias(), getMongoCommand(field));

                projections.add(((AggregatedField) field).getFieldName());
            }
            else if (field instanceof ReportingFieldBuilder.Field) {
                projections.add(((ReportingFieldBuilder.Field) field).getFieldName());
            }
        }
        DBObject groupQuery = new BasicDBObject(MONGO_AGGR_COMMANDS.GROUP.toString(), grpOperations);

        //Project for the filed to pass to next stage of pipeline by excluding everything else
        DBObject projFields = new BasicDBObject();
        for (String field : projections) {
            projFields.put(field, 1);
        }

        // Multi-operand fields are computed in the project stage under their alias; ADD over a and
        // b puts {$add: ["$a", "$b"]} there.
        for (ReportingField field : reportingFieldList) {
            if (field instanceof ReportingFieldBuilder.MultiOperandAggField) {
                projFields.put(field.getAlias(), getMongoCommand(field));
            }
        }
        DBObject projQuery = new BasicDBObject(MONGO_AGGR_COMMANDS.PROJECT.toString(), projFields);

        // Sort field.
        DBObject sortQuery = null;
        // Without sort tuples the sort stage is left out, and the pipeline has three stages.
        if (getAllSortCriterias() != null) {
            DBObject sortFields = new BasicDBObject();
            for (MongoQuery.MongoQueryBuilder.SortTuple tuple : getAllSortCriterias()) {
                // After grouping, group-by aliases live inside _id, so those sort keys are prefixed
                // to match them. For example, currency becomes _id.currency; a reported alias
                // stays as it is.
                if (groupByFieldMap.containsValue(tuple.getColName())) {
                    sortFields.put(ID_FIELD_NAME + "." + tuple.getColName(), tuple.getSortBy());
                }
                else {
                    sortFields.put(tuple.getColName(), tuple.getSortBy());
                }
            }
            sortQuery = new BasicDBObject(MONGO_AGGR_COMMANDS.SORT.toString(), sortFields);
        }

        // Now add the filter criteria.
        DBObject matchQuery = new BasicDBObject(MONGO_AGGR_COMMANDS.MATCH.toString(), getQueryDBObject());

        // Process the aggragation
        DBCollection dbCollection = this.getMongo().getDB(this.getMetaspace()).getCollection(this.getSpaceName());
        long t = System.currentTimeMillis();
        AggregationOutput output;
        // Stage order matters. Match filters raw documents first, and project comes before group
        // so the grouped source paths still exist. Sort runs last because it may address _id.alias
        // keys that only the group stage creates.
        if (sortQuery != null) {
            output = dbCollection.aggregate(matchQuery, projQuery, groupQuery, sortQuery);
        }
        else {
            output = dbCollection.aggregate(matchQuery, projQuery, groupQuery);
        }

        long time = System.currentTimeMillis() - t;
        // Runs slower than 1000 ms are logged at info; faster ones are logged only when debug is
        // enabled.
        if (time > 1000) {
            log.info("Executed the aggregation query: " + output.getCommand() + " in " + time + " ms.");
        }
        else {
            if (log.isDebugEnabled()) {
                log.debug("Executed the aggregation query: " + output.getCommand() + " in " + time + " ms.");
            }
        }

        List<AggregatedQueryResult> results = new ArrayList<>();
        // readResult flattens each output document, moving the group-by aliases out of _id.
        Iterator<DBObject> itr = output.results().iterator();
        while (itr.hasNext()) {
            results.add(MongoAggregatedQueryResult.readResult(itr.next()));
        }

        return results;
    }

    @Override
	public long getCount() {
		// Aggregated queries offer no count; the size of the getResults list is the only tally.
		throw new UnsupportedOperationException();
	}

}
