/*
 * Converts comma-separated "type~operator" entries into index-keyed objects of the form
 * {"operator": UPPER, "type": lower}, stored under the key with its trailing ':' removed.
 */
package com.torderel.android.model;

import android.text.TextUtils;

import com.torderel.android.search.SearchFilters.FilterCategory;
import com.torderel.android.util.UtilityFunctions;

import org.json.JSONException;
import org.json.JSONObject;

public class OperatorCriterion extends SearchCriterion
{
    public OperatorCriterion(String key, FilterCategory searchType, boolean enabled)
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
            if (!TextUtils.isEmpty(values[i]))
            {
                // Entries without '~' are dropped, but the indexes of later entries are kept. For
                // example, "date~asc,x" gives {"0":{"operator":"ASC","type":"date"}}.
                if (values[i].contains("~"))
                {
                    // Only the first two '~'-separated parts are used, so "a~b~c" ignores "c".
                    String operator = values[i].split("~")[1];
                    String type = values[i].split("~")[0];
                    JSONObject vals = new JSONObject();
                    vals.put("operator", operator.toUpperCase());
                    vals.put("type", type.toLowerCase());
                    val.put(Integer.toString(i), vals);
                }
            }
        }

        json.put(UtilityFunctions.removeTrailingChar(key, ":"), val);

        return json;
    }
}
