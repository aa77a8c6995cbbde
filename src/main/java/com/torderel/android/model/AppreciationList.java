/*
 * Keeps the reaction state of one message for a single reaction type. userUids lists every
 * reacting uid, while users holds ReactingUser entries for everyone except the current user. total
 * is the full reaction count, and other is the count without the current user. parseUsers seeds
 * the lists from a server page and derives other from total, so setTotal must be called first.
 * addReactors and removeReactors apply incremental changes: they resolve each uid through
 * courseNames, set the current user's flag on MessageDetail, adjust total, and recompute other
 * with updateCount.
 */
package com.torderel.android.model;

import android.util.Log;

import com.torderel.android.AppSettings;
import com.torderel.android.detail.MessageDetail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AppreciationList
{
    /**
     * Never contains the current user; that user is tracked only through the MessageDetail flag
     * for this reaction type.
     */
    private List<ReactingUser> users;
    /**
     * Membership test for every reactor, the current user included; addReactors and removeReactors
     * consult it so that a repeated add or remove does not change total twice.
     */
    private List<String> userUids;
    private String reactionType;
    private int total;
    /**
     * Reactors other than the current user; for example, total 5 with the current user among them
     * gives 4.
     */
    private int other;

    public AppreciationList(String type)
    {
        users = new ArrayList<ReactingUser>();
        userUids = new ArrayList<String>();

        setReactionType(type);
    }

    public void addUid(String uid)
    {
        if (!userUids.contains(uid))
            userUids.add(uid);
    }

    public void removeUid(String uid)
    {
        if (userUids.contains(uid))
            userUids.remove(uid);
    }

    /**
     * Expects entries keyed "0", "1", … each holding a "user" object. other starts at total and
     * drops by one for each entry whose id matches the current user, so total 3 with the current
     * user present yields other 2.
     */
    public void parseUsers(JSONObject user_array)
            throws JSONException
    {
        setOther(getTotal());

        int userCount = user_array.length();
        for (int j = 0; j < userCount; j++)
        {
            ReactingUser reactingUser = new ReactingUser();
            reactingUser.parseCourseName(user_array.getJSONObject(j + "").getJSONObject("user"));

            userUids.add(reactingUser.getUserId());

            if (reactingUser.getUserId().equals(AppSettings.getCurrentUser().getUserId()))
            {
                setOther(getOther() - 1);
            }
            else
                users.add(reactingUser);
        }
    }

    /**
     * Removes only the first match. The break is required because the loop bound is cached in
     * appreciationCount and removal shifts later indexes, so continuing could index past the
     * shrunken list.
     */
    public void removeUser(String userId)
    {
        int appreciationCount = users.size();

        for (int i = 0; i < appreciationCount; i++)
        {
            if (userId.equals(users.get(i).getUserId()))
            {
                users.remove(i);
                break;
            }
        }
    }

    /**
     * Maps reactionType onto the matching MessageDetail setter; a type outside the four listed
     * cases changes nothing.
     */
    private void applyReaction(MessageDetail messageDetail, boolean value)
    {
        switch (reactionType)
        {
            case "appreciate":
                messageDetail.setAppreciated(value);
                break;
            case "thank":
                messageDetail.setThanked(value);
                break;
            case "great_job":
                messageDetail.setGreatJob(value);
                break;
            case "well_done":
                messageDetail.setWellDone(value);
                break;
        }
    }

    /**
     * The values of removedRefs, not its keys, are uids, and courseNames maps each uid to the user
     * JSON parsed here. Only uids currently in userUids are processed.
     */
    public void removeReactors(JSONObject removedRefs, HashMap<String, JSONObject> courseNames, MessageDetail messageDetail)
            throws JSONException
    {
        Iterator<String> iterator = removedRefs.keys();
        while (iterator.hasNext())
        {
            String uid = removedRefs.getString(iterator.next());
            JSONObject courseName = courseNames.get(uid);

            ReactingUser reactingUser = new ReactingUser();
            reactingUser.parseCourseName(courseName);

            if (userUids.contains(reactingUser.getUserId()))
            {
                userUids.remove(reactingUser.getUserId());

                // The current user is never in users, so clearing the MessageDetail flag is the
                // only removal needed for them.
                if (reactingUser.getUserId().equals(AppSettings.getCurrentUser().getUserId()))
                {
                    applyReaction(messageDetail, false);
                }
                else
                    removeUser(reactingUser.getUserId());

                // total must drop before updateCount, and the flag must already be cleared,
                // because updateCount derives other from both; for example, total 3 with the
                // current user removing gives flag false, total 2, other 2.
                setTotal(getTotal() - 1);
                updateCount(messageDetail);
            }
        }
    }

    /**
     * Mirrors removeReactors. For example, total 2 and other 2 with the current user reacting
     * gives flag true, total 3, other still 2.
     */
    public void addReactors(JSONObject addedRefs, HashMap<String, JSONObject> courseNames, MessageDetail messageDetail)
            throws JSONException
    {
        Iterator<String> iterator = addedRefs.keys();
        while (iterator.hasNext())
        {
            String uid = addedRefs.getString(iterator.next());
            JSONObject courseName = courseNames.get(uid);
            ReactingUser reactingUser = new ReactingUser();
            reactingUser.parseCourseName(courseName);

            if (!userUids.contains(reactingUser.getUserId()))
            {
                userUids.add(reactingUser.getUserId());

                if (reactingUser.getUserId().equals(AppSettings.getCurrentUser().getUserId()))
                {
                    applyReaction(messageDetail, true);
                }
                else
                    users.add(reactingUser);
                setTotal(getTotal() + 1);
                updateCount(messageDetail);
            }
        }
    }

    /**
     * Sets other to total minus one when the current user's flag for this reaction type is set on
     * messageDetail, otherwise to total; an unrecognised type leaves other unchanged.
     */
    public void updateCount(MessageDetail messageDetail)
    {
        switch (reactionType)
        {
            case "appreciate":
                if (messageDetail.isAppreciated())
                    setOther(getTotal() - 1);
                else
                    setOther(getTotal());
                break;
            case "thank":
                if (messageDetail.isThanked())
                    setOther(getTotal() - 1);
                else
                    setOther(getTotal());
                break;
            case "great_job":
                if (messageDetail.isGreatJob())
                    setOther(getTotal() - 1);
                else
                    setOther(getTotal());
                break;
            case "well_done":
                if (messageDetail.isWellDone())
                    setOther(getTotal() - 1);
                else
                    setOther(getTotal());
                break;
        }
    }

    public List<ReactingUser> getUsers()
    {
        return users;
    }

    public void setUsers(List<ReactingUser> users)
    {
        this.users = users;
    }

    public String getReactionType()
    {
        return reactionType;
    }

    public void setReactionType(String reactionType)
    {
        this.reactionType = reactionType;
    }

    public int getTotal()
    {
        return total;
    }

    /**
     * Each change to total is also written to the log at error level, tagged with the reaction
     * type.
     */
    public void setTotal(int total)
    {
        this.total = total;
        Log.e("jdoe", reactionType + " : total : " + String.valueOf(this.total));
    }

    public int getOther()
    {
        return other;
    }

    public void setOther(int other)
    {
        this.other = other;
        Log.e("jdoe", reactionType + ": Other : " + String.valueOf(this.other));
    }
}
