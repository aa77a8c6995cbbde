/*
 * Wraps one JSONObject, which is kept in a public field and also returned by the getter.
 */
package com.torderel.android.listings.whatsnew;

import org.json.JSONObject;

public class JsonHolder {
    public JSONObject json;
    public JsonHolder(JSONObject header){
        json = header;
    }
    public JSONObject getJson(){
        return json;
    }
}
