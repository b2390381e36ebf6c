/*
 * Pairs each reliability setting with a write level, taken from the int constants, and a quorum.
 * Down the list, write levels and quorums never decrease.
 */
package com.galtaren.spaces;

public enum ReliabilityLevel {
    /**
     * Referring to these int constants by qualified name before they are declared is legal because
     * they are compile-time constants.
     */
    FASTEST_BUT_LEAST_RELIABLE(ReliabilityLevel.LOCAL_CACHE, Quorum.NONE),

    WIRE_RELIABILITY(ReliabilityLevel.UNSAFE_WRITE, Quorum.NONE),

    PRIMARY_RELIABILITY(ReliabilityLevel.SAFE_WRITE, Quorum.NONE),

    REPLICATED(ReliabilityLevel.SAFE_WRITE, Quorum.ONE),

    MAJORITY_QUORUM(ReliabilityLevel.SAFE_WRITE, Quorum.MAJORITY),

    TIGHT_RELIABILITY(ReliabilityLevel.FSYNC_SAFE, Quorum.MAJORITY);

    public static final int LOCAL_CACHE = 0;

    public static final int UNSAFE_WRITE = 1;

    public static final int SAFE_WRITE = 2;

    public static final int FSYNC_SAFE = 3;

    private final int    level;
    private final Quorum quorum;
    ReliabilityLevel(final int level, final Quorum quorum) {
        this.level  = level;
        this.quorum = quorum;
    }

    public int getLevel() {
        return level;
    }

    public Quorum getQuorum() {
        return quorum;
    }

    public enum Quorum {
        /**
         * MAJORITY holds Integer.MAX_VALUE instead of a small count, so its getQuorum is larger
         * than any of the fixed counts.
         */
        NONE(0), ONE(1), TWO(2), THREE(3), MAJORITY(Integer.MAX_VALUE);
        final int quorum;
        Quorum(final int quorum) {
            this.quorum = quorum;
        }

        public int getQuorum() {
            return quorum;
        }
    }
}
