/*
 * Holds one activity-feed entry read from a JSON object, alongside class-wide tables of text
 * templates. A static initializer runs once when the class loads and fills the shared template
 * maps, the type-code map and the two token lists. Each instance gets its values only through
 * parseJson, which copies the JSON keys that are present into fields read back by getters. The
 * maps and lists are public, static and mutable, so every instance and every caller shares the
 * same tables. Nothing shown here combines an instance's values with a template; the class
 * supplies both separately.
 */
package com.torderel.android.activity;

import com.torderel.android.AppConstants;
import com.torderel.android.model.ContactMember;
import com.torderel.android.model.PlainUser;
import com.torderel.android.model.UserProfile;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Until parseJson runs, object and string fields are null, except summaryText and text, which
 * start empty; flags are false and memberAsAdmin is 0. The getters only return stored fields and
 * do no parsing or formatting of their own.
 */
public class ActivityItem {
    /**
     * Three-line rename template stored under team_name_change. Its parts are joined with
     * AppConstants.lineSeparator, so the line breaks depend on that constant. The
     * team_name_change_message key holds a one-line form with the same old_name and new_name
     * tokens.
     */
    public static final String teamNameChangeText = "@action_user@ changed team name"
            + AppConstants.lineSeparator + "New name - @new_name@" + AppConstants.lineSeparator + "Old name - @old_name@";
    public static final String teamDescriptionChangeText = "@action_user@ edited team information"
            + AppConstants.lineSeparator + "@new_team_purpose@";
    /**
     * Stored under team_create_detail, next to the one-line team_create entry. Only the first
     * break uses AppConstants.lineSeparator; every later break is a literal \n, so the text mixes
     * both kinds of line end. It carries three tokens: action_user, team_email and team_page, the
     * last two also listed in placeholders.
     */
    public static final String teamCreateText = "@action_user@ created the team" + AppConstants.lineSeparator
            + "\nThis team's email is\n@team_email@\n\nTo keep your team "
            + "members in loop of email conversations, use the team email in "
            + "CC or BCC while sending an email via your favourite email program."
            + "\n\nTo make email alerts from third party programs such as your "
            + "inventory, purchase, accounting software, CRM or ERP appear in "
            + "this team, configure the team email inside such third party "
            + "program.\n\nTo add guests, customize tasks or configure other "
            + "settings, visit @team_page@";
    // Activity templates keyed by activity name; placeholders are wrapped in '@'
    public static HashMap<String, String> messageTemplates = new HashMap<String, String>();
    // Templates describing the creation of an item, keyed by item type
    public static HashMap<String, String> objectTemplates = new HashMap<String, String>(); 
    // Short type codes mapped to item type names
    public static HashMap<String, String> typeCodes = new HashMap<String, String>();
    
    /**
     * Reassigned on every parse, true only when is_generated_at_add is the exact string "1";
     * isGenerated returns the same value.
     */
    private boolean isGeneratedAtAdd;
    private String type;
    /**
     * Each of these is replaced by a fresh UserProfile when its key is present, so a parse never
     * merges new data into a profile left by an earlier call.
     */
    private UserProfile guest, actionUser, doer, invitee;
    private ContactMember poster;
    private PlainUser reader;
    private UserProfile member; 
    /**
     * Like isGeneratedAtAdd, set on every parse and true only for the exact string "1".
     */
    private boolean isDateCommitted;
    private String teamEmail;

    /**
     * Ten token names: the person tokens plus you, team_email and team_page. Many template tokens,
     * such as message_alias, status or new_date, are not in this list. It is a raw ArrayList, so
     * its elements come back typed as Object.
     */
    static public ArrayList placeholders = new ArrayList();
    static public ArrayList scoreFields = new ArrayList ();    
    private String messageAlias;
    private String status, newStatus, oldStatus, workflowStatus;
    /**
     * Dates and times are kept as the raw strings from their same-named snake_case keys; nothing
     * here parses or checks them, so their format is whatever the JSON holds.
     */
    private String newDate, oldDate, startDate, endDate, dueDate, completionDate;    
    private String newTime, oldTime;

    private String comment, scoringStyle;

    public UserProfile getGuest() {
        return guest;
    }

