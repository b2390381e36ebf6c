/*
 * Builds query criteria for the Mongo provider by pairing a Mongo operator string with a key and
 * its values. Single-field criteria wrap a MongoQueryObject that holds the operator, the key and a
 * value array. The and and or criteria instead wrap two existing criteria in a three-element array
 * of operator, left and right. Whatever reads getQueryObject must tell the two shapes apart, since
 * one returns a MongoQueryObject and the other an Object array.
 */
package com.galtaren.spaces.spi.mongodb;

import com.galtaren.spaces.Criteria;
import com.galtaren.spaces.spi.CriteriaSet;

public class MongoCriteriaSet implements CriteriaSet
{
	private static final String GT = "$gt";
	private static final String GTE = "$gte";
	private static final String LT = "$lt";
	private static final String LTE = "$lte";
	private static final String NE = "$ne";
	
	private static final String IN = "$in";
	private static final String NIN = "$nin";
	private static final String MOD = "$mod";
	private static final String ALL = "$all";
	private static final String SIZE = "$size";
	
	private static final String EXISTS = "$exists";
	private static final String WHERE = "$where";
	private static final String NEAR = "$near";
 
    /**************************** LOGICAL OPERATORS **************************************/
	public static final String OR = "$or";
	public static final String AND = "$and";

    /**************************** REGEX **************************************************/
	public static final String REGEX = "$regex";

    @Override
    public Criteria all(String key, Object... values) {
        return new DefaultMongoCriteria(ALL, key, values);
    }

    @Override
    public Criteria exists(String key, Object value) {
        return new DefaultMongoCriteria(EXISTS, key, value);
    }

    @Override
    public Criteria greaterThan(String key, Object value) {
        return new DefaultMongoCriteria(GT, key, value);
    }

    @Override
    public Criteria greaterThanEquals(String key, Object value) {
        return new DefaultMongoCriteria(GTE, key, value);
    }

    @Override
    public Criteria in(String key, Object... value) {
        // The varargs array is passed through unchanged, so in("k") with no values yields an empty
        // array and the constructor throws.
        return new DefaultMongoCriteria(IN, key, value);
    }

    @Override
    public Criteria is(String key, Object value) {
        // Equality carries a null operator, so only the key and value describe the match; for
        // example, is("age", 5) gives a MongoQueryObject with condition null, key age and values
        // [5].
        return new DefaultMongoCriteria(null, key, value);
    }

    @Override
    public Criteria lessThan(String key, Object value) {
        return new DefaultMongoCriteria(LT, key, value);
    }

    @Override
    public Criteria lessThanEquals(String key, Object value) {
        return new DefaultMongoCriteria(LTE, key, value);
    }

    @Override
    public Criteria notEquals(String key, Object value) {
        return new DefaultMongoCriteria(NE, key, value);
    }
    
    @Override
    public Criteria notIn(String key, Object... value) {
        return new DefaultMongoCriteria(NIN, key, value);
    }

    @Override
    public Criteria or(Criteria criteria1, Criteria criteria2) {
        return new CompositeMongoCriteria(OR, criteria1, criteria2);
    }

    @Override
    public Criteria and(Criteria criteria1, Criteria criteria2) {
        return new CompositeMongoCriteria(AND, criteria1, criteria2);
    }

    /**************************** REGEX **************************************************/
    @Override
    public Criteria regex(String key, Object value) {
        return new DefaultMongoCriteria(REGEX, key, value);
    }


    private class DefaultMongoCriteria implements Criteria {
        private MongoQueryObject mqObject;

        public DefaultMongoCriteria(String operation, String key, Object... value) {
            // Validation runs before the query object is built, so an empty or null value array
            // never produces a criteria instance.
            preprocess(value);
            this.mqObject = new MongoQueryObject(operation,key, value);
        }

        public Object getQueryObject() {
            return this.mqObject;
        }

        /**
         * Rejects only a null or empty array; a single null argument from methods such as is or
         * exists arrives as a one-element array holding null, and it passes.
         */
        private void preprocess(Object... values) {
            if (values == null || values.length == 0){
                throw new NullPointerException("value cannot be null");
            }
        }
    }

    private class CompositeMongoCriteria implements Criteria {

        String operator;
        Criteria lOperator;
        Criteria rOperator;

        private CompositeMongoCriteria(String operator, Criteria criteria1, Criteria criteria2) {
            this.operator = operator;
            this.lOperator = criteria1;
            this.rOperator = criteria2;
        }

        @Override
        public Object getQueryObject() {
            // The operands are stored as Criteria rather than as their query objects, so a nested
            // and/or appears inside this array as a CompositeMongoCriteria, not as another array.
            Object[] returnArray = new Object[3];
            returnArray[0] = operator;
            returnArray[1] = lOperator;
            returnArray[2] = rOperator;
            return returnArray;
        }
    }

    /**
     * Static and public, so code outside this set can read the operator, key and values returned
     * by getQueryObject without needing an enclosing instance.
     */
    public static class MongoQueryObject {
        private String queryCondition;
        private String key;
        private Object[] values;

        public MongoQueryObject(String queryCondition, String key, Object[] values) {
            this.queryCondition = queryCondition;
            this.key = key;
            this.values = values;
        }

        public String getKey() {
            return key;
        }

        public String getQueryCondition() {
            return queryCondition;
        }

        public Object[] getValues() {
            return values;
        }

    }
}
