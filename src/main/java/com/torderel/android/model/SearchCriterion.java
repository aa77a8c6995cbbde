/*
 * Base search criterion: a key, a match category, an enabled flag and a value whose handling
 * depends on ValueType. setValue stores or clears the value, and toJson writes it under a name
 * derived from the key. Subclasses override toJson for comma-separated list values.
 */
package com.torderel.android.model;

import com.torderel.android.search.SearchFilters.FilterCategory;
import com.torderel.android.search.SearchFilters.ValueType;
import com.torderel.android.util.UtilityFunctions;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchCriterion
{
    public String key = null;
    public int startIndex;
    public int endIndex;
    public ValueType searchType;
    public FilterCategory matchType;
    public boolean enabled;
    protected Object value = null;

    public SearchCriterion(String key, FilterCategory matchType, boolean enabled)
    {
        this.key = key;
        this.matchType = matchType;
        this.enabled = enabled;
    }

    /**
     * Returns false only for a null value, which also resets the criterion. A false boolean resets
     * but still returns true. For a ValueType other than bool or str, only searchType changes.
     */
    public boolean setValue(Object value, ValueType searchType)
    {
        boolean validValue = true;
        this.searchType = searchType;

        if (value != null)
        {
            if (this.searchType == ValueType.bool)
            {
                if ((Boolean) value)
                {
                    this.value = value;
                }
                else
                {
                    reset();
                }
            }
            else if (this.searchType == ValueType.str)
            {
                this.value = value;
            }

        }
        else
        {
            validValue = false;
            reset();
        }

        return validValue;
    }

    /**
     * Clears the value and sets both indexes to -1.
     */
    public void reset()
    {
        this.value = null;
        this.endIndex = -1;
        this.startIndex = -1;
    }


    public JSONObject toJson()
            throws JSONException
    {
        JSONObject json = new JSONObject();

        if (this.searchType == ValueType.bool)
        {
            // A boolean criterion emits 1 under the part of the key after its first ':', so
            // "is:unread" becomes {"unread":1}.
            json.put(key.split(":")[1], 1);
        }
        else if (this.searchType == ValueType.str)
        {
            // A string criterion emits its value under the key with the trailing ':' removed by
            // removeTrailingChar.
            json.put(UtilityFunctions.removeTrailingChar(key, ":"), this.value.toString());
        }

        return json;
    }
}
