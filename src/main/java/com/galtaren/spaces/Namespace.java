/*
 * Holds a dot-separated name and its parts, split once in the constructor so getLevel can look up
 * one part by position. A separate active flag is only stored and returned.
 */
package com.galtaren.spaces;

public class Namespace  {
    final String   representation;
    final String[] levels;
    boolean active = false;

    public Namespace(final String representation) {
        if (representation == null) {
            throw new NullPointerException("cannot deal with a NULL representation.");
        }
        this.representation = representation;
        // Splits on a literal dot, so "a.b.c" gives the levels "a", "b" and "c".
        this.levels         = this.representation.split("\\.");
    }

    public String getFQRepresentation() {
        return representation;
    }

    public String getLevel(final int index) {
        // A negative index or one past the last part gives null instead of throwing.
        if (index >= 0 && index < levels.length) {
            return levels[index];
        } else {
            return null;
        }
    }

    public String getLevel0() {
        return levels[0];
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(final boolean active) {
        this.active = active;
    }

    @Override
    public String toString() {
        return representation;
    }
}
