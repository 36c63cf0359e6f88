/*
 * Pairs a rating level with a band of fraction-lost values. The class only stores the three
 * numbers and checks nothing, so callers must keep min no greater than max and test the inclusive
 * range themselves.
 */
package com.draroria.sdk.stat;

/**
 * One rating level and the inclusive range of fraction lost that falls into it.
 */
public class FractionLost {
    private final int level;
    private final float min;
    private final float max;

    public FractionLost(int level, float min, float max) {
        this.level = level;
        this.min = min;
        this.max = max;
    }

    public int getLevel() {
        return level;
    }

    public float getMin() {
        return min;
    }

    public float getMax() {
        return max;
    }

    @Override
    public String toString() {
        return "FractionLost{level=" + level + ", min=" + min + ", max=" + max + '}';
    }
}
