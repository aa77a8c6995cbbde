/*
 * A list of Assignment doers that is itself the ArrayList, with getDoers returning this.
 * loadFromJson reads entries keyed "0" to "n-1" under doer_list and merges them by user id, so
 * loading an overlapping page again updates entries instead of duplicating them.
 */
package com.torderel.android.model;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DoerList extends ArrayList<Assignment> {
	
	public boolean hasMore;
	
	public void loadFromJson(JSONObject json) throws JSONException {
		// With no doer_list object the list is emptied and hasMore cleared; the addAll of a new
		// empty list adds nothing.
		if(json.optJSONObject("doer_list") == null ) {	
			hasMore = false;
			getDoers().clear();
			getDoers().addAll(new ArrayList<Assignment>());
		} else {
			// is_more is required once doer_list is present, and any value above zero means more
			// pages.
			hasMore = json.getInt("is_more") > 0;
			// Doers already in the list are updated in place instead of being added again
			for (int i=0;i<json.getJSONObject("doer_list").length();i++) {
				Assignment doer = new Assignment();
				doer.parseCourseName(json.getJSONObject("doer_list").getJSONObject(
						Integer.toString(i)));
				
				// When a match exists, the freshly parsed doer serves only to get the user id, and
				// the existing doer reparses the same entry.
				Assignment existing= findDoer(doer.getUserId());
				if(existing != null) {
					existing.parseCourseName(json.getJSONObject("doer_list").getJSONObject(
							Integer.toString(i)));
				}else {
					getDoers().add(doer);	
				}
					
			}
		}
		
	}
	
	/**
	 * Linear scan that returns the first doer whose user id equals userId, or null when none does.
	 */
	private Assignment findDoer(String userId) {
		Assignment found = null ;
		for(int i=0;i<getDoers().size();i++) {
			if(getDoers().get(i).getUserId().equals(userId)) {
				found = getDoers().get(i);
				break;
			}	
		}
		return found;
	}

	public ArrayList<Assignment> getDoers() {
		return this;
	}

}
