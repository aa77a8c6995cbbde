/*
 * Turns an activity-feed record into one styled sentence. A constructor first captures the poster,
 * doer, type codes, autonumber and body from either a detail or a listed message. buildMessage
 * then either parses the JSON "insertion" into an ActivityItem and picks a sentence from
 * ActivityItem.messageTemplates, or picks a subject line from ActivityItem.objectTemplates.
 * expandTemplate or expandPlainTemplate swaps each @token@ for a value from resolvePlaceholder
 * (insertion data) or resolvePlainPlaceholder (constructor fields), and capitalizeText then fixes
 * the "you" grammar and the first letter. getMessageTemplate and resolvePlaceholder read the
 * insertion field, so they only work after buildMessage has set it.
 */
package com.torderel.android.activity;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.Log;

import com.torderel.android.AppSettings;
import com.torderel.android.items.BaseListItem;
import com.torderel.android.detail.MessageDetail;
import com.torderel.android.listings.MessageItem;
import com.torderel.android.model.ActivityMessage;
import com.torderel.android.model.Assignment;
import com.torderel.android.model.ContactMember;
import com.torderel.android.model.UserProfile;
import com.torderel.android.util.DateUtils;
import com.torderel.android.util.StyledTextBuilder;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.nightwhistler.htmlspanner.TextUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Controls the string formating functionality of the Activity Feed
 * 
 */
public class MessageFormatter {
	
	/**
	 * Set by buildMessage and null before its first call with an "insertion" object; the
	 * insertion-based template and placeholder methods dereference it.
	 */
	private ActivityItem insertion;
	private ContactMember actor;
	/**
	 * May stay null after the detail constructor when there are no doers; buildMessage then fills
	 * it from the insertion, and the subject path dereferences it.
	 */
	private UserProfile guest;
	private String messageType;
	private String messageText;
	private String messageClass;
	/**
	 * Null selects the plain subject template, otherwise the "autonumber_"-prefixed one.
	 */
	private String autonumber;
	private ActivityMessage activityType;
	private BaseListItem post;
	private boolean parsed = false;
	
	/**
	 * Builds a formatter from a message detail and its first parent item
	 */
	public MessageFormatter(MessageDetail t) {
		this.actor = t.assignee;
		// The type code and alias come from the parent's first comment, not from t, so the parent
		// must have at least one comment.
		MessageDetail parentTask = (MessageDetail)t.getParent().getComments().get(0);
		this.messageType = parentTask.getTypeCode();

		ArrayList<Assignment> doers = parentTask.getDoers();
		// guest is left null when the doer list is null or empty.
		if (doers != null && doers.size() > 0) {
			this.guest = doers.get(0);
		}

		this.activityType = parentTask.alias;
		this.messageClass = t.getTypeCode();
		this.autonumber = t.getAutoNumber();
		// Kept so formatBody and capitalizeText can read its read-only and closed flags.
		post = t;
	}
	

	/**
	 * Builds a formatter from a listed message
	 */
	public MessageFormatter(MessageItem t) {
		this.actor = t.getPoster();
		this.messageType = t.getTypeCode();
		this.guest = t.getDoer();
		this.activityType = t.getAlias();
		this.messageClass = t.getChildType();
		this.autonumber = t.getAutoNumber();
		this.messageText = t.getMessageBody();
		post = t;
	}
	
