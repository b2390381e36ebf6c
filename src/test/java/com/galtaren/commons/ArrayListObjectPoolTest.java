/*
 * Checks ArrayListObjectPool's lending cycle with a factory that clears and records every builder
 * it recycles. The test borrows past an empty pool, returns three objects, borrows again, and then
 * destroys the pool.
 */
package com.galtaren.commons;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ArrayListObjectPoolTest {

    @Test
    public void borrowsReturnsRecyclesAndDestroys() {
        final List<StringBuilder> recycled = new ArrayList<StringBuilder>();
        // The pool is built with 2. After two borrows it reports size 0, yet a third borrow still
        // yields an object, so the number does not cap how many are lent.
        ArrayListObjectPool<StringBuilder> pool = new ArrayListObjectPool<StringBuilder>(new PoolFactory<StringBuilder>() {
            public StringBuilder make() {
                return new StringBuilder();
            }

            public void recycle(StringBuilder o) {
                o.setLength(0);
                recycled.add(o);
            }
        }, 2);

        StringBuilder first = pool.borrowObject();
        StringBuilder second = pool.syncBorrowObject();
        assertNotSame(first, second);
        assertEquals(0, pool.getSize());
        // an empty pool makes a new object rather than failing
        StringBuilder third = pool.borrowObject();
        assertNotNull(third);

        first.append("used");
        pool.returnObject(first);
        pool.syncReturnObject(second);
        pool.returnObject(third);
        assertEquals(3, pool.syncGetSize());
        // Each return ran recycle: first's "used" text is cleared, and three returns give three
        // recycled entries.
        assertEquals(0, first.length());
        assertEquals(3, recycled.size());
        // the last returned is lent first
        assertSame(third, pool.borrowObject());

        pool.destroy();
        assertEquals(0, pool.getSize());
        // After destroy the pool is empty, so a borrow makes a fresh builder rather than handing
        // back first.
        assertNotSame(first, pool.borrowObject());
    }
}
