/*
 * A report column: an alias plus the operation applied to its source, where NONE marks a plain
 * field.
 */
package com.galtaren.spaces.aggregation;

public interface ReportingField {

    public static enum OPERATION {
        NONE, ADD, SUM, AVG, MAX, MIN
    }

    public OPERATION getOperation();

    public String getAlias();
}
