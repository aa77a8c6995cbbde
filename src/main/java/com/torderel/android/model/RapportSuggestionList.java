/*
 * Collects rapport suggestions page by page: loadSuggestions appends parsed suggestions and their
 * user ids, and toJsonString returns the last suggestion's index for requesting the next page.
 */
package com.torderel.android.model;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import com.torderel.android.JsonCollection;

public class RapportSuggestionList implements JsonCollection {
	
	private static final String
		TAG = RapportSuggestion.class.getSimpleName()
	;
	
	public boolean
		more
	;
	public int
		suggestionCount
	;
	public ArrayList<RapportSuggestion>
		suggestions
	;
	/**
	 * Parallel to suggestions: entry i holds the user id of suggestion i.
	 */
	public ArrayList<String>
		suggestionIds
	;
	
	public void loadSuggestions (JSONObject jResults) throws JSONException {
		int
			listCount = jResults.getJSONObject("list").length ()
		;
		more = jResults.getInt("is_more") > 0;
		// The server's total, which getPosition returns, can exceed the number loaded so far.
		suggestionCount = jResults.getInt("n_rapport_suggestions");
		
		if (listCount > 0) {
			for (int i = 0; i < listCount; i++) {
				RapportSuggestion
					rs = new RapportSuggestion ()
				;
				// Each entry is read by key "0", "1" and so on; a missing key throws JSONException
				// and stops the loop, keeping those already added.
				rs.parseCourseName(jResults.getJSONObject("list").getJSONObject(Integer.toString(i)));
				suggestions.add(rs);
				suggestionIds.add(rs.getUserId());
			}
		}
	}
	
	/**
	 * Returns null, and logs a warning, when no suggestions are loaded.
	 */
	public String getLastIndex () {
		String
			index = null
		;
		if ((suggestions.size() - 1) >= 0) {
			index = suggestions.get(suggestions.size() - 1).getIndex();
		} else {
			Log.w(TAG, "This call may be a mistake");
		}
		return index;
	}
	
	public ArrayList<RapportSuggestion> getSuggestions () {
		return suggestions;
	}

	@Override
	public void fromJson (JSONObject serializedCollection) {}

	@Override
	public boolean hasMore () {
		return more;
	}

	/**
	 * Only the two lists are emptied; more and suggestionCount keep their last values.
	 */
	@Override
	public void clear () {
		suggestions.clear ();
		suggestionIds.clear ();
	}

	@Override
	public String toJsonString () {
		return getLastIndex ();
	}

	@Override
	public ArrayList getItems () {
		return suggestions;
	}

	@Override
	public int size () {
		return suggestions.size();
	}

	@Override
	public int getPosition () {
		return suggestionCount;
	}
	
	public RapportSuggestionList () {
		this.suggestions = new ArrayList<RapportSuggestion> ();
		this.suggestionIds = new ArrayList<String> ();
	}
}
