/*
 * One row of a message listing, filled from server JSON by fromJson. fromJson sets the base
 * fields, then the read and relevance flags, elevation time, unread count, importance marks,
 * poster, team or reader name, doer, alias, body and type label. Ordering through compareTo uses
 * elevation time, and equality uses the message uid, which ListingFragment relies on for indexOf
 * and its duplicate check. Two base-class hooks reuse other flags: isClosed returns the
 * inline-image flag and isReadOnly returns the attachment flag.
 */
package com.torderel.android.listings;

import android.text.SpannableString;
import android.text.TextUtils;

import com.equiis.collaborator.R;
import com.torderel.android.ServerTime;
import com.torderel.android.WBApplication;
import com.torderel.android.activity.ActivityItem;
import com.torderel.android.activity.MessageFormatter;
import com.torderel.android.items.BaseListItem;
import com.torderel.android.model.ActivityMessage;
import com.torderel.android.model.Assignment;
import com.torderel.android.model.ContactMember;
import com.torderel.android.model.WBTeam;
import com.torderel.android.util.DateUtils;
import com.torderel.android.util.JsonUtils;
import com.torderel.android.util.StyledTextBuilder;
import com.torderel.android.util.UtilityFunctions;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageItem extends BaseListItem implements Comparable {

    /**
     * The insertion produced by MessageFormatter while the body is built in fromJson.
     */
    private ActivityItem bodyInfo;
    private String formattedDate;
    private String autoNumber;
    private String messageBody;
    private StyledTextBuilder styledBody;
    private String parentSubject;
    private String displayTeam;
    private boolean inlineImage;
    private boolean attachment;
    private boolean relevant;

    private boolean parentDeleted;
    /**
     * Starts empty so callers get "" rather than null when the JSON has no child_type.
     */
    private String childType = "";
    private boolean read;
    private Assignment doer;
    private WBTeam team;
    private String createdDate;
    private String elevationDate;
    /**
     * Stays null when the JSON has no elevation_date, and that affects sort order.
     */
    private DateTime elevationTime;
    /**
     * Stays empty for type codes that resolveTypeLabel does not handle.
     */
    private String typeLabel = "";
    /**
     * One "!" per importance level, built in fromJson.
     */
    private String importanceMarks = "";
    private String uid;
    private MessageFormatter parser;

    private int importance;
    private ContactMember poster;
    private ActivityMessage alias;
    private long unreadCount = 0;

    @Override public int compareTo(Object another) {
        // An argument that is not a MessageItem throws ClassCastException.
        return compareByElevation((MessageItem) another);
    }

    public boolean isRelevant() {
        return relevant;
    }

    /**
     * Items without an elevation time sort first, and two such items compare as equal. The
     * argument's time is the receiver, so the comparison runs against this item.
     */
    public int compareByElevation(MessageItem message) {
        if (message.getElevationTime() != null && getElevationTime() != null)
            return message.getElevationTime().compareTo(getElevationTime());
        if (getElevationTime() == null)
            return message.getElevationTime() == null ? 0 : -1;
        // Reached only when this item has a time and the other does not, so this item sorts after
        // it.
        return 1;
    }

    public String getMessageBody() {
        return messageBody;
    }

    public StyledTextBuilder getBody() {
        return styledBody;
    }

    public String getFormattedDate() {
        return formattedDate;
    }

    public String getUid() {
        return uid;
    }

    public String getTitle() {
        // A deleted parent replaces the subject with a fixed "Trashed" title.
        return parentDeleted ? "Trashed" : parentSubject;
    }

    public SpannableString getTeamSpan() {
        SpannableString teamSpan = new SpannableString("");
        // When muted, the mute icon is put before the team name; otherwise the plain name is used,
        // or an empty span if there is none.
        if (shouldShowMuteIcon()) {
            teamSpan = UtilityFunctions
                    .createIconPrefixedText(WBApplication.getInstance(), R.drawable.mute_icon, displayTeam);
        } else if (!TextUtils.isEmpty(displayTeam)) {
            teamSpan = new SpannableString(displayTeam);
        }
        return teamSpan;
    }

    public String getDisplayTeam() {
        return displayTeam;
    }

    public String getChildType() {
        return childType;
    }

    public String getParentSubject() {
        return parentSubject;
    }

    public long getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(long unreadCount) {
        this.unreadCount = unreadCount;
    }

    public String getUnreadCountText() {
        return UtilityFunctions.formatCompactNumber(unreadCount);
    }

    public int getImportance() {
        return importance;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean isRead) {
        read = isRead;
    }

    public WBTeam getTeam() {
        return team;
    }

    public ContactMember getPoster() {
        return poster;
    }

    public Assignment getDoer() {
        return doer;
    }

    public ActivityMessage getAlias() {
        return alias;
    }

    public ActivityItem getBodyInfo() {
        return bodyInfo;
    }

    public String getTypeLabel() {
        return typeLabel;
    }

    public DateTime getElevationTime() {
        return elevationTime;
    }

    public String getAutoNumber() {
        return autoNumber;
    }

    public String getImportanceMarks() {
        return importanceMarks;
    }

    public boolean hasUnread() {
        return unreadCount > 0;
    }

    @Override
    protected boolean isForcedMuted() {
        // The team's mute state overrides the base rule whenever the item has a team.
        return team != null ? team.isMuted() : super.isForcedMuted();
    }

    public void setDoer(Assignment doer) {
        this.doer = doer;
    }

    public void fromJson(JSONObject msgJson) throws JSONException {
        super.populateFromJson(msgJson);
        // is_read and is_relevant are required; a missing key makes getInt throw JSONException,
        // while is_parent_deleted defaults to 0.
        read = msgJson.getInt("is_read") > 0;
        relevant = msgJson.getInt("is_relevant") > 0;
        parentDeleted = msgJson.optInt("is_parent_deleted", 0) > 0;
        // isNull is true both for a missing key and for JSON null, so autoNumber stays null in
        // either case.
        if (!msgJson.isNull("auto_number"))
            autoNumber = msgJson.optString("auto_number", "");
        // Without elevation_date, elevationTime stays null, and compareByElevation then sorts the
        // item first.
        if (msgJson.has("elevation_date")) {
            elevationDate = msgJson.getString("elevation_date");
            elevationTime = new DateTime(elevationDate);
        }
        try {
            // A missing count gives 0, and a value that cannot be read as a long is caught and
            // also gives 0.
            unreadCount = msgJson.has("n_unread_messages") ? msgJson.getLong("n_unread_messages") : 0;
        } catch (Exception e) {
            e.printStackTrace();
            unreadCount = 0;
        }

        // A missing or null importance counts as 0, which adds no marks.
        importance = msgJson.isNull("importance") ? 0 : msgJson.getInt("importance");

        if (importance > 0) {
            // For example, importance 3 appends "!!!".
            for (int i = 0; i < importance; i++)
                importanceMarks += "!";
        }

        poster = new ContactMember();
        // poster is required; getJSONObject throws when it is missing.
        poster.parseCourseName(msgJson.getJSONObject("poster"));

        if (msgJson.has("child_type"))
            childType = msgJson.getString("child_type");

        // An empty team object {} is treated as no team, and the reader name is used instead.
        if (msgJson.has("team") && msgJson.getJSONObject("team").length() > 0) {
            JSONObject teamRoot = msgJson.getJSONObject("team");
            team = new WBTeam();
            team.parseBasic(teamRoot);
            displayTeam = team.getName();
        } else {
            // A missing or null reader shows "No Team".
            if (msgJson.isNull("reader"))
                displayTeam = "No Team";
            else
                displayTeam = msgJson.getString("reader");
        }
        // doer is only set from a non-empty object; otherwise the field keeps whatever value it
        // already had.
        if (msgJson.has("doer") && msgJson.getJSONObject("doer").length() > 0) {
            JSONObject doerRoot = msgJson.getJSONObject("doer");
            doer = new Assignment();
            doer.parseCourseName(doerRoot);
        }

        parentSubject = JsonUtils.optStringOrNull(msgJson, "parent_subject");
        // message_type, message_uid and created_date are required keys.
        typeCode = msgJson.getString("message_type");
        uid = msgJson.getString("message_uid");
        createdDate = msgJson.getString("created_date");
        // The created date is read as GMT, moved to the device time zone, and formatted relative
        // to the server's current time.
        formattedDate = DateUtils
                .formatRelativeTime(new DateTime(createdDate).changeTimeZone(TimeZone.getTimeZone("GMT"), TimeZone.getDefault()),
                        ServerTime.getServerDateTime());

        if (!msgJson.isNull("alias")) {
            alias = new ActivityMessage();
            alias.parse(msgJson.getJSONObject("alias"));
        }
        if (msgJson.has("is_inline_image"))
            inlineImage = msgJson.optInt("is_inline_image") > 0;
        if (msgJson.has("is_attachment"))
            attachment = msgJson.optInt("is_attachment") > 0;
        if (msgJson.has("message_body") && !msgJson.isNull("message_body"))
            messageBody = msgJson.getString("message_body");
        parser = new MessageFormatter(this);
        // The last argument is true only for type code "e".
        styledBody = parser.buildMessage(msgJson, false, typeCode.equals("e"));
        // Read after buildMessage, the call that produces the insertion.
        bodyInfo = parser.getInsertion();

        // Runs last because it needs typeCode and the subject filled in by populateFromJson.
        resolveTypeLabel();
    }

    private void resolveTypeLabel() {
        switch (typeCode) {
            case "t":
            case "e":
            case "st":
                // For these codes the label is the trimmed subject, or empty when there is no
                // subject.
                typeLabel = getDisplayTitle().toString().trim();
                break;
            case "ch":
                typeLabel = "Chat";
                break;
            case "m":
                typeLabel = "Comment";
                break;
        }

    }

    /**
     * A fixed list of action names, filled once by the static block below.
     */
    private static ArrayList<String> workflowActions = new ArrayList<>();

    static {
        workflowActions.add("workflow_mark_complete_on_time");
        workflowActions.add("workflow_mark_complete_liberally");
        workflowActions.add("workflow_review");
        workflowActions.add("workflow_review_score_comment");
        workflowActions.add("workflow_cancel");
        workflowActions.add("workflow_after_inviter_marked_double_check");
        workflowActions.add("workflow_before_inviter_marked_cross");
        workflowActions.add("workflow_before_inviter_marked_pulse");
        workflowActions.add("workflow_before_invitee_marked_check");
        workflowActions.add("workflow_before_invitee_marked_cross");
        workflowActions.add("workflow_before_inviter_marked_cancelled");

        workflowActions.add("completion_date_change");
        workflowActions.add("completion_time_change");
        workflowActions.add("completion_due_date");
        workflowActions.add("scheduled_date_change");
    }

    @Override public boolean equals(Object o) {
        // Both uids must be non-empty; an item with an empty or null uid is never equal to
        // anything, including itself.
        if (o instanceof MessageItem && !TextUtils.isEmpty(uid)
                && !TextUtils.isEmpty(((MessageItem) o).uid)) {
            return uid.equals(((MessageItem) o).uid);
        } else
            return false;
    }

    @Override public SpannableString getDisplayTitle() {
        SpannableString postTitle = new SpannableString("");
        // subject comes from the base class; an empty subject gives an empty span.
        if (!TextUtils.isEmpty(subject))
            postTitle = new SpannableString(subject);
        return postTitle;
    }

    @Override public boolean isClosed() {
        return inlineImage;
    }

    @Override public boolean isReadOnly() {
        return attachment;
    }
}
