/*
 * Turns a comma-separated list of names into a nested object of the form {key: {"name": {"0":
 * first, "1": second, …}}}, with the key's trailing ':' removed.
 */
package com.torderel.android.model;

import android.text.TextUtils;

import com.torderel.android.search.SearchFilters.FilterCategory;
import com.torderel.android.util.UtilityFunctions;

import org.json.JSONException;
import org.json.JSONObject;

public class NameCriterion extends SearchCriterion
{
    public NameCriterion(String key, FilterCategory searchType, boolean enabled)
    {
        super(key, searchType, enabled);
    }

    @Override
    public JSONObject toJson()
            throws JSONException
    {
        JSONObject json = new JSONObject();

        // value must be non-null here. Empty pieces are skipped but keep their position as the
        // index, so "ann,,bob" gives {"0":"ann","2":"bob"}.
        String[] values = this.value.toString().split(",");
        JSONObject nameObject = new JSONObject();
        for (int i = 0; i < values.length; i++)
        {
            if (!TextUtils.isEmpty(values[i]))
                nameObject.put(Integer.toString(i), values[i]);
        }
        JSONObject nameListObj = new JSONObject();
        nameListObj.put("name", nameObject);

        json.put(UtilityFunctions.removeTrailingChar(key, ":"), nameListObj);

        return json;
    }
}