	/**
	 * Picks the message template based on the insertion's type and the users involved
	 */
	@SuppressLint("DefaultLocale")
	private String getMessageTemplate(boolean shouldAppendPeriod, boolean postedForEvent) {
		String template = null;
		StringBuilder sb = new StringBuilder();		
		
		// The branch below depends on which of the logged-in user, the action user and the doer
		// are the same person.
		String loggedIn = AppSettings.getCurrentUser().getUserId();
		String actionUser = insertion.getActionUserRecord().getUserId();
		
		// Defaults to empty so the equality checks below run even when there is no doer user.
		String doer = "";
		if (insertion.getDoerUser() != null) {
			doer = insertion.getDoerUser().getUserId();
		}
		
		// When this is false, the "_later" variants are tried.
		boolean future = insertion.isGeneratedAtAdd();
		
		String type = insertion.getType();
		boolean isCreateTeam = type.equals("team_create");
		
		// With a period, team_create becomes "team_create_detail", and every later lookup uses
		// that base, including the fallbacks.
		if (isCreateTeam && shouldAppendPeriod) {
			type += "_detail";
		}

		// The branches are tried in order: logged-in user is both doer and action user; action
		// user is the doer but not the logged-in user; logged-in user is only the doer; logged-in
		// user is only the action user. If none match, template stays null and the generic
		// fallback runs.
		if (loggedIn.equals(doer) && actionUser.equals(doer)) {
			sb.append(type);
			sb.append("_bydoer_byactionuser");
			String key = sb.toString();
			// Suffixes build up in sb and a longer key wins only if it exists. Example: type
			// "task_add", period on, future false, no event: "task_add_bydoer_byactionuser", then
			// "..._message", then "..._message_later" are tried, and the last one present is used.
			template = ActivityItem.messageTemplates.get(key);
			
			if (shouldAppendPeriod) {
				sb.append("_message");
				if (ActivityItem.messageTemplates.containsKey(sb.toString())) {
					template = ActivityItem.messageTemplates.get(sb.toString());
				}
			}
			
			if (!future) {
				sb.append("_later");
				if (ActivityItem.messageTemplates.containsKey(sb.toString())) {
					template = ActivityItem.messageTemplates.get(sb.toString());
				}
			}
			
			if (postedForEvent) {
				sb.append("_event");
				if (ActivityItem.messageTemplates.containsKey(sb.toString())) {
					template = ActivityItem.messageTemplates.get(sb.toString());
				}
			}
				
		} else if (actionUser.equals(doer)) {
			sb.append(type);
			sb.append("_bydoer_byactionuser_not_loggedInUser");
			String key = sb.toString();
			template = ActivityItem.messageTemplates.get(key);
			
			if (shouldAppendPeriod) {
				sb.append("_message");
				if (ActivityItem.messageTemplates.containsKey(sb.toString())) {
					template = ActivityItem.messageTemplates.get(sb.toString());
				}
			}
			
		} else if (loggedIn.equals(doer)) {
			sb.append(type);
			sb.append("_bydoer");
			String key = sb.toString();
			template = ActivityItem.messageTemplates.get(key);
			
			if (shouldAppendPeriod) {
				sb.append("_message");
				if (ActivityItem.messageTemplates.containsKey(sb.toString())) {
					template = ActivityItem.messageTemplates.get(sb.toString());
				}
			}
			
			if (!future) {
				sb.append("_later");
				if (ActivityItem.messageTemplates.containsKey(sb.toString())) {
					template = ActivityItem.messageTemplates.get(sb.toString());
				}
			}
			
			if (postedForEvent) {
				sb.append("_event");
				if (ActivityItem.messageTemplates.containsKey(sb.toString())) {
					template = ActivityItem.messageTemplates.get(sb.toString());
				}
			}
			
		} else if (loggedIn.equals(actionUser)) {
			sb.append(type);
			sb.append("_byactionuser");
			String key = sb.toString();
			template = ActivityItem.messageTemplates.get(key);
			
			if (shouldAppendPeriod) {
				sb.append("_message");
				if (ActivityItem.messageTemplates.containsKey(sb.toString())) {
					template = ActivityItem.messageTemplates.get(sb.toString());
				}
			}
			
			if (!future) {
				sb.append("_later");
				if (ActivityItem.messageTemplates.containsKey(sb.toString())) {
					template = ActivityItem.messageTemplates.get(sb.toString());
				}
			}
			
			if (postedForEvent) {
				sb.append("_event");
				if (ActivityItem.messageTemplates.containsKey(sb.toString())) {
					template = ActivityItem.messageTemplates.get(sb.toString());
				}
			}
				
		}
		
		// An admin member overrides every earlier choice, with no "_message" variant.
		if (type.equals("team_admin_add") && insertion.getMemberAsAdmin() == 1) {
			template = ActivityItem.messageTemplates.get(type + "_member_as_admin");
		}
		
		// A committed due date overrides too; if "due_date_add_commit[_message]" is missing,
		// template becomes null and the generic fallback below takes over.
		if (type.equals("due_date_add") && insertion.isDateCommitted()) {
			StringBuilder sb2 = new StringBuilder();
			sb2.append(type);
			sb2.append("_commit");

			if (shouldAppendPeriod) {
				sb2.append("_message");
			}

			template = ActivityItem.messageTemplates.get(sb2.toString());
		}

		// Generic fallback without any user suffix, using the same build-up of suffixes.
		if (TextUtils.isEmpty(template)) {
			StringBuilder sb2 = new StringBuilder();
			sb2.append(type);
			
			template = ActivityItem.messageTemplates.get(sb2.toString());
			
			if (shouldAppendPeriod) {
				sb2.append("_message");
				if (ActivityItem.messageTemplates.containsKey(sb2.toString())) {
					template = ActivityItem.messageTemplates.get(sb2.toString());
				}
			}
			
			if (!future) {
				sb2.append("_later");
				if (ActivityItem.messageTemplates.containsKey(sb2.toString())) {
					template = ActivityItem.messageTemplates.get(sb2.toString());
				}
			}
			
			if (postedForEvent) {
				sb2.append("_event");
				if (ActivityItem.messageTemplates.containsKey(sb2.toString())) {
					template = ActivityItem.messageTemplates.get(sb2.toString());
				}
			}
		}
				
		// Last resort is the bare type key, and the type is logged so a missing template shows up
		// in debug logs.
		if (TextUtils.isEmpty(template)) {	
			Log.d("devuser-insertion",type);
			template = ActivityItem.messageTemplates.get(type);
		}
		
		// A period is added only to a non-null template; a null result makes expandTemplate return
		// an empty builder.
		if (shouldAppendPeriod && template != null) {
			return template + ".";
		}
		
		return template;
	}
	
