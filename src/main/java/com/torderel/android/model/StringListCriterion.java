/*
 * Splits a comma-separated value into an index-keyed object stored under the key with its trailing
 * ':' removed.
 */
package com.torderel.android.model;

import android.text.TextUtils;

import com.torderel.android.search.SearchFilters.FilterCategory;
import com.torderel.android.util.UtilityFunctions;

import org.json.JSONException;
import org.json.JSONObject;

public class StringListCriterion extends SearchCriterion
{
    public StringListCriterion(String key, FilterCategory searchType, boolean enabled)
    {
        super(key, searchType, enabled);
    }

    @Override
    public JSONObject toJson()
            throws JSONException
    {
        JSONObject json = new JSONObject();

        String[] values = this.value.toString().split(",");
        JSONObject val = new JSONObject();
        for (int i = 0; i < values.length; i++)
        {
            // Empty pieces are skipped but keep their index, and pieces are not trimmed; "a,,b"
            // gives {"0":"a","2":"b"}.
            if (!TextUtils.isEmpty(values[i]))
                val.put(Integer.toString(i), values[i]);
        }

        json.put(UtilityFunctions.removeTrailingChar(key, ":"), val);

        return json;
    }
}
