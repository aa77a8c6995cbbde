/*
 * Holds a single long set at construction and exposes it through a getter.
 */
package com.torderel.android.model;

public class LongValue {
    private long value;

    public LongValue(long value) {
        this.value = value;
    }

    public long getValue() {
        return value;
    }
}