	/**
	 * Picks the subject template based on the message's type codes, e.g. comment, task or post
	 */
	private String getSubjectTemplate(boolean shouldAppendPeriod) {
		// typeCodes maps codes to words: key comes from the parent's code, category from the
		// message's own code.
		String key = ActivityItem.typeCodes.get(messageType);
		String category = ActivityItem.typeCodes.get(messageClass);

		String template = null;
		String loggedinUser = null;
		String doer = null;
		
		// Comments always use the "comment" object template, whatever the period flag.
		if (category != null && category.equals("comment")) {
			template = ActivityItem.objectTemplates.get(category);

		} else if (shouldAppendPeriod) {
			// guest must be non-null here; buildMessage may fill it from the insertion.
			doer = guest.getUserId();
			loggedinUser = AppSettings.getCurrentUser().getUserId();
			
			// When the logged-in user is the doer, the "_message_bydoer" variant is tried;
			// otherwise an empty template lets the fallbacks below run.
			if (loggedinUser.equals(doer) && TextUtils.isEmpty("")) {
				template = ActivityItem.objectTemplates.get(key + "_message_bydoer");
			} else {
				template = "";
			}

			if (template == null || TextUtils.isEmpty(template)) {
				template = ActivityItem.objectTemplates.get(key + "_message");
			}

			if (template == null || TextUtils.isEmpty(template)) {
				template = ActivityItem.objectTemplates.get(key);
			}
		} else {
			// Without a period, autonumbered items use the "autonumber_" prefixed key.
			if (autonumber == null) {
				template = ActivityItem.objectTemplates.get(key);
			} else {
				template = ActivityItem.objectTemplates.get("autonumber_" + key);
			}
		}
		
		// Final fallback to the bare key covers a missing comment or autonumber template.
		if (template == null || template.isEmpty()) {
			template = ActivityItem.objectTemplates.get(key);
		}

		if (shouldAppendPeriod && template != null) {
			return template + ".";
		} else {
			return template;
		}
	}

