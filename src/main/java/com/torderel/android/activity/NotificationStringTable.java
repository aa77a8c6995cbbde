/*
 * Maps a (message class, alias) pair to a localized notification string and replaces
 * caller-supplied keys inside it. formatNotification asks findString for the base text; findString
 * checks containsPair and then reads lookupString, and both of these build the map on first use.
 * The map is filled from the Context given to the constructor, so resource strings are read once,
 * in the language active at that first lookup. A null class or alias, or a pair with no entry,
 * yields a single space that is returned after substitution.
 */
package com.torderel.android.activity;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.equiis.collaborator.R;

import java.util.HashMap;

/**
 * 
 * Simple helper to retrieve localized notification message strings.
 * 
 */
public class NotificationStringTable {

	/**
	 * Log tag used when a pair has no string.
	 */
	private static final String TAG = NotificationStringTable.class.getSimpleName();

	/**
	 * Null until the first lookup; Pair compares both parts with equals, so pairs made fresh at
	 * lookup time find the stored entries.
	 */
	private HashMap<Pair<String, String>, String> stringsByPair;
	/**
	 * Used only to resolve string resources when the map is built.
	 */
	private Context context;

	public NotificationStringTable(Context context) {
		this.context = context;
	}

	private void populateStrings() {
		// Each call builds a new map, but the lookups call it only while the map is still null.
		stringsByPair = new HashMap<Pair<String, String>, String>();

		// Relation notifications
		stringsByPair.put(Pair.create("rapport", "request"),
		        context.getString(R.string.notification_relation_request));
		// The "rapport" class has request and approve aliases.
		stringsByPair.put(Pair.create("rapport", "approve"),
		        context.getString(R.string.notification_relation_approve));
		
		// Message notifications
		stringsByPair.put(Pair.create("message", "appreciate"),
		        context.getString(R.string.notification_message_appreciate));
		// The message and work classes share the same alias set, each with its own resource.
		stringsByPair.put(Pair.create("message", "thank"), 
	  	  		context.getString(R.string.notification_message_thank));
		stringsByPair.put(Pair.create("message", "well_done"),
		        context.getString(R.string.notification_message_well_done));
		stringsByPair.put(Pair.create("message", "impressive"),
		        context.getString(R.string.notification_message_impressive));
	    stringsByPair.put(Pair.create("message", "great_job"), 
	    		context.getString(R.string.notification_message_great_job));
	    stringsByPair.put(Pair.create("message", "remarkable"), 
	    		context.getString(R.string.notification_message_remarkable));
		stringsByPair.put(Pair.create("message", "name_mentioned"),
		        context.getString(R.string.notification_message_name_mentioned));		

		// Work notifications
		stringsByPair.put(Pair.create("work", "appreciate"),
		        context.getString(R.string.notification_work_appreciate));
		stringsByPair.put(Pair.create("work", "thank"), 
	  	  		context.getString(R.string.notification_work_thank));
		stringsByPair.put(Pair.create("work", "well_done"),
		        context.getString(R.string.notification_work_well_done));
		stringsByPair.put(Pair.create("work", "impressive"),
		        context.getString(R.string.notification_work_impressive));
	    stringsByPair.put(Pair.create("work", "great_job"), 
	    		context.getString(R.string.notification_work_great_job));
	    stringsByPair.put(Pair.create("work", "remarkable"), 
	    		context.getString(R.string.notification_work_remarkable));
		stringsByPair.put(Pair.create("work", "name_mentioned"),
		        context.getString(R.string.notification_work_name_mentioned));		

		// Comment notifications
		stringsByPair.put(Pair.create("comment", "add_comment"),
		        context.getString(R.string.notification_comment_add_comment));
		// Comment-class aliases are add_comment and add_review.
		stringsByPair.put(Pair.create("comment", "add_review"),
		        context.getString(R.string.notification_comment_add_review));

		// Task notifications
		stringsByPair.put(Pair.create("task", "selected_as_doer"),
		        context.getString(R.string.notification_task_selected_as_doer));
		// Task aliases cover being chosen as doer or as invitee.
		stringsByPair.put(Pair.create("task", "selected_as_invitee"),
		        context.getString(R.string.notification_task_selected_as_invitee));

		// Profile notifications
		stringsByPair.put(Pair.create("profile", "champagne"),
		        context.getString(R.string.notification_profile_champagne));
		// Profile aliases.
		stringsByPair.put(Pair.create("profile", "bio_appreciate"),
		        context.getString(R.string.notification_profile_bio_appreciate));
		stringsByPair.put(Pair.create("profile", "website_appreciate"),
		        context.getString(R.string.notification_profile_website_appreciate));
		stringsByPair.put(Pair.create("profile", "recommendation"),
		        context.getString(R.string.notification_profile_recommendation));

		// Team notifications
		stringsByPair.put(Pair.create("team", "membership_request"),
		        context.getString(R.string.notification_team_membership_request));
		// Team aliases cover membership requests, invites, joins and approvals, moderator
		// selection and deletion.
		stringsByPair.put(Pair.create("team", "membership_invite"),
		        context.getString(R.string.notification_team_membership_invite));
		stringsByPair.put(Pair.create("team", "membership_accepted"),
		        context.getString(R.string.notification_team_membership_accepted));
		stringsByPair.put(Pair.create("team", "membership_join"),
		        context.getString(R.string.notification_team_membership_join));
		stringsByPair.put(Pair.create("team", "membership_approved"),
		        context.getString(R.string.notification_team_membership_approved));
		stringsByPair.put(Pair.create("team", "membership_invited"),
		        context.getString(R.string.notification_team_membership_invited));
		stringsByPair.put(Pair.create("team", "selected_as_moderator"),
		        context.getString(R.string.notification_team_selected_as_moderator));
		stringsByPair.put(Pair.create("team", "delete"),
		        context.getString(R.string.notification_team_delete));

		// Feed notifications
		stringsByPair.put(Pair.create("feed", "add_review"),
		        context.getString(R.string.notification_feed_add_review));
		// Feed aliases overlap with the comment class but map to separate resources.
		stringsByPair.put(Pair.create("feed", "add_comment_review"),
		        context.getString(R.string.notification_feed_add_comment_review));
		stringsByPair.put(Pair.create("feed", "add_comment"),
		        context.getString(R.string.notification_feed_add_comment));
		stringsByPair.put(Pair.create("feed", "name_mentioned"),
		        context.getString(R.string.notification_feed_name_mentioned));
		stringsByPair.put(Pair.create("feed", "add_further_comment"),
		        context.getString(R.string.notification_feed_add_further_comment));
	}

