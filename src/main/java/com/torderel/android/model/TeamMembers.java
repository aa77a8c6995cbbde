/*
 * Accumulates member and guest pages across successive parseMembers calls. When more entries
 * remain, an empty Member placeholder sits at the end of each list. The next page removes the
 * placeholder, appends its entries and adds a new one if still needed. lastMemberUid and
 * lastGuestUid record the last real entry of each list.
 */
package com.torderel.android.model;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class TeamMembers
{
    /**
     * Static, so the page sizes are shared by every instance.
     */
    public static int memberPageSize = 10, guestPageSize = 10;

    /**
     * Keyed by getHierarchy, the same value stored in memberUids and lastMemberUid.
     */
    public HashMap<String, Member> membersById = new HashMap<>();
    public ArrayList<String> memberUids = new ArrayList<>();

    public boolean hasGuests = false;
    public boolean loaded = false;
    public boolean hasMembers = false;
    public boolean hasMoreGuests = false;
    public boolean hasMoreMembers = false;

    public ArrayList<Member> members = new ArrayList<>();
    public ArrayList<Member> guests = new ArrayList<>();

    public int totalMembers = 0;
    public int totalGuests = 0;

    public String lastMemberUid;
    public String lastGuestUid;
    public String pageToken;

    public void parseMembers(JSONObject json)
            throws JSONException
    {
        if (json.has("member_list"))
        {
            // This uses the previous page's hasMoreMembers, so it must run before the flag is
            // updated. For example, [a,b,placeholder] becomes [a,b] before the new page is
            // appended.
            if (members.size() > 0 && hasMoreMembers)
                members.remove(members.size() - 1);

            // Totals and the more flag are replaced by each page rather than summed.
            hasMoreMembers = json.getInt("is_more_members") > 0;
            totalMembers = json.getInt("n_team_members");

            JSONObject members_array = json.getJSONObject("member_list");
            int memberCount = members_array.length();

            // An empty page adds no placeholder even if the flag is set, and leaves lastMemberUid
            // unchanged.
            if (memberCount > 0)
            {
                hasMembers = true;

                for (int i = 0; i < memberCount; i++)
                {
                    Member member = new Member();
                    member.parseMember(members_array.getJSONObject(Integer.toString(i)));
                    members.add(member);
                    membersById.put(member.getHierarchy(), member);
                    memberUids.add(member.getHierarchy());
                }

                // Read before any placeholder is added, so it always names a real member.
                lastMemberUid = members.get(members.size() - 1).getHierarchy();

                // empty placeholder entry marks that more members can be loaded
                if (hasMoreMembers)
                {
                    members.add(new Member());
                }
            }
        }

        if (json.has("guest_list"))
        {
            // Same placeholder handling as for members, based on the previous page's
            // hasMoreGuests.
            if (guests.size() > 0 && hasMoreGuests)
                guests.remove(guests.size() - 1);

            hasMoreGuests = json.getInt("is_more_guests") > 0;
            totalGuests = json.getInt("n_guest_members");

            JSONObject guests_array = json.getJSONObject("guest_list");
            int guestCount = guests_array.length();

            // As with members, an empty guest page adds no placeholder and leaves lastGuestUid
            // unchanged.
            if (guestCount > 0)
            {
                hasGuests = true;

                for (int i = 0; i < guestCount; i++)
                {
                    Member guest = new Member();
                    guest.parseSummary(guests_array.getJSONObject(Integer.toString(i)));

                    guests.add(guest);
                }

                // Guests are parsed with parseSummary and tracked by getUserId. Unlike members, they
                // are not added to membersById or memberUids.
                lastGuestUid = guests.get(guests.size() - 1).getUserId();

                if (hasMoreGuests)
                {
                    guests.add(new Member());
                }
            }
        }
    }
}
