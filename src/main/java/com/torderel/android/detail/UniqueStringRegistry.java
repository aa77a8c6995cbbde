/*
 * Process-wide string set reached through a lazily created singleton; callers add, test and clear
 * membership, and a duplicate add is stored once.
 */
package com.torderel.android.detail;

import java.util.HashSet;
import java.util.Set;

public class UniqueStringRegistry {

    private static UniqueStringRegistry instance;

    private Set<String> entries = new HashSet<String>();

    private UniqueStringRegistry() {

    }

    public static UniqueStringRegistry getInstance() {
        if(instance == null) {
            instance = new UniqueStringRegistry();
        }
        return instance;
    }

    public boolean contains(String string) {
        return entries.contains(string);
    }

    public void add(String string) {
        entries.add(string);
    }

    public void clear() {
        entries.clear();
    }
}
