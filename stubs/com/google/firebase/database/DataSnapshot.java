/*
 * Stand-in for the realtime database's snapshot (com.google.firebase.database): a copy of one
 * node of the in-process tree, taken when it was read.
 */
package com.google.firebase.database;

public class DataSnapshot {
    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    public boolean exists() {
        return value != null;
    }

    public Object getValue() {
        return value;
    }
}