	/**
	 * Resolves a place holder value to a particular string from the current object
	 * 
	 */
	@SuppressLint("DefaultLocale")
	private String resolvePlaceholder(String key, boolean isLink) {
		
		// Names, dates and free text keep their case; everything else is lowercased
		boolean keepCase = false;

		// Person tokens render "you" for the logged-in user and otherwise a display name truncated
		// to 15.
		String loggedInUser = AppSettings.getCurrentUser().getUserId();
		String value = "";

		if (key.equals("poster")) {
			value = loggedInUser.equals(insertion.getPoster().getUserId()) ? "you" : insertion.getPoster().getTruncatedDisplayName(15);
			keepCase = true;
		} else if (key.equals("action_user")) {
			value = loggedInUser.equals(insertion.getActionUser().getUserId()) ? "you" : insertion.getActionUser().getTruncatedDisplayName(15);
			keepCase = true;
		} else if (key.equals("guest")) {
			UserProfile g = insertion.getGuest();
			if (loggedInUser.equals(g.getUserId())) {
				value = "you";
			} else {
				// In link mode, a guest without an alias shows the full name, since
				// Integer.MAX_VALUE lifts the limit.
				int len = 15;
				if (g.hasNoAlias() && isLink) {
					len = Integer.MAX_VALUE;
				}
				value = g.getTruncatedDisplayName(len);
			}
			keepCase = true;
		} else if (key.equals("doer")) {
			value = loggedInUser.equals(insertion.getDoer().getUserId()) ? "you" : insertion.getDoer().getTruncatedDisplayName(15);
			keepCase = true;
		} else if (key.equals("reader")) {
			value = loggedInUser.equals(insertion.getReader().getUserId()) ? "you" : insertion.getReader().getTruncatedDisplayName(15);
			keepCase = true;
		} else if (key.equals("member")) {
			value = loggedInUser.equals(insertion.getMember().getUserId()) ? "you" : insertion.getMember().getTruncatedDisplayName(15);
			keepCase = true;
		} else if (key.equals("invitee")) {
			value = loggedInUser.equals(insertion.getInvitee().getUserId()) ? "you" : insertion.getInvitee().getTruncatedDisplayName(15);
			keepCase = true;
		} else if (key.equals("status")) {
			value = insertion.getStatus();
		} else if (key.equals("workflow_status")) {
			value = insertion.getWorkflowStatus();
			// The workflow status keeps its case only in link mode; when it is null, the new
			// status is used and lowercased below.
			if (value != null && isLink) {
				keepCase = true;
			}
			if (value == null) {
				value = insertion.getNewStatus();
				Log.e("devuser", "workflow replace with new status");
			}
		} else if (key.equals("new_date")) {
			value = DateUtils.formatDisplayDate(insertion.getNewDate());
			keepCase = true;
		} else if (key.equals("start_date")) {
			value = DateUtils.formatDisplayDate(insertion.getStartDate());
			keepCase = true;
		} else if (key.equals("old_date")) {
			value = DateUtils.formatDisplayDate(insertion.getOldDate());
			keepCase = true;
		} else if (key.equals("new_name")) {
			value = insertion.getNewName();
			keepCase = true;
		} else if (key.equals("old_name")) {
			value = insertion.getOldName();
			keepCase = true;
		} else if (key.equals("new_team_purpose")) {
			// Link mode keeps the full purpose; otherwise a 40-character purpose is cut to 30
			// characters plus an ellipsis.
			value = insertion.getNewTeamPurpose();
			
			// Display only 30 chars with ellipses
			if (!isLink && value.length() > 30) {
			    value = value.substring(0, 30) + "\u2026";
			}
			keepCase = true;
		} else if (key.equals("new_status")) {
			value = insertion.getNewStatus();
		} else if (key.equals("old_status")) {
			value = insertion.getOldStatus();
		} else if (key.equals("due_date")) {
			value = DateUtils.formatDisplayDate(insertion.getDueDate());
			keepCase = true;
		} else if (key.equals("score")) {
			value = insertion.getScore();
			keepCase = true;
		} else if (key.equals("comment")) {
			value = insertion.getComment();
			// Runs of newlines become one space so the quote stays on a single line; quotes are
			// added only to non-empty text.
			value = value.replaceAll("\n+", " ");
			if (!TextUtils.isEmpty(value)) {
				value = "\"" + value + "\"";
			}
			keepCase = true;
		} else if (key.equals("new_time")) {
			value = DateUtils.formatTime12Hour(insertion.getNewTime());
		} else if (key.equals("old_time")) {
			value = DateUtils.formatTime12Hour(insertion.getOldTime());
		} else if (key.equals("message_type")) {
			value = messageType;
		} else if (key.equals("message_body")) {
			value = formatBody(messageText);
			keepCase = true;
		} else if (key.equals("message_alias")) {
			// Shown as "subtask" when an activity type is set, the parent code is "st", and either
			// the alias is "task" or the insertion type is "message_body_edit".
			value = insertion.getMessageAlias();
			
			if (activityType != null && (insertion.getMessageAlias().toLowerCase().equals("task") || 
					insertion.getType().toLowerCase().equals("message_body_edit")) && messageType.equals("st")) {
				value = "subtask";
			}
			
		} else if (key.equals("completion_date")) {
			value = DateUtils.formatDisplayDate(insertion.getCompletionDate());
			keepCase = true;
		} else if (key.equals("alias")) {
			// The activity type's text is preferred over the insertion's alias.
			if (activityType != null) {
				value = activityType.getMessageText();
			} else {
				value = insertion.getMessageAlias();
			}
		}  else if (key.equals("summary_text")) {
			value = insertion.getSummaryText();
		} else if (key.equals("autonumber")) {
			value = autonumber;
		} else if (key.equals("scoring_style")) {
			value = insertion.getScoringStyle();
			// A leading space lets a template put the style right after the previous word; an
			// empty style adds nothing.
			if (!TextUtils.isEmpty(value)) {
				value = " " + value;
			} else {
				value = "";
			}
			keepCase = true;
		} else if (key.equals("team_email")) {
			value = insertion.getTeamEmail();
			keepCase = true;
		} else if (key.equals("team_page")) {
			value = "team page";
			keepCase = true;
		}

		// Missing values become "" and the key is logged, so the token leaves a gap in the
		// sentence instead of literal @text@.
		if (TextUtils.isEmpty(value)) {
			value = "";    		    
			Log.e("devuser", key);
		}
		
		// Lowercasing uses the default locale.
		if (!keepCase) {
			value = value.toLowerCase();
		}
		
		return value;
	}
	
