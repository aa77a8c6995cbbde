/*
 * Boolean holder whose value is fixed at construction.
 */
package com.torderel.android.model;

public class BooleanFlag {

    private boolean value;

    public BooleanFlag(boolean value) {
        this.value = value;
    }

    public boolean getValue() {
        return value;
    }

}