    /**
     * Null until the first parseJson call, and never null after it, because optString returns an
     * empty string even when team_email is missing.
     */
    public String getTeamEmail() {
        return teamEmail;
    }

    public UserProfile getActionUser() {
        return actionUser;
    }

    public UserProfile getDoer() {
        return doer;
    }

    public UserProfile getInvitee() {
        return invitee;
    }

    public ContactMember getPoster() {
        return poster;
    }

    public PlainUser getReader() {
        return reader;
    }

    public String getNewTeamPurpose() {
        return newTeamPurpose;
    }

    public String getMessageAlias() {
        return messageAlias;
    }

    public String getNewName() {
        return newName;
    }

    public String getOldName() {
        return oldName;
    }

    public String getNewStatus() {
        return newStatus;
    }

    public String getOldStatus() {
        return oldStatus;
    }

    public String getStatus() {
        return status;
    }

    public String getScore() {
        return score;
    }

    public String getWorkflowStatus() {
        return workflowStatus;
    }

    public String getNewDate() {
        return newDate;
    }

    public String getOldDate() {
        return oldDate;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getDueDate() {
        return dueDate;
    }

    public String getCompletionDate() {
        return completionDate;
    }

    public String getNewTime() {
        return newTime;
    }

    public String getOldTime() {
        return oldTime;
    }

    public boolean isGeneratedAtAdd() {
        return isGeneratedAtAdd;
    }

    public UserProfile getMember() {
        return member;
    }

    /**
     * Starts as an empty string, so before a parse, or when summary_text was absent, this returns
     * "" rather than null, unlike the other string getters.
     */
    public String getSummaryText() {
        return summaryText;
    }

    private String newTeamPurpose;
    private String summaryText = "";
    /**
     * Stays 0 when member_as_admin is missing or empty; otherwise holds the parsed integer.
     */
    private int memberAsAdmin;
    private String newName;
    private String oldName;
    /**
     * Kept as text; no numeric parsing is done on the score.
     */
    private String score;

    private String text = "";
    static {

    	// ArrayList keeps insertion order, so you is the first element and team_page the last.
    	placeholders.add("you");    	
    	placeholders.add("action_user");
    	placeholders.add("guest");
    	placeholders.add("doer");
    	placeholders.add("reader");
    	placeholders.add("member");
    	placeholders.add("poster");
    	placeholders.add("invitee");
    	placeholders.add("team_email");
    	placeholders.add("team_page");
    	scoreFields.add("score");
    	scoreFields.add("comment");
    	
        // Several codes share a name: t and s both give task, and ch and pch both give chat, so a
        // name cannot be mapped back to one code. HashMap.get returns null for an unknown code.
        // Every name here has a base entry in objectTemplates.
        typeCodes.put("t", "task");
        typeCodes.put("st", "subtask");
        typeCodes.put("pch", "chat");
        typeCodes.put("c", "call");
        typeCodes.put("s", "task");
        typeCodes.put("e", "event");
        typeCodes.put("m", "comment");
        typeCodes.put("ch", "chat");

        // Keys start from the item names used in typeCodes. A _message suffix adds @doer@, the
        // _bydoer_message forms use you or yourself in place of @doer@, an autonumber_ prefix
        // appends @autonumber@, and a poster_ prefix names the poster. Not every item has every
        // variant; chat and comment have only their base entry.
        objectTemplates.put("task", "@action_user@ created @alias@");
        objectTemplates.put("task_message", "@action_user@ created @message_alias@ for @doer@");
        objectTemplates.put("task_bydoer_message", "@action_user@ created @message_alias@ for you");
        objectTemplates.put("autonumber_task", "@action_user@ created @alias@ @autonumber@");
        objectTemplates.put("subtask", "@action_user@ created subtask");
        objectTemplates.put("subtask_message", "@action_user@ created subtask for @doer@");
        objectTemplates.put("subtask_bydoer_message", "@action_user@ created subtask for yourself");
        objectTemplates.put("autonumber_subtask", "@action_user@ created subtask @autonumber@");
        objectTemplates.put("event", "@action_user@ scheduled @alias@");
        objectTemplates.put("event_message", "@action_user@ scheduled @alias@ for @doer@");
        objectTemplates.put("autonumber_event", "@action_user@ scheduled @alias@ @autonumber@");
        // The base call entry already includes @autonumber@, unlike the base task and event
        // entries, and there is no autonumber_call key.
        objectTemplates.put("call", "@action_user@ scheduled @alias@ @autonumber@");
        objectTemplates.put("call_message", "@action_user@ scheduled @alias@ for @doer@");
        // Unlike the other entries, comment and chat show the message body after the sender's name
        // rather than describing a creation.
        objectTemplates.put("comment", "@action_user@:  @message_body@");
        objectTemplates.put("chat", "@action_user@:  @message_body@");
        objectTemplates.put("poster_task", "@alias@ @autonumber@ by @poster@");
        objectTemplates.put("poster_subtask", "@alias@ @autonumber@ by @poster@");
        objectTemplates.put("poster_event", "@alias@ @autonumber@ by @poster@");

        // Keys often combine an activity name with parts such as _bydoer, _byactionuser,
        // _not_loggedInUser, _admin, _message, _later and _event, for example
        // doer_add_bydoer_byactionuser_message_later. The _message forms are the longer texts,
        // often adding dates or old and new values.
        messageTemplates.put("doer_add", "@action_user@ created @message_alias@ for @doer@");
        messageTemplates.put("doer_add_later", "@action_user@ assigned @message_alias@ to @doer@");        
        messageTemplates.put("doer_add_message_later", "@action_user@ assigned @message_alias@ to @doer@");
        // Some keys share one text: doer_add_byactionuser and doer_add_byactionuser_later are
        // identical, so choosing one key over the other does not always change the wording.
        messageTemplates.put("doer_add_byactionuser", "You assigned @message_alias@ to @doer@");
        messageTemplates.put("doer_add_byactionuser_later", "You assigned @message_alias@ to @doer@");

        messageTemplates.put("doer_add_bydoer", "@action_user@ created @message_alias@ for @doer@");
        messageTemplates.put("doer_add_bydoer_later", "@action_user@ assigned @doer@ @message_alias@");
        messageTemplates.put("doer_add_bydoer_byactionuser", "You assigned @message_alias@ to yourself");
        messageTemplates.put("doer_add_bydoer_byactionuser_later", "@action_user@ assigned @message_alias@ to yourself");
        messageTemplates.put("doer_add_byactionuser_message", "@action_user@ created @alias@ for @doer@");
        messageTemplates.put("doer_add_byactionuser_message_later", "@action_user@ assigned @alias@ to @doer@");
        messageTemplates.put("doer_add_bydoer_byactionuser_message", "@action_user@ created @message_alias@ for yourself");
        messageTemplates.put("doer_add_bydoer_byactionuser_message_later", "@action_user@ assigned @message_alias@ to yourself");
        messageTemplates.put("doer_add_bydoer_message", "@action_user@ created @message_alias@ for @doer@");
        messageTemplates.put("doer_add_bydoer_message_later", "@action_user@ assigned @doer@ @message_alias@");
        
        // Reuses the doer_add_later wording; only the _message forms of due_date_add add
        // @completion_date@.
        messageTemplates.put("due_date_add", "@action_user@ assigned @message_alias@ to @doer@");        
        messageTemplates.put("due_date_add_bydoer", "@action_user@ assigned @doer@ @message_alias@");
        messageTemplates.put("due_date_add_bydoer_byactionuser", "@action_user@ assigned @message_alias@ to yourself");
        messageTemplates.put("due_date_add_message", "@action_user@ assigned @message_alias@ to @doer@ with due date @completion_date@");
        messageTemplates.put("due_date_add_bydoer_message", "@action_user@ assigned @doer@ @message_alias@ with due date @completion_date@");

        messageTemplates.put("due_date_add_bydoer_byactionuser_message", "@action_user@ assigned @message_alias@ to yourself with due date @completion_date@");
        messageTemplates.put("due_date_add_commit", "@action_user@ committed completion date");
        messageTemplates.put("due_date_add_commit_message", "@action_user@ committed completion date - @completion_date@");

        messageTemplates.put("invitee_add", "@action_user@ invited @doer@ to @message_type@");        
        messageTemplates.put("invitee_add_bydoer", "@action_user@ invited yourself to @message_type@");
        messageTemplates.put("invitee_add_message", "@action_user@ invited @doer@ to @message_type@ at @completion_date@");
        messageTemplates.put("invitee_add_bydoer_message", "@action_user@ invited yourself to @message_type@ at @completion_date@");

        // Schedule changes come in date and time pairs. The date texts use @new_date@ and
        // @old_date@, and the time texts use @new_time@ and @old_time@, each backed by a field of
        // the same name. The _bydoer_byactionuser_message forms drop the trailing "by
        // @action_user@".
        messageTemplates.put("scheduled_date_change", "@action_user@ @status@ @message_alias@ date");
        messageTemplates.put("scheduled_date_change_message", "@doer@'s @message_alias@ schedule date was @status@ to @new_date@ from @old_date@ by @action_user@");
        messageTemplates.put("scheduled_date_change_bydoer_byactionuser_message", "@doer@'s @message_alias@ schedule date was @status@ to @new_date@ from @old_date@");
        messageTemplates.put("scheduled_time_change", "@action_user@ @status@ @message_alias@ time");
        messageTemplates.put("scheduled_time_change_message", "@doer@'s @message_alias@ schedule time was @status@ to @new_time@ from @old_time@ by @action_user@");
        
        messageTemplates.put("scheduled_time_change_bydoer_byactionuser_message", "@doer@'s @message_alias@ schedule time was @status@ to @new_time@ from @old_time@");
        messageTemplates.put("schedule_date_time_add", "@action_user@ invited @doer@ to @message_alias@");
        messageTemplates.put("schedule_date_time_add_bydoer_byactionuser", "@action_user@ invited yourself to @message_alias@");
        messageTemplates.put("schedule_date_time_add_message", "@action_user@ invited @doer@ to @message_alias@ scheduled at @start_date@");
        messageTemplates.put("schedule_date_time_add_bydoer_byactionuser_message", "@action_user@ invited yourself to @message_alias@ scheduled at @start_date@");

        // The completion entries name @doer@ first. Their _message forms add the new and old
        // values, while the short forms only carry @status@.
        messageTemplates.put("completion_due_date", "@doer@ committed completion date");
        messageTemplates.put("completion_date_change", "@doer@'s completion date was @status@");
        messageTemplates.put("completion_date_change_bydoer_byactionuser", "@doer@ @status@ completion date");
        messageTemplates.put("completion_date_change_bydoer_byactionuser_message", "@doer@ @status@ completion date to @new_date@ from @old_date@");        
        messageTemplates.put("completion_date_change_message", "@doer@'s completion date was @status@ to @new_date@ from @old_date@ by @action_user@" );
        messageTemplates.put("completion_date_change_bydoer_byactionuser_not_loggedInUser", "@doer@ @status@ completion date");
        messageTemplates.put("completion_date_change_bydoer_byactionuser_not_loggedInUser_message", "@doer@ @status@ completion date to @new_date@ from @old_date@");

        // subject_edit_message uses @summary_text@, whose value this class keeps in summaryText
        // with an empty default.
        messageTemplates.put("subject_edit", "@action_user@ edited the summary");
        messageTemplates.put("subject_edit_message", "@action_user@ changed the summary to @summary_text@");        
        messageTemplates.put("message_body_edit", "@action_user@ edited @message_alias@");

        messageTemplates.put("doer_delete", "@action_user@ unassigned @message_alias@ to @doer@");        
        // doer_delete has _event forms only together with _later; the plain doer_delete key has no
        // _event form.
        messageTemplates.put("doer_delete_later_event", "@doer@'s invitation for the @message_alias@ was withdrawn by @action_user@");
        messageTemplates.put("doer_delete_message_later_event", "@doer@'s invitation for the @message_alias@ was withdrawn by @action_user@");        
        messageTemplates.put("doer_delete_bydoer_byactionuser_later_event", "Your invitation for the @message_alias@ was withdrawn by @action_user@");
        messageTemplates.put("doer_delete_bydoer_byactionuser_message_later_event", "Your invitation for the @message_alias@ was withdrawn by @action_user@");
        messageTemplates.put("doer_delete_bydoer_later_event", "Your invitation for the @message_alias@ was withdrawn by @action_user@");        
        messageTemplates.put("doer_delete_bydoer_message_later_event", "Your invitation for the @message_alias@ was withdrawn by @action_user@");        

        messageTemplates.put("doer_delete_byactionuser_later_event", "@doer@'s invitation for the @message_alias@ was withdrawn by @action_user@");
        messageTemplates.put("doer_delete_byactionuser_message_later_event", "@doer@'s invitation for the @message_alias@ was withdrawn by @action_user@");
        messageTemplates.put("reader_add", "@action_user@ shared @message_alias@ with @reader@");
        messageTemplates.put("completion_time_change", "@doer@'s completion time was @status@");

        messageTemplates.put("completion_time_change_message", "@doer@'s completion time was @status@ to @new_time@ from @old_time@ by @action_user@");
        messageTemplates.put("completion_time_change_bydoer_byactionuser_not_loggedInUser", "@doer@ @status@ completion time");
        messageTemplates.put("completion_time_change_bydoer_byactionuser_not_loggedInUser_message", "@doer@ @status@ completion time to @new_time@ from @old_time@");

        
        // Team entries use @member@ for the user affected and @action_user@ for the one who acted.
        messageTemplates.put("team_member_add", "@action_user@ added @member@ to team");
        messageTemplates.put("team_member_join", "@member@ is now in team");
        messageTemplates.put("team_member_self_remove", "@member@ is not in team now");
        messageTemplates.put("team_member_self_remove_message", "@member@ left the team");
        messageTemplates.put("team_member_remove_by_admin", "@member@ is not in team now");
        messageTemplates.put("team_member_remove_by_admin_message", "@action_user@ removed @member@ from team");
        messageTemplates.put("team_admin_add", "@member@ is a team admin now");
        messageTemplates.put("team_admin_add_member_as_admin", "@member@ joined team as an admin");
        messageTemplates.put("team_admin_remove", "@member@ is not a team admin now");
        messageTemplates.put("team_owner_change", "@member@ is a team creator now");
        messageTemplates.put("team_hierarchy_change", "@action_user@ edited hierarchy of team members");
        messageTemplates.put("team_icon_change", "@action_user@ changed team icon");
        messageTemplates.put("team_profile_image_update", "@action_user@ updated the team profile image");
        // team_name_change and team_description_change point at the multi-line constants above,
        // while their _message forms stay on one line.
        messageTemplates.put("team_name_change", teamNameChangeText);
        messageTemplates.put("team_name_change_message", "@action_user@ changed team name from @old_name@ to @new_name@");
        messageTemplates.put("team_description_change", teamDescriptionChangeText);
        messageTemplates.put("team_description_change_message", "@action_user@ edited team information to \"@new_team_purpose@\"");
        messageTemplates.put("team_description_delete", "@action_user@ removed team information");
        messageTemplates.put("team_description_delete_message", "@action_user@ removed team information");

        messageTemplates.put("workflow_status_change", "@action_user@ changed status");
        // The workflow_status_change texts use @old_status@ and @new_status@. The workflow_created
        // texts further down pair @old_status@ with @workflow_status@ instead; each value comes
        // from its own JSON key.
        messageTemplates.put("workflow_status_change_message", "@action_user@ changed @doer@'s status from @old_status@ to @new_status@ for due date @due_date@");
        messageTemplates.put("workflow_status_change_bydoer_message", "@action_user@ changed your status from @old_status@ to @new_status@ for due date of @due_date@");

        messageTemplates.put("workflow_status_change_bydoer_byactionuser_not_loggedInUser_message", "@action_user@ changed @doer@'s status from @old_status@ to @new_status@ for due date @due_date@");

        messageTemplates.put("workflow_mark_complete_on_time", "@doer@'s work was @workflow_status@ on time");
        messageTemplates.put("workflow_mark_complete_on_time_admin", "@doer@'s work was @workflow_status@ on time");
        messageTemplates.put("workflow_mark_complete_on_time_message", "@doer@'s work, due at @due_date@, was @workflow_status@ on time by @action_user@");
        messageTemplates.put("workflow_mark_complete_on_time_admin_message", "@doer@'s work, due at @due_date@, was @workflow_status@ on time by @action_user@");

        messageTemplates.put("workflow_mark_complete_liberally", "@doer@'s work was @workflow_status@ liberally");
        messageTemplates.put("workflow_mark_complete_liberally_admin", "@doer@'s work was @workflow_status@ liberally");
        messageTemplates.put("workflow_mark_complete_liberally_message", "@doer@'s work, due at @due_date@, was @workflow_status@ liberally by @action_user@");
        messageTemplates.put("workflow_mark_complete_liberally_admin_message", "@doer@'s work, due at @due_date@, was @workflow_status@ liberally by @action_user@");
        messageTemplates.put("workflow_review", "@doer@'s work was @workflow_status@");        
        messageTemplates.put("workflow_review_message", "@doer@'s work, due at @due_date@ was @workflow_status@ by @action_user@");

        // The tokens sit with no separator between them, as @score@@comment@ and
        // @score@@scoring_style@@comment@, so any spacing or punctuation between them has to come
        // from the values themselves.
        messageTemplates.put("workflow_review_score_comment", "@doer@'s work was @workflow_status@ as @score@@comment@");
        messageTemplates.put("workflow_review_admin_score", "@doer@'s work was @workflow_status@ as @score@@comment@");
        messageTemplates.put("workflow_review_score_comment_message", "@doer@'s work, due at @due_date@, was @workflow_status@ as @score@@scoring_style@@comment@ by @action_user@");
        messageTemplates.put("workflow_review_admin_score_message", "@doer@'s work, due at @due_date@, was @workflow_status@ as @score@@scoring_style@@comment@ by @action_user@");

        messageTemplates.put("workflow_cancel", "@doer@'s work was @workflow_status@");
        messageTemplates.put("workflow_cancel_message", "@doer@'s work, due at @due_date@ was @workflow_status@ by @action_user@");

        // Event workflow entries split by when the mark was made (before or after) and by who made
        // it (inviter or invitee). The _message forms add @message_alias@ or the scheduled
        // @due_date@.
        messageTemplates.put("workflow_after_inviter_marked_double_check", "@doer@ @workflow_status@");
        messageTemplates.put("workflow_after_inviter_marked_double_check_message", "@doer@ @workflow_status@ @message_alias@ scheduled at @due_date@");
        messageTemplates.put("workflow_after_inviter_marked_cross", "@doer@ did not attend");
        messageTemplates.put("workflow_after_inviter_marked_cross_message", "@doer@ did not attend @message_alias@ scheduled at @due_date@");

        messageTemplates.put("workflow_before_inviter_marked_cross", "@doer@'s invitation was @workflow_status@");
        messageTemplates.put("workflow_before_inviter_marked_cross_message", "@doer@'s invitation was @workflow_status@ scheduled at @due_date@");
        messageTemplates.put("workflow_before_inviter_marked_pulse", "@doer@ is @workflow_status@");
        messageTemplates.put("workflow_before_inviter_marked_pulse_message", "@doer@ is @workflow_status@ to @message_alias@ scheduled at @due_date@");
        messageTemplates.put("workflow_before_invitee_marked_check", "@doer@ @workflow_status@");
        messageTemplates.put("workflow_before_invitee_marked_check_message", "@doer@ @workflow_status@ @message_alias@ scheduled at @due_date@");
        
        messageTemplates.put("workflow_after_invitee_marked_cross", "@doer@ did not attend");
        messageTemplates.put("workflow_after_invitee_marked_cross_message", "@doer@ did not attend @message_alias@ scheduled at @due_date@");
        messageTemplates.put("workflow_before_invitee_marked_cross", "@doer@ will not attend");
        messageTemplates.put("workflow_before_invitee_marked_cross_message", "@doer@ will not attend @message_alias@ scheduled at @due_date@");

        // team_create is the one-line form; team_create_detail holds the long teamCreateText.
        messageTemplates.put("team_create", "@action_user@ created the team");
        messageTemplates.put("team_create_detail", teamCreateText);
        messageTemplates.put("workflow_event_status_change", "@doer@ @workflow_status@ this @message_alias@");
        messageTemplates.put("workflow_event_status_change_message", "@doer@ @workflow_status@ this @message_alias@ scheduled at @due_date@");
        messageTemplates.put("workflow_before_inviter_marked_cancelled", "@action_user@ @workflow_status@ @message_alias@");
        messageTemplates.put("workflow_before_inviter_marked_cancelled_message", "@action_user@ @workflow_status@ this @message_alias@ scheduled at @due_date@");
        messageTemplates.put("workflow_after_inviter_marked_cancelled", "@action_user@ @workflow_status@ @message_alias@");
        messageTemplates.put("workflow_after_inviter_marked_cancelled_message", "@action_user@ @workflow_status@ this @message_alias@ scheduled at @due_date@");
        messageTemplates.put("workflow_after_invitee_marked_cancelled", "@action_user@ @workflow_status@ @message_alias@");
        messageTemplates.put("workflow_after_invitee_marked_cancelled_message", "@action_user@ @workflow_status@ this @message_alias@ scheduled at @due_date@");

        messageTemplates.put("workflow_started", "@action_user@ has marked the work as @workflow_status@");

        messageTemplates.put("workflow_created", "@action_user@ changed the status");
        
        messageTemplates.put("workflow_started_message", "@action_user@ has marked the work as @workflow_status@ for @doer@ with due date @due_date@");
        messageTemplates.put("workflow_created_message", "@action_user@ changed @doer@'s status from @old_status@ to @workflow_status@ with due date @due_date@");

        messageTemplates.put("workflow_started_bydoer_message", "@action_user@ has marked your work as @workflow_status@ with due date @due_date@");
        messageTemplates.put("workflow_created_bydoer_message", "@action_user@ changed your status from @old_status@ to @workflow_status@ with due date @due_date@");
        messageTemplates.put("workflow_started_bydoer_byactionuser_message", "@action_user@ has marked the work as @workflow_status@ with due date @due_date@");
        messageTemplates.put("workflow_created_bydoer_byactionuser_message", "@action_user@ changed the status from @old_status@ to @workflow_status@ with due date @due_date@");
        messageTemplates.put("workflow_started_bydoer_byactionuser_not_loggedInUser_message", "@action_user@ has marked the work as @workflow_status@ with due date @due_date@");
        messageTemplates.put("workflow_created_bydoer_byactionuser_not_loggedInUser_message", "@action_user@ changed the status from @old_status@ to @workflow_status@ with due date @due_date@");

        // Last entry; task_guest_remove is the only template that uses @guest@, matched by the
        // guest field.
        messageTemplates.put("task_guest_remove", "@action_user@ removed @guest@ from @message_alias@"); 
        
    } 

    /**
     * Returns whatever parseJson or setType stored last. A short code held here can be looked up
     * in typeCodes to get an item name.
     */
    public String getType() {
		return type;
	}
    
    public void setType(String type) {
		this.type = type;
	}

	/**
	 * Returns the same doer field as getDoer.
	 */
	public UserProfile getDoerUser() {

     return doer;
    }
    /**
     * Returns the same flag as isGeneratedAtAdd.
     */
    public boolean isGenerated() {
        return isGeneratedAtAdd;
    }

    /**
     * Returns the same actionUser field as getActionUser.
     */
    public UserProfile getActionUserRecord () {
        return actionUser;
    }

    /**
     * 0 unless member_as_admin held a non-empty integer string; for example "2" gives 2.
     */
    public int getMemberAsAdmin () {
        return memberAsAdmin;
    }

    /**
     * Copies values from one activity JSON object into this instance. The optional keys are each
     * checked with has(), so a missing key leaves its field unchanged; parsing a second object
     * into the same instance keeps the first object's values for keys the second lacks. Only
     * isGeneratedAtAdd, isDateCommitted and teamEmail are reassigned on every call. Fields are set
     * top to bottom, so if a later step throws, the earlier fields already hold new values.
     */
    public void parseJson (JSONObject object) throws JSONException {

        // True only for the exact string "1"; a value such as "true" or "01" gives false.
        isGeneratedAtAdd = object.has ("is_generated_at_add") && object.getString ("is_generated_at_add").equals ("1");
        if (object.has ("message_alias"))
        	messageAlias = object.getString ("message_alias");
        if (object.has ("type"))
        	type = object.getString ("type");
        // For each nested person, the new empty object is assigned before getJSONObject is called.
        // If the key's value is not a JSON object, JSONException is thrown and the field is left
        // holding an unparsed profile.
        if (object.has ("action_user")) {
            actionUser = new UserProfile ();
            actionUser.parseUser (object.getJSONObject ("action_user"));
        }
        if (object.has ("guest")) {
        	guest = new UserProfile ();
             guest.parseUser (object.getJSONObject ("guest"));
         }
        if (object.has ("reader")) {
            reader = new PlainUser();
            reader.parseUser (object.getJSONObject ("reader"));
        }
        if (object.has ("doer")) {
            doer = new UserProfile ();
            doer.parseUser (object.getJSONObject ("doer"));
        }        
        if (object.has ("member")) {
            member = new UserProfile ();
            member.parseUser (object.getJSONObject ("member"));
        }
        // The poster is read by ContactMember.parseCourseName, a different parser from the
        // parseUser used for the other people.
        if (object.has ("poster")) {
            poster = new ContactMember ();
            poster.parseCourseName (object.getJSONObject ("poster"));
        }
        if (object.has ("invitee")) {
        	invitee = new UserProfile ();
        	invitee.parseUser (object.getJSONObject ("invitee"));
        }
        if (object.has ("workflow_status")) {
        	workflowStatus = object.getString ("workflow_status");
        }
        if (object.has ("status")) {
        	status = object.getString ("status");
        }
        if (object.has ("new_status")) {
        	newStatus = object.getString ("new_status");
        }
        if (object.has ("old_status")) {
        	oldStatus = object.getString ("old_status");
        }
        if (object.has ("new_name")) {
        	newName = object.getString ("new_name");
        }
        if (object.has ("old_name")) {
        	oldName = object.getString ("old_name");
        }
        if (object.has ("scoring_style")) {
        	scoringStyle = object.getString ("scoring_style");
        }
        if (object.has ("score")) {
        	score = object.getString ("score");
        }
        if (object.has ("completion_date")) {
        	completionDate = object.getString ("completion_date");
        }        
        if (object.has ("due_date")) {
        	dueDate = object.getString ("due_date");
        }        
        if (object.has ("start_date")) {
        	startDate = object.getString ("start_date");
        }
        if (object.has ("end_date")) {
        	endDate = object.getString ("end_date");
        }        
        if (object.has ("old_date")) {
        	oldDate = object.getString ("old_date");
        }
        if (object.has ("new_date")) {
        	newDate = object.getString ("new_date");
        }
        
        if (object.has ("new_time")) {
        	newTime = object.getString ("new_time");
        }
        if (object.has ("old_time")) {
        	oldTime = object.getString ("old_time");
        }
        if (object.has ("new_team_purpose")) {
        	newTeamPurpose = object.getString ("new_team_purpose");
        }
        // Integer.parseInt throws NumberFormatException for other non-numeric text, for example
        // "yes" or "1.0". That unchecked exception leaves parseJson even though only JSONException
        // is declared, and fields parsed earlier keep their new values.
        if (object.has ("member_as_admin")) {
        	// An empty value counts as 0
        	memberAsAdmin = Integer.parseInt (object.getString ("member_as_admin").isEmpty() ? "0":object.getString ("member_as_admin"));
        }
        // Replaces the empty default only when summary_text is present.
        if (object.has ("summary_text")) {
        	summaryText = object.getString ("summary_text");
        }    
        if (object.has ("comment")) {
        	comment = object.getString ("comment");
        }    
        // Reassigned on every call, so an object without this key resets an earlier true to false,
        // unlike the has()-guarded fields above.
        isDateCommitted = object.has ("is_date_committed") && object.getString ("is_date_committed").equals ("1");
        // optString gives an empty string when team_email is absent, so a later object without the
        // key clears an earlier value instead of keeping it.
        teamEmail = object.optString ("team_email");
    }
    
    /**
     * Null until a parsed object carries a comment key; comment is one of the two entries in
     * scoreFields.
     */
    public String getComment() {
		return comment;
	}
    
    public String getScoringStyle() {
		return scoringStyle;
	}

    /**
     * Reflects the last parse only; false before parseJson has run.
     */
    public boolean isDateCommitted() {
        return isDateCommitted;
    }
}