	/**
	 * Formats the message body for the activity feed
	 */
	private String formatBody(String value) {		
		// The fallback text is applied both before and after entity replacement, so a body that
		// turns empty after decoding is covered too.
		value = TextUtil.replaceHtmlEntities(TextUtils.isEmpty(value) ? "No text available" : value, true);
		if (TextUtils.isEmpty(value)) {
			value = "No text available";
		}

		// Traced outcomes: not read-only and open keeps the body; not read-only and closed gives
		// "posted picture(s)"; read-only, closed or open, gives "attached file(s)".
		if (post != null) {
			if ((!post.isReadOnly()) || (post.isReadOnly() && post.isClosed())) {
				if (post.isReadOnly() || (post.isReadOnly() && post.isClosed())) {
					value = "attached file(s)";
				} else if (post.isClosed()) {
					value = "posted picture(s)";
				}
			} else {
				value = "attached file(s)";
			}
		}
		return value;
	}
	
	/**
	 * Resolves a place holder value to a particular string from the current object for non-styled text
	 * 
	 */
	@SuppressLint("DefaultLocale")
	private String resolvePlainPlaceholder(String key) {
		// Here isLink means the value keeps its case: names, body and autonumber keep it, and
		// everything else is lowercased.
		boolean isLink = false;
		String value = "";
		String loggedInUser = AppSettings.getCurrentUser().getUserId();

		if (key.equals("poster")) {
			// poster and action_user both resolve to actor, the constructor's poster or assignee.
			value = loggedInUser.equals(actor.getUserId()) ? "you" : actor.getTruncatedDisplayName(15);
			isLink = true;
		} else if (key.equals("action_user")) {
			value = loggedInUser.equals(actor.getUserId()) ? "you" : actor.getTruncatedDisplayName(15);
			isLink = true;
		} else if (key.equals("doer")) {
			// guest must be non-null here.
			value = loggedInUser.equals(guest.getUserId()) ? "you" : guest.getTruncatedDisplayName(15);
			isLink = true;
		} else if (key.equals("message_type")) {
			value = messageType;
		} else if (key.equals("message_body")) {
			value = formatBody(messageText);
			isLink = true;
		} else if (key.equals("message_alias")) {
			value = activityType != null ? activityType.getMessageText() : "";
			
			if (activityType != null && activityType.getMessageText().toLowerCase().equals("task") && messageType.equals("st")) {
				value = "subtask";
			}
			
		} else if (key.equals("alias")) {			
			// With no activity type, the alias is the word that typeCodes maps messageType to.
			if (activityType == null) {
				value = ActivityItem.typeCodes.get(messageType);
			} else {
				value = activityType.getMessageText();
				if (activityType.getMessageText().equals("task") && messageType.equals("st")) {
					value = "subtask";
				}
			}
		} else if (key.equals("autonumber")) {
			value = autonumber;
			isLink = true;
		}

		if (value.isEmpty()) {
			value = "";
			// The key is logged so that a missing value can be traced.
			Log.e("devuser", key);
		}

		if (!isLink) {
			value = value.toLowerCase();
		}

		return value;
	}
	
