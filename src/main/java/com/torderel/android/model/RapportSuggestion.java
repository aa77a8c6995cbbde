/*
 * Builds one rapport suggestion from a JSON object. parseCourseName fills the inherited profile
 * fields from the nested "user" object and keeps the suggestion's paging index. It also turns each
 * entry of "mutual_rapports" into a small UserProfile. RapportSuggestionList reads the index of
 * its last suggestion to page further.
 */
package com.torderel.android.model;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RapportSuggestion extends UserProfile {
	
	private String
		index
	;
	public String
		designation2
	;
	public int
		mutualRapportCount
	;
	/**
	 * getWittyUrlValue returns flag, which starts false and is not set by parseCourseName.
	 */
	public boolean
		hidden,
		confidential3,
		flag = false
	;
	public ArrayList<UserProfile>
		mutualRapports = new ArrayList<UserProfile> ()
	;
	
	public static String
		defaultIndex
	;

	public void parseCourseName (JSONObject jSuggestion) throws JSONException {
		// Each getString or getJSONObject call throws JSONException when its key is absent; only
		// is_confidential falls back, to false, through optInt.
		setFirstName(jSuggestion.getJSONObject("user").getString("first_name"));
		setLastName(jSuggestion.getJSONObject("user").getString("last_name"));
		setThumbnailUrl(jSuggestion.getJSONObject("user").getString("thumbnail_url"));
		setAlias(jSuggestion.getJSONObject("user").getString("alias"));
		setUserId(jSuggestion.getJSONObject("user").getString("id"));
		setDesignation(jSuggestion.getJSONObject("user").getString("designation"));
		setExtraInfo(jSuggestion.getJSONObject("user").getString("department"));
		setCompanyName(jSuggestion.getJSONObject("user").getString("company_name"));
		setConfidential(jSuggestion.getJSONObject("user").optInt("is_confidential") > 0);
		index = jSuggestion.getString("index");
		designation2 = jSuggestion.getJSONObject("user").getString("designation");
		// The reported count is stored as given and may differ from the number of entries actually
		// listed below.
		mutualRapportCount = jSuggestion.getInt("n_mutual_rapports");
		int
			mutualCount = jSuggestion.getJSONObject("mutual_rapports").length()
		;
		if (mutualCount > 0) {
			JSONObject
				jMutuals = jSuggestion.getJSONObject("mutual_rapports")
			;
			// Entries are appended without clearing, so parsing twice into one object lists each
			// mutual twice.
			for (int i = 0; i < mutualCount; i += 1) {
				JSONObject
					jUser = jMutuals.getJSONObject(Integer.toString(i))
				;
				UserProfile
					userProfile = new UserProfile ()
				;
				
				userProfile.setFirstName(jUser.getString("first_name"));
				userProfile.setLastName(jUser.getString("last_name"));
				userProfile.setThumbnailUrl(jUser.getString("thumbnail_url"));
				userProfile.setAlias(jUser.getString("alias"));
				userProfile.setUserId(jUser.getString("id"));
				
				mutualRapports.add(userProfile);
			}
		}
	}
	
	public String getIndex () {
		return index;
	}
	
	public boolean getWittyUrlValue () {
		return flag;
	}
	
	public RapportSuggestion () {
		
	}
}
