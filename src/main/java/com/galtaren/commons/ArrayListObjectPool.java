/*
 * Keeps reusable objects on a stack held in an ArrayList, where poolPtr indexes the top filled
 * slot and -1 means empty. borrowObject pops the top object, or asks the factory for a new one
 * when the stack is empty. returnObject recycles the object through the factory and pushes it,
 * reusing a slot or growing the list. The sync methods run the same calls under the pool's own
 * monitor.
 */
package com.galtaren.commons;

import java.util.ArrayList;

public class ArrayListObjectPool<T> {
    ArrayList<T> pool;
    int poolPtr = -1;
    PoolFactory<T> factory;

    public ArrayListObjectPool(PoolFactory<T> factory, int size) {
        this.factory = factory;
        this.pool = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            pool.add(factory.make());
            poolPtr++;
        }
    }

    public T borrowObject() {
        T context = null;
        if (poolPtr != -1) {
            context = pool.get(poolPtr);
            // Clearing the slot drops the pool's reference while the object is lent out.
            pool.set(poolPtr, null);
            poolPtr--;
        }
        if (context == null) {
            context = factory.make();
        }
        return context;
    }


    public void returnObject(T obj) {
        factory.recycle(obj);
        poolPtr++;
        if (poolPtr < pool.size()) {
            pool.set(poolPtr, obj);
        } else {
            pool.add(obj);
        }
    }

    public synchronized T syncBorrowObject() {
        return borrowObject();
    }


    public synchronized void syncReturnObject(T obj) {
        returnObject(obj);
    }

    public void destroy() {
        poolPtr = -1;
        pool.clear();
    }

    public synchronized void syncDestroy() {
        destroy();
    }

    public int getSize() {
        return poolPtr + 1;
    }

    public synchronized int syncGetSize() {
        return getSize();
    }


}
