/*
 * Process-wide cache that maps string keys to byte arrays held only through weak references, so
 * the garbage collector may reclaim an array once nothing else refers to it.
 */
package com.torderel.android.detail;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class ByteArrayCache {

    private static ByteArrayCache instance;

    private Map<String, WeakReference<byte[]>> entries = new HashMap<String, WeakReference<byte[]>>();

    private ByteArrayCache() {

    }

    public static ByteArrayCache getInstance() {
        if(instance == null) {
            instance = new ByteArrayCache();
        }
        return instance;
    }

    public byte[] get(String key) {

        WeakReference<byte[]> ref = entries.get(key);
        if(ref == null) {
            return null;
        }
        byte[] value = ref.get();
        // A cleared reference means the array was collected, so the stale entry is removed and
        // null is returned, the same as a miss.
        if(value == null) {
            entries.remove(key);
        }
        return value;
    }

    public void put(String key, byte[] value) {
        entries.put(key, new WeakReference<byte[]>(value));
    }

}
