/*
 * Tracks the tags in composed text and writes them into HTML. addUser and removeUser keep
 * userTags, a list of Contact and HashTag objects in the order their "@#@" placeholders appear;
 * applyTagMarkup replaces those placeholders in turn with anchor markup, and applyHashtagMarkup
 * wraps typed hashtags that pass isValidHashtag. The counters each markup method resets are summed
 * by getTagCount. Two autocomplete adapters are held for the UI, and autocomplete queries are
 * built through ApiRequests and handed to ApiRequest with a caller's callback.
 */
package com.torderel.android.ui.module;

import android.content.Context;
import android.text.TextUtils;

import com.torderel.android.adapter.MemberAutocompleteAdapter;
import com.torderel.android.api.ApiRequest;
import com.torderel.android.api.ApiRequests;
import com.torderel.android.api.ResponseCallback;
import com.torderel.android.model.Contact;
import com.torderel.android.model.HashTag;
import com.torderel.android.model.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class TagTextProcessor {
	/**
	 * Raw list mixing Contact and HashTag objects; position i fills the i-th "@#@" placeholder.
	 */
	private ArrayList userTags = new ArrayList();
	private Context context;
	private MemberAutocompleteAdapter tagAdapter;
	private String[] tokens;

	private int hashtagCount;
	private int keywordCount;
	private MemberAutocompleteAdapter suggestionAdapter;
	
	public TagTextProcessor(Context ctx) {
		this.context = ctx;
		this.hashtagCount = 0;
		this.keywordCount = 0;
	}

	public ArrayList getUserTags() {
		return this.userTags;
	}
	
	public MemberAutocompleteAdapter getTagAdapter(){
		return this.tagAdapter;
	}
	
	public int getTagCount() {
		// Sums the counts left by the latest applyHashtagMarkup and applyTagMarkup calls.
		return hashtagCount + keywordCount;
	}
	
	public void initTagAdapter(int textViewResourceId, List objects){
		
		this.tagAdapter = new MemberAutocompleteAdapter(this.context, textViewResourceId, objects) {

			@Override
			protected boolean keepObject(Object obj, String search) {
				// Both adapters return false here for every object and search string.
				return false;
			}
			
		};
	}
	

	public MemberAutocompleteAdapter getSuggestionAdapter() {
		return suggestionAdapter;
	}

	public void initSuggestionAdapter(int textViewResourceId, List objects){
		this.suggestionAdapter = new MemberAutocompleteAdapter(this.context,
				textViewResourceId, objects) {

			@Override
			protected boolean keepObject(Object obj, String search) {
				return false;
			}

		};
	}


	public void addUser(int currentTag, Object user) {
		Logger.logInfo("WBUserTag", "add User : currentTag : " + currentTag);
		// List insertion at currentTag shifts later tags right and throws
		// IndexOutOfBoundsException if currentTag exceeds the list size.
		this.userTags.add(currentTag, user);

		if (user instanceof Contact) {
			
			shiftTagIndices(currentTag);
		}
	}

	public void removeUser(Object user) {
		Logger.logInfo("WBUserTag", "remove User : " + user.toString());
		// Removes the first element equal to user; ids of the remaining contacts are left as they
		// are.
		this.userTags.remove(user);

	}

	/**
	 * From currentTag on, the new contact included, each contact whose id is at least currentTag
	 * gets id plus 1: inserting id 1 at 1 into [id 0, id 1] gives [id 0, id 2, id 2].
	 */
	private void shiftTagIndices(int currentTag){
		int tagCount = this.userTags.size();

		for (int i = currentTag; i < tagCount; i++){
			if (this.userTags.get(i) instanceof Contact){
				Contact user = (Contact) this.userTags.get(i);
				if (user.getId() >= currentTag){
					user.setId(user.getId() + 1);
				}
			}
		}
	}
	
	/**
	 * Each tag replaces the next remaining "@#@", contacts becoming class "tag" anchors and
	 * hashtags class "hs" anchors; extra tags are skipped once no placeholder remains, extra
	 * placeholders stay, and only hashtags add to keywordCount.
	 */
	public String applyTagMarkup(String s) {
		int tagCount = this.userTags.size();
		this.keywordCount = 0;

		for (int i = 0; i < tagCount; i++) {
			if (s.contains("@#@")){
				if (this.userTags.get(i) instanceof Contact) {
					// The format text holds backslash-quote pairs, which replaceFirst's
					// replacement handling turns into plain quotes; the encoded values survive
					// unchanged because htmlEncode quotes them.
					s = s.replaceFirst("\\@\\#\\@", 
							String.format("<a class=\\\"tag\\\" data-lastname=\\\"%s\\\" data=\\\"%s:%s\\\">%s</a>", 
									htmlEncode(((Contact) userTags.get(i)).getLastName()), 
									htmlEncode(((Contact) userTags.get(i)).getUserId()), 
									htmlEncode(((Contact) userTags.get(i)).getAlias()), 
									htmlEncode(((Contact) userTags.get(i)).getStatus2())));
	
				} else if (this.userTags.get(i) instanceof HashTag) {
					s = s.replaceFirst("\\@\\#\\@", String.format("<a class=\\\"hs\\\">%s</a>", htmlEncode(((HashTag) userTags.get(i)).getText())));
					this.keywordCount++;
				}
			}

		}
		s = "<p>" + s + "</p>";

		return s;
	}

	private static String htmlEncode(Object value) {
		// HTML-escapes the value, with null becoming "null", then quotes it so a $ or backslash in
		// it is not read as a replacement group reference.
		return java.util.regex.Matcher.quoteReplacement(TextUtils.htmlEncode(String.valueOf(value)));
	}

	public String applyHashtagMarkup(String s) {
		// Tokens are split at spaces, periods, newlines, pipes, slashes, commas and semicolons.
		this.tokens = s.split("[ \\. \\\n \\| / \\, \\;]");

		int len = this.tokens.length;
		this.hashtagCount = 0;

		for (int i = 0; i < len; i++) {
			// A token qualifies when it has at least two characters and its only '#' is the first
			// one.
			if ((this.tokens[i].length() >= 2)
					&& (this.tokens[i].lastIndexOf("#") == 0)
					&& isValidHashtag(this.tokens[i])) {

				boolean isDuplicate = false;
				// A repeat of an earlier token is counted but not replaced, since the first
				// occurrence's replaceAll already wrapped every copy: "#fun and #fun." counts 2
				// with one replacement.
				for (int j = 0; j < i; j++) {
					if (tokens[j].equals(tokens[i])) {
						isDuplicate = true;
						hashtagCount++;
						break;
					}
				}
				if (!isDuplicate) {
					// The lookahead stops "#fun" from matching inside "#funny".
					s = s.replaceAll(Pattern.quote(this.tokens[i]) + "(?![_a-zA-Z0-9])",
							java.util.regex.Matcher.quoteReplacement(String.format("<a class=\"hs\">%s</a>",
									this.tokens[i])));
					this.hashtagCount++;
				}
			}
		}

		return s;
	}

	public void requestWittyText(Context ctx, String s,
			ResponseCallback func) {

		Logger.logInfo("WBUserTag", "Text From Complete Text View: " + s);

		// The query is built with ApiRequests and handed, under the "witty" tag, to ApiRequest
		// with the caller's callback.
		JSONObject request = ApiRequests.getReaderAutocomplete(s,
				0);
		new ApiRequest<>(ctx, request, "witty", func);

	}
	
	public void requestWittyTextPaged(Context ctx, String s,
			ResponseCallback func) {

		Logger.logInfo("WBUserTag", "Text From Complete Text View: " + s);

		JSONObject request = ApiRequests.getAutocompleteHashTags(s, 10, false);
		new ApiRequest<>(ctx, request, "witty", func);

	}
	

	/**
	 * Accepts '#' followed only by letters, digits and underscores, not all digits, at most 31
	 * characters including the '#'; "#" alone matches the second pattern and fails, while text
	 * without a leading '#' matches neither pattern and passes on length alone.
	 */
	public boolean isValidHashtag(String s) {
		// short circuit and immediately fail pound sign followed by digits
		if (Pattern.matches("#[0-9]+", s))
			return false;

		// short circuit and immediately fail anything that isn't letters,
		// digits, underscores or actual words

		else if (Pattern.matches(
				"#([_a-zA-Z0-9]*[^_a-zA-Z0-9]+[_a-zA-Z0-9]*)*", s))
			return false;

		else if (s.length() > 31)
			return false;

		return true;
	}
}
