/*
 * Builds one mutable JSONObject of task-query filters. List-like filters use objects keyed "0",
 * "1", …, and on/off flags are stored as 1 and tested by key presence. Setters replace whole keys
 * and getters read the same shapes back. The status, poster and doer setters throw JSONException;
 * most other methods catch and print it.
 */
package com.torderel.android.model;

import android.util.Log;

import com.torderel.android.AppSettings;
import com.torderel.android.favorite.FavoriteType;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskFilter
{
    public static final String TAG = TaskFilter.class.getSimpleName();

    /**
     * Returned directly by getFilters, so changes made by a caller affect this filter.
     */
    private JSONObject filters = new JSONObject();

    public TaskFilter()
    {
    }

    /**
     * Keeps exactly one ordering entry at index "0", replacing any earlier one.
     */
    public void setOrdering(String type, String operator)
    {
        // Removing first means a failure while building the new value leaves no ordering rather
        // than a stale one.
        filters.remove("ordering");

        JSONObject field = new JSONObject();
        try
        {
            field.put("operator", operator);
            field.put("type", type);

            JSONObject orderingFields = new JSONObject();
            orderingFields.put("0", field);
            filters.put("ordering", orderingFields);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * On a JSONException the key is left unchanged; org.json's put with a null value removes the
     * key.
     */
    public void putFilter(String key, Object value)
    {
        try
        {
            filters.put(key, value);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Writes {"team":{"team_uid":{"0":uid}}}, the shape getTeamUid reads back.
     */
    public void setTeamUid(String uid)
    {
        try
        {
            JSONObject teamUid = new JSONObject();
            teamUid.put("0", uid);

            JSONObject uidHolder = new JSONObject();
            uidHolder.put("team_uid", teamUid);

            putFilter("team", uidHolder);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Any earlier favorite_type is dropped first. When every type in FavoriteType.TYPES is
     * selected, the single value "all" is sent instead of a list.
     */
    public void setFavoriteTypes(Set<FavoriteType> types)
    {
        filters.remove("favorite_type");

        try
        {
            if (types.size() == FavoriteType.TYPES.size())
            {
                filters.put("favorite_type", new JSONObject("{\"0\":\"all\"}"));
            }
            else
            {
                JSONObject fields = new JSONObject();

                // Starts at -1 so the first pre-increment yields index "0". An empty set leaves it
                // at -1, and favorite_type stays removed.
                int count = -1;

                // "useful" always takes the first index
                if (types.contains(FavoriteType.USEFUL))
                    fields.put(++count + "", "useful");

                // Other types follow USEFUL in the set's iteration order; for example, {USEFUL, X}
                // gives {"0":"useful","1":X's server value}.
                for (FavoriteType type : types)
                {
                    if (type.equals(FavoriteType.USEFUL))
                        continue;

                    fields.put(++count + "", type.getServerValue());
                }

                if (count > -1)
                    filters.put("favorite_type", fields);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Leaves an existing value for the key untouched.
     */
    public void setFlagIfAbsent(String filter)
    {
        try
        {
            if (!filters.has(filter))
                filters.put(filter, 1);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    public void removeFilter(String filter)
    {
        filters.remove(filter);
    }

    public JSONObject getFilters()
    {
        return filters;
    }

    /**
     * Only these keys are cleared; team and unread survive.
     */
    public void clearFilters()
    {
        filters.remove("doer");
        filters.remove("status_type");
        filters.remove("poster");
        filters.remove("event_state");
        filters.remove("ordering");
        filters.remove("favorite_type");
        filters.remove("muted");
    }

    /**
     * Status, doer, poster and unread filters do not count here.
     */
    public boolean hasFilters()
    {
        return filters.has("ordering") || filters.has("favorite_type") || filters.has("team") ||
                filters.has("muted");
    }

    /**
     * Only the entry at index "0" is checked. setStatusOpen puts "created" there, so this returns
     * false even though doer_without_date sits at index 3.
     */
    public boolean isUndecidedDoer()
    {
        if (filters.has("status_type"))
        {
            try
            {
                JSONObject statusType = filters.getJSONObject("status_type");
                if (statusType.getString("0").equals("doer_without_date") ||
                        statusType.getString("0").equals("doer_to_be_decided"))
                    return true;
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Returns null when no team filter exists or its shape is malformed.
     */
    public String getTeamUid()
    {
        String uid = null;
        try
        {
            if (filters.has("team"))
                uid = filters.getJSONObject("team").getJSONObject("team_uid").getString("0");
        }
        catch (JSONException e)
        {
            Log.e(TAG, "getTeamUid: ", e);
            e.printStackTrace();
        }
        return uid;
    }

    public String getEventState()
    {
        // Returns null rather than an empty string when event_state is missing.
        return filters.optString("event_state", null);
    }

    public void markUnread()
    {
        try
        {
            filters.put("unread", 1);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    public void clearUnread()
    {
        filters.remove("unread");
    }
    
    public void mute(){
        try
        {
            filters.put("muted", 1);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    
    }
    
    public void unmute(){
        filters.remove("muted");
    }

    /**
     * True only when doer.user_id."0" equals the current user's id, which is the shape setDoerToMe
     * writes.
     */
    public boolean isDoer()
    {
        return filters.has("doer") && filters.optJSONObject("doer").optJSONObject("user_id").optString("0", "").equals(AppSettings.getCurrentUser().getUserId());
    }

    public boolean isPoster()
    {
        return filters.has("poster") && filters.optJSONObject("poster").optJSONObject("user_id").optString("0", "").equals(AppSettings.getCurrentUser().getUserId());

    }

    /**
     * Builds {"user_id":{"0":currentUserId}}, shared by the poster and doer filters.
     */
    private JSONObject buildUserRef()
            throws JSONException
    {
        JSONObject id = new JSONObject();
        id.put("0", AppSettings.getCurrentUser().getUserId());
        return new JSONObject().put("user_id", id);
    }

    public void setPosterToMe()
            throws JSONException
    {
        JSONObject userRef = buildUserRef();
        filters.put("poster", userRef);
    }

    public void setDoerToMe()
            throws JSONException
    {
        JSONObject userRef = buildUserRef();
        filters.put("doer", userRef);
    }

    /**
     * Writes the four statuses at indexes 0 through 3, in list order.
     */
    public void setStatusOpen()
            throws JSONException
    {
        List<String> statusTypes = new ArrayList<>();
        statusTypes.add("created");
        statusTypes.add("started");
        statusTypes.add("over_due");
        statusTypes.add("doer_without_date");
        setStatusTypes(statusTypes);
    }

    public void setStatusPending()
            throws JSONException
    {
        List<String> statusTypes = new ArrayList<>();
        statusTypes.add("created");
        statusTypes.add("started");
        statusTypes.add("over_due");
        statusTypes.add("doer_without_date");
        setStatusTypes(statusTypes);
    }

    public void setStatusClosed()
            throws JSONException
    {
        List<String> statusTypes = new ArrayList<>();
        statusTypes.add("done");
        statusTypes.add("reviewed");
        setStatusTypes(statusTypes);
    }

    public void setStatusFinished()
            throws JSONException
    {
        List<String> statusTypes = new ArrayList<>();
        statusTypes.add("done");
        statusTypes.add("reviewed");
        setStatusTypes(statusTypes);
    }

    /**
     * Reads only the first entry; it is an empty string when status_type exists without a "0" key.
     */
    public String getStatusType()
    {
        String status = null;

        if (filters.has("status_type"))
            status = filters.optJSONObject("status_type").optString("0");

        return status;
    }

    public void setStatusType(String type)
            throws JSONException
    {
        JSONObject statusTypes = new JSONObject();
        statusTypes.put("0", type);
        filters.put("status_type", statusTypes);
    }

    /**
     * True when no status filter exists or it holds at most one entry; a read error also yields
     * true.
     */
    public boolean isStatusSimple()
    {
        try
        {
            return (!filters.has("status_type") || ((JSONObject) filters.get("status_type")).length() <= 1);
        }
        catch (JSONException e)
        {
        }

        return true;
    }

    /**
     * List order becomes the index keys. An empty list still stores an empty object, which
     * isStatusSimple treats as simple.
     */
    public void setStatusTypes(List<String> statusTypesList)
            throws JSONException
    {
        JSONObject statusTypes = new JSONObject();
        for (int i = 0; i < statusTypesList.size(); i++)
        {
            String val = statusTypesList.get(i);
            statusTypes.put(String.valueOf(i), val);
        }

        filters.put("status_type", statusTypes);
    }


    public boolean isMuted()
    {
        return filters.has("muted");
    }

    /**
     * Setting true stores muted as 1; setting false removes the key.
     */
    public void setMuted(boolean mute)
    {
        if (mute)
            mute();
        else
            unmute();
    }
}