	/**
	 * Expands a template's placeholders into styled text using the insertion
	 */
	private StyledTextBuilder expandTemplate(String pattern, boolean isLink) {
		StyledTextBuilder stb = new StyledTextBuilder();

		if (pattern != null) {
			// The builder starts as the raw template, and each match is replaced in it; matching
			// runs over the unchanged pattern string, so edits don't shift the matcher.
			stb.append(pattern);

			try {
				// The non-greedy match makes "@poster@ added @doer@" give two tokens, not one
				// span.
				Pattern p = Pattern.compile("@(.*?)@");
				Matcher m = p.matcher(pattern);

				while (m.find()) {
					String tokenOriginal = m.group(1);
					
					StringBuilder sb = new StringBuilder();
					sb.append("@");
					sb.append(tokenOriginal);
					sb.append("@");
					
					// Known placeholders are highlighted, score fields are emphasized only in link
					// mode, and other tokens are substituted without styling.
					if (ActivityItem.placeholders.contains(tokenOriginal)) {
						stb.replaceAndHighlight(sb.toString(), resolvePlaceholder(tokenOriginal, isLink));
					} else if (ActivityItem.scoreFields.contains(tokenOriginal) && isLink) {
						stb.replaceAndEmphasize(sb.toString(), resolvePlaceholder(tokenOriginal, isLink));
					} else {
						stb.replaceFirst(sb.toString(), resolvePlaceholder(tokenOriginal, isLink));
					}
				}
				
				// Runs after every substitution, so a leading "you" produced by a token can be
				// fixed.
				stb = capitalizeText(stb);
				
			} catch (Exception e) {
				// Any failure leaves the partly substituted builder as the result and is only
				// printed.
				e.printStackTrace();
			}
		}

		return stb;
	}
	
