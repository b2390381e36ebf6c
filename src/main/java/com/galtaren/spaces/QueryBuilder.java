/*
 * Collects criteria and sort orders, each call returning the builder for chaining, then build
 * turns them into a Query.
 */
package com.galtaren.spaces;

public interface QueryBuilder<T> {
    QueryBuilder<T> add(final Criteria<T> criteria);

    QueryBuilder<T> orderBy(final String field, final Sort sort);

    Query<T> build();

    enum Sort {
        /**
         * Ascending maps to 1 and descending to -1.
         */
        ASCENDING(1), DESCENDING(-1);
        int sortId;

        Sort(final int i) {
            this.sortId = i;
        }

        public int getSortId() {
            return sortId;
        }
    }
}
