/*
 * Maps comma-separated priority names onto their numeric levels, producing an index-keyed object
 * under the key with its trailing ':' removed.
 */
package com.torderel.android.model;

import android.text.TextUtils;

import com.torderel.android.search.SearchFilters.FilterCategory;
import com.torderel.android.util.UtilityFunctions;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PriorityCriterion extends SearchCriterion
{
    /**
     * Static lookup table from lowercase priority names to levels 0 through 4, shared by every
     * instance.
     */
    private static HashMap<String, Integer> PRIORITY_LEVELS = new HashMap<String, Integer>();
    static
    {
        PRIORITY_LEVELS.put("normal", 0);
        PRIORITY_LEVELS.put("important", 1);
        PRIORITY_LEVELS.put("quite", 2);
        PRIORITY_LEVELS.put("high", 3);
        PRIORITY_LEVELS.put("super", 4);
    }

    public PriorityCriterion(String key, FilterCategory searchType, boolean enabled)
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
                // Lowercasing and trimming first lets " High" match "high".
                values[i] = values[i].toLowerCase().trim();
                // Unknown names are dropped but keep their index position, so "normal,foo,super"
                // gives {"0":0,"2":4}.
                if (PRIORITY_LEVELS.containsKey(values[i]))
                {
                    val.put(Integer.toString(i), PRIORITY_LEVELS.get(values[i]));
                }
            }
        }

        json.put(UtilityFunctions.removeTrailingChar(key, ":"), val);

        return json;
    }
}
