/*
 * A reporting field that also names the one source field it reads.
 */
package com.galtaren.spaces.aggregation;

public interface AggregatedField extends ReportingField {

    String getFieldName();
}
