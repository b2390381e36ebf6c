/*
 * Factory for query Criteria. Each comparison takes a column name and an operand, the set
 * operators all, in and notIn take varargs, and or and and combine two existing Criteria into one.
 */
package com.galtaren.spaces.spi;

import com.galtaren.spaces.Criteria;

public interface CriteriaSet {

    public Criteria all(String colName, Object... value);

    public Criteria exists(String colName, Object exists);

    public Criteria greaterThan(String colName, Object gt);

    public Criteria greaterThanEquals(String colName, Object gtEquals);

    public Criteria in(String colName, Object... inCol);

    public Criteria is(String colName, Object isObj);
    
    public Criteria lessThan(String colName, Object lt);

    public Criteria lessThanEquals(String colName, Object ltEquals);

    public Criteria notEquals(String colName, Object ne);

    public Criteria notIn(String colName, Object... nin);

    public Criteria or(Criteria critOne, Criteria critTwo);

    public Criteria and(Criteria critOne, Criteria critTwo);

    public Criteria regex(String fldName, Object obj);

}
