/*
 * Builds the reporting fields that an aggregated query reports on. Each concrete class pairs an
 * alias with one or more source field names and reports its operation through getOperation. Field
 * is a plain column (NONE), Sum, Min, Max and Avg each wrap one field as an AggregatedField, and
 * Add wraps several fields. The static factory methods only forward to the matching constructor.
 */
package com.galtaren.spaces.aggregation;

public class ReportingFieldBuilder {

    public static class Field implements ReportingField {

        private final String fieldName, alias;

        /**
         * Argument order is alias first, then source field; every constructor and factory here
         * follows it, so swapping the two silently swaps the output name and the column read.
         */
        public Field(String alias, String field) {
            this.alias = alias;
            this.fieldName = field;
        }

        public String getFieldName() {
            return fieldName;
        }

        public OPERATION getOperation() {
            return OPERATION.NONE;
        }

        public String getAlias() {
            return alias;
        }
    }

    /**
     * Shared base for the one-field operations, so subclasses supply only getOperation; being
     * private, it cannot be extended outside this builder.
     */
    private static abstract class SingleOperandAggField implements AggregatedField {

        private final String fieldName, alias;

        public SingleOperandAggField(String alias, String field) {
            this.alias = alias;
            this.fieldName = field;
        }

        public String getFieldName() {
            return fieldName;
        }

        public String getAlias() {
            return alias;
        }
    }

    public static abstract class MultiOperandAggField implements ReportingField {

        private final String[] fieldNames;
        private final String alias;

        /**
         * With no fields passed, the varargs parameter is an empty array rather than null; an
         * explicit array argument is stored as is, not copied.
         */
        public MultiOperandAggField(String alias, String... fields) {
            this.fieldNames = fields;
            this.alias = alias;
        }

        /**
         * Returns the stored array itself, so a caller's changes to it show in this field.
         */
        public String[] getFieldNames() {
            return fieldNames;
        }

        public String getAlias() {
            return alias;
        }
    }

    public static class Sum extends SingleOperandAggField {

        public Sum(String alias, String field) {
            super(alias, field);
        }

        public OPERATION getOperation() {
            return OPERATION.SUM;
        }
    }

    public static class Min extends SingleOperandAggField {

        public Min(String alias, String field) {
            super(alias, field);
        }

        public OPERATION getOperation() {
            return OPERATION.MIN;
        }
    }

    public static class Max extends SingleOperandAggField {

        public Max(String alias, String field) {
            super(alias, field);
        }

        public OPERATION getOperation() {
            return OPERATION.MAX;
        }
    }

    public static class Avg extends SingleOperandAggField {

        public Avg(String alias, String field) {
            super(alias, field);
        }

        public OPERATION getOperation() {
            return OPERATION.AVG;
        }
    }
    /** used to add multiple fields */
    public static class Add extends MultiOperandAggField {

        public Add(String alias, String ... fields) {
            super(alias, fields);
        }

        public OPERATION getOperation() {
            return OPERATION.ADD;
        }
    }


    public static Field newField(String alias, String fieldName) {
        return new Field(alias, fieldName);
    }

    public static Sum newSumField(String alias, String fieldName) {
        return new Sum(alias, fieldName);
    }

    public static Avg newAvgField(String alias, String fieldName) {
        return new Avg(alias, fieldName);
    }

    public static Max newMaxField(String alias, String fieldName) {
        return new Max(alias, fieldName);
    }

    public static Min newMinField(String alias, String fieldName) {
        return new Min(alias, fieldName);
    }

    /**
     * Example: newAddField("total", "a", "b") gives an Add over a and b aliased total; unlike the
     * single-operand types it is not an AggregatedField, so it has getFieldNames but no
     * getFieldName.
     */
    public static Add newAddField(String alias, String ... fields) {
        return new Add(alias, fields);
    }
}