	/**
	 * Expands a template's placeholders into styled text using the post's own data
	 */
	private StyledTextBuilder expandPlainTemplate(String pattern) {
		StyledTextBuilder stb = new StyledTextBuilder();

		if (pattern != null) {
			stb.append(pattern);

			try {
				Pattern p = Pattern.compile("@(.*?)@");
				Matcher m = p.matcher(pattern);

				while (m.find()) {
					String tokenOriginal = m.group(1);
					StringBuilder sb = new StringBuilder();
					sb.append("@");
					sb.append(tokenOriginal);
					sb.append("@");
					
					// Unlike expandTemplate, score fields get no special styling here.
					if (ActivityItem.placeholders.contains(tokenOriginal)) {	
						stb.replaceAndHighlight(sb.toString(), resolvePlainPlaceholder(tokenOriginal));
					} else {						
						stb.replaceFirst(sb.toString(), resolvePlainPlaceholder(tokenOriginal));
					}
				}

				stb = capitalizeText(stb);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return stb;
	}
	/**
	 * Returns the insertion parsed by the last call to buildMessage
	 */
	public ActivityItem getInsertion() {
		// Returns the item from the most recent buildMessage call that had an insertion.
		return insertion;
	}
	
	/**
	 * Fixes the grammar around "you" and capitalizes the generated string
	 */
	public StyledTextBuilder capitalizeText(StyledTextBuilder stb) {
		// "you has" becomes "you have", and "you" is highlighted again after the edit.
		if (stb.toString().startsWith("you has")) {
			stb.replaceFirst("you has", "you have");
			stb.replaceAndHighlight("you", "you");

		}

		// A leading "You" is lowered first, so the lowercase checks below catch it. Example: "You
		// is assigned" becomes "you are assigned" and then "You are assigned".
		if (stb.toString().startsWith("You")) {
			stb.replaceFirst("You", "you");
		}

		if (stb.toString().startsWith("You is")) {
			stb.replaceFirst("You is", "you are");
			stb.replaceAndHighlight("You", "you");
		}

		if (stb.toString().startsWith("you is")) {
			stb.replaceFirst("you is", "you are");
			stb.replaceAndHighlight("you", "you");	
		}

		// Possessives built as a name plus "'s" become "your" when the name resolved to "you".
		if (stb.toString().contains("You's")) {
			stb.replaceFirst("You's", "your");
		}

		if (stb.toString().contains("you's")) {
			stb.replaceFirst("you's", "your");
		}
		
		// Upper-cases the first character; an empty builder makes substring throw, which the
		// expand methods catch.
		String text = stb.toString().substring(0, 1);
		stb.replace(0, 1, text.toUpperCase());
		
		// Only the first underscore becomes a space.
		if (stb.toString().contains("_")) {
			stb.replaceFirst("_", " ");
		}

		// Closed or read-only posts lose their first ": " separator.
		if (post != null && (post.isClosed() || post.isReadOnly())) {
			stb.replaceFirst(": ", "");
		}
		
		return stb;
	}
	
	/**
	 * Entry point to generate the message
	 * 
	 * @param javascriptObj object to extract the message from
	 * @param shouldAppendPeriod should the generated string be appended with a period?
	 * @param postedForEvent selects the event variant of the template
	 * 
	 * @return the styled text containing the parsed message
	 */
	public StyledTextBuilder buildMessage(JSONObject javascriptObj, boolean shouldAppendPeriod, boolean postedForEvent) throws JSONException {
		StyledTextBuilder patternStr = null;

		// Without an insertion, the subject line is built from the constructor fields alone.
		if (javascriptObj.has("insertion")) {
			this.insertion = new ActivityItem();
			insertion.parseJson(javascriptObj.getJSONObject("insertion"));
			
			// Fall back to the insertion's doer when none was given
			if (guest == null) {
				guest = insertion.getDoer();
			}
			
			// Generated insertions without a period take the same subject path as messages without
			// an insertion.
			if (insertion.isGenerated() && !shouldAppendPeriod) {
				patternStr = expandPlainTemplate(getSubjectTemplate(shouldAppendPeriod));
			} else {
			
				// Rewrites the type on the insertion itself before the template lookup, so
				// getInsertion also sees "team_description_delete".
				if (insertion.getType().equals("team_description_change") && TextUtils.isEmpty(insertion.getNewTeamPurpose())) {
					insertion.setType("team_description_delete");
				}			
				
				String template = getMessageTemplate(shouldAppendPeriod, postedForEvent);
				// shouldAppendPeriod also acts as link mode: full names, the full purpose and
				// emphasized score fields.
				patternStr = expandTemplate(template, shouldAppendPeriod);
			}
			
		} else {
			patternStr = expandPlainTemplate(getSubjectTemplate(shouldAppendPeriod));
		}

		// May be an empty builder when no template was found.
		return patternStr;
	}
}