	private String lookupString(Pair<String, String> key) {
		if (stringsByPair == null) {
			// Lazy build on first use, so construction does no resource work.
			populateStrings();
		}
		return stringsByPair.get(key);
	}

	private String findString(String messageClass, String messageAlias) {
		// A single space is the default for a null argument or an unknown pair, so callers always
		// get a non-null string.
		String findString = " ";
		if ((messageClass != null) && (messageAlias != null)) {
			Pair<String, String> key = Pair.create(messageClass, messageAlias);
			// containsPair builds the map if needed before lookupString reads it.
			if (containsPair(key)) {
				findString = lookupString(key);
			} else {
				Log.e(TAG, "Notification string not found for :" + key);
			}
		}
		return findString;
	}

	// Whether a string exists for this notification
	private boolean containsPair(Pair<String, String> key) {
		// Same lazy build as lookupString, since either may run first.
		if (stringsByPair == null) {
			populateStrings();
		}
		return stringsByPair.containsKey(key);
	}

	/**
	 * Each params key is replaced literally wherever it appears, not as a regex; HashMap order
	 * decides the order when keys overlap. Example: "{name} joined" with {"{name}" -> "the team"}
	 * gives "the team joined". A null params map or a null value throws.
	 */
	public String formatNotification(String messageClass, String messageAlias,
			HashMap<String, String> params) {
		String parseString = findString(messageClass, messageAlias);
		for (String key : params.keySet()) {
			parseString = parseString.replace(key, params.get(key));
		}
		return parseString;
	}
}
