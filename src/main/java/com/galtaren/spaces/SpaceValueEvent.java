/*
 * Serves as the reusable entry of a Disruptor ring buffer: each instance preallocates a fixed
 * array of SpaceEvent records, and count marks how many of them the current batch uses. The static
 * factories build entries either with default sizes or with a given serialization size and object
 * count. Callers fill the records, call setCount and set the correlation id, future and timings,
 * and reset clears all of this so the slot can be reused. The nested timings class keeps a start
 * and end stamp per processing stage and prints their differences.
 */
package com.galtaren.spaces;

import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;
import com.galtaren.spaces.concurrent.InternalFuture;
import com.lmax.disruptor.EventFactory;

/*
 * Class to represent main data structures that are passed along the Disruptor ring buffer
 */
public class SpaceValueEvent {
    private String metaspaceName;
    private String correlationId;
    private InternalFuture future;
    /**
     * Boxed so that reset can clear it to null instead of a number.
     */
    private Integer hashCode;
    /**
     * Created once per instance and never replaced; only the first count slots belong to the
     * current batch.
     */
    private final SpaceEvent[] defaultSpaceEventList;
    private long sequence;
    /**
     * Number of leading slots in use; setCount keeps it within the capacity and reset returns it
     * to 0.
     */
    private int count;
    /**
     * Capacity of the record array, fixed per instance by the constructor.
     */
    private final int SPACE_EVENT_COUNT;
    /**
     * Made once with the instance and reset in place, never replaced; setCount also writes into
     * it.
     */
    private SpaceValueEventTimes spaceEventTimes  = new SpaceValueEventTimes();
    private static Log logger = LogFactory.getLog(SpaceValueEvent.class);
    private boolean error;

    /**
     * Sixteen slots by default, each record sized with the 8192 default buffer size through the
     * two-argument constructor.
     */
    public SpaceValueEvent() {
        this(SpaceConstants.DEFAULT_SPACE_EVENT_COUNT);
    }

    public SpaceValueEvent(int objectCount) {
        this(SpaceConstants.DEFAULT_BUFFER_SIZE, objectCount);
    }

    public static final EventFactory<SpaceValueEvent> EVENT_FACTORY = new EventFactory<SpaceValueEvent>() {
        public SpaceValueEvent newInstance() {
            return new SpaceValueEvent();
        }
    };

    /**
     * Builds objectCount InternalSpaceEvent records, handing each the serialization size and this
     * instance; count stays 0 until setCount is called. An objectCount of 0 leaves an empty array,
     * so any later setCount above 0 throws.
     */
    public SpaceValueEvent(final int serializationSize, final int objectCount) {
        SPACE_EVENT_COUNT = objectCount;

        defaultSpaceEventList = new SpaceEvent[SPACE_EVENT_COUNT];

        for (int i=0; i<SPACE_EVENT_COUNT; i++) {
            defaultSpaceEventList[i] = new InternalSpaceEvent(serializationSize, this);
        }
    }

    /**
     * Wraps a single existing record instead of allocating any, and sets count to 1 right away so
     * reset will also reset that record. Calling setCount before the slot is filled works because
     * it only checks the capacity and writes to the timings, which the field initializer has
     * already created.
     */
    public SpaceValueEvent(SpaceEvent spaceEvent)
    {
        SPACE_EVENT_COUNT = 1;
        defaultSpaceEventList = new SpaceEvent[SPACE_EVENT_COUNT];
        setCount(SPACE_EVENT_COUNT);
        defaultSpaceEventList[0] = spaceEvent;
    }

    /**
     * The returned factory captures both sizes, so every entry it creates has the same capacity.
     */
    public static EventFactory<SpaceValueEvent> getEventFactory(final int serializationSize, final int objectCount) {
        return new EventFactory<SpaceValueEvent>() {

            public SpaceValueEvent newInstance() {
                return new SpaceValueEvent(serializationSize, objectCount);
            }
        };
    }

    public int getCount() {
        return count;
    }

    /**
     * With the default 16 slots, setCount(17) logs and throws ArrayIndexOutOfBoundsException
     * before count or the timings change; a valid count is copied into the timings' objectCount as
     * well.
     */
    public void setCount(int count) {
        if(count > SPACE_EVENT_COUNT) {
            logger.error("ERROR: Object count passed cannot be handled ");
            throw new ArrayIndexOutOfBoundsException("SVE has Available: "+ SPACE_EVENT_COUNT + " but Request is for: " + count);
        }
        this.count = count;
        this.getSpaceEventTimes().setObjectCount(this.count);
    }

    /**
     * Returns the backing array itself, whose length is the capacity and not count, so loops over
     * a batch should stop at getCount().
     */
    public SpaceEvent[] getSpaceRecordList() {
        return defaultSpaceEventList;
    }

    public Integer getHashCode() {
        return hashCode;
    }

    public void setHashCode(Integer hashCode) {
        this.hashCode = hashCode;
    }

    public String getMetaspaceName() {
        return metaspaceName;
    }

    public void setMetaspaceName(String metaspaceName) {
        this.metaspaceName = metaspaceName;
    }

    public SpaceValueEventTimes getSpaceEventTimes() {
        return spaceEventTimes;
    }

    public String getCorrelationId() {
        return correlationId;
    }

    public void setCorrelationId(String correlationId) {
        this.correlationId = correlationId;
    }

    public long getSequence() {
        return sequence;
    }

    public void setSequence(long sequence) {
        this.sequence = sequence;
    }

    public InternalFuture getFuture() {
        return future;
    }

