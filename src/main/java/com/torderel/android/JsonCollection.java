/*
 * Contract for a collection that round-trips through JSON and exposes its items, size, position
 * and whether more remain.
 */
package com.torderel.android;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public interface JsonCollection {
    String toJsonString();

    void fromJson(JSONObject json) throws JSONException;

    ArrayList getItems();

    int getPosition();

    int size();

    void clear();

    boolean hasMore();

}