    public void setFuture(InternalFuture future) {
        this.future = future;
    }

    /**
     * resets the element in the ring buffer after its been consumed.
     * Any and all references should be reset so the ring buffer can reuse
     * this and the references can be garbage collected appropriately.
     */
    public void reset() {
        this.future = null;
        hashCode = null;
        correlationId = null;
        // Unlike the other references, the metaspace name becomes an empty string rather than
        // null.
        metaspaceName = "";
        sequence = 0;
        // Only the first count records are reset, so count has to be zeroed after this loop, not
        // before, or no record would be reset.
        for (int i = 0; i < count; i++)
        {
            defaultSpaceEventList[i].reset();
        }
        count = 0;
        // The timings' reset leaves objectCount as it was, so it still shows the old count until
        // the next setCount.
        this.getSpaceEventTimes().reset();
        error = false;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public boolean isError() {
        return this.error;
    }

    /**
     * Pairs of stamps, one start and one end per processing stage, plus the object size and count
     * of the entry; toString turns each pair into a duration.
     */
    public static class SpaceValueEventTimes {
        long startTime;
        long endTime;
        long srlzStartTime;
        long srlzEndTime;
        long ringBufferInsertTime;
        long ringBufferRetrievalTime;
        long persistenceStartTime;
        long persistenceEndTime;
        long handleStartTime;
        long handleEndTime;
        long notificationStartTime;
        long notificationEndTime;

        int objectSize;
        int objectCount;

        public int getObjectSize() {
            return objectSize;
        }

        public void setObjectSize(int objectSize) {
            this.objectSize = objectSize;
        }

        public int getObjectCount() {
            return objectCount;
        }

        public void setObjectCount(int objectCount) {
            this.objectCount = objectCount;
        }

        public long getNotificationEndTime() {
            return notificationEndTime;
        }
        public void setNotificationEndTime(long notificationEndTime) {
            this.notificationEndTime = notificationEndTime;
        }
        public long getNotificationStartTime() {
            return notificationStartTime;
        }
        public void setNotificationStartTime(long notificationStartTime) {
            this.notificationStartTime = notificationStartTime;
        }
        public long getHandleEndTime() {
            return handleEndTime;
        }
        public void setHandleEndTime(long handleEndTime) {
            this.handleEndTime = handleEndTime;
        }
        public long getHandleStartTime() {
            return handleStartTime;
        }
        public void setHandleStartTime(long handleStartTime) {
            this.handleStartTime = handleStartTime;
        }
        public long getEndTime() {
            return endTime;
        }
        public void setEndTime(long endTime) {
            this.endTime = endTime;
        }
        public long getPersistenceEndTime() {
            return persistenceEndTime;
        }
        public void setPersistenceEndTime(long persistenceEndTime) {
            this.persistenceEndTime = persistenceEndTime;
        }
        public long getPersistenceStartTime() {
            return persistenceStartTime;
        }
        public void setPersistenceStartTime(long persistenceStartTime) {
            this.persistenceStartTime = persistenceStartTime;
        }
        public long getBufferInsertTime() {
            return ringBufferInsertTime;
        }
        public void setBufferInsertTime(long ringBufferInsertTime) {
            this.ringBufferInsertTime = ringBufferInsertTime;
        }
        public long getBufferRetrievalTime() {
            return ringBufferRetrievalTime;
        }
        public void setBufferRetrievalTime(long ringBufferRetrievalTime) {
            this.ringBufferRetrievalTime = ringBufferRetrievalTime;
        }
        public long getSrlzEndTime() {
            return srlzEndTime;
        }
        public void setSrlzEndTime(long srlzEndTime) {
            this.srlzEndTime = srlzEndTime;
        }
        public long getSrlzStartTime() {
            return srlzStartTime;
        }
        public void setSrlzStartTime(long srlzStartTime) {
            this.srlzStartTime = srlzStartTime;
        }
        public long getStartTime() {
            return startTime;
        }
        public void setStartTime(long startTime) {
            this.startTime = startTime;
        }

        /**
         * Zeros every stamp and the object size, but not objectCount, which
         * SpaceValueEvent.setCount keeps in step.
         */
        public void reset() {
            setEndTime(0);
            setPersistenceEndTime(0);
            setPersistenceStartTime(0);
            setBufferInsertTime(0);
            setBufferRetrievalTime(0);
            setSrlzEndTime(0);
            setSrlzStartTime(0);
            setStartTime(0);
            setHandleStartTime(0);
            setHandleEndTime(0);
            setNotificationStartTime(0);
            setNotificationEndTime(0);
            setObjectSize(0);
        }
        
        /**
         * Each figure is end minus start, e.g. a start of 100 and an end of 250 give ttlT=150; a
         * stage never stamped shows 0, and one with only its start of 500 set shows -500.
         */
        public String toString() {
            StringBuilder stringBuilder = new StringBuilder("[ttlT=").
                    append(getEndTime() - getStartTime()).
                    append(", srlzT=").
                    append(getSrlzEndTime() - getSrlzStartTime()).
                    append(", waitT=").
                    append(getBufferRetrievalTime() - getBufferInsertTime()).
                    append(", hndlT=").
                    append(getHandleEndTime() - getHandleStartTime()).
                    append(", prsT=").
                    append(getPersistenceEndTime() - getPersistenceStartTime()).
                    append(", ntfT=").
                    append(getNotificationEndTime() - getNotificationStartTime()).
                    append(" size=").append(getObjectSize()).
                    append(" oc=").append(getObjectCount()).append("]");
            return stringBuilder.toString();
        }
    }



}
