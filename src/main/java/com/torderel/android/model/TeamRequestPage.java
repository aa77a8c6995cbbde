/*
 * Collects team requests from one server response and exposes them through the shared collection
 * interface, with the request total as its position.
 */
package com.torderel.android.model;

import java.util.ArrayList;

import com.torderel.android.JsonCollection;

import org.json.JSONException;
import org.json.JSONObject;

public class TeamRequestPage implements JsonCollection {
	public int totalRequests;;
	public boolean hasMore;
	public ArrayList<TeamRequest> requests = new ArrayList<TeamRequest>();

	public int getLastRecId() {

		// Requires at least one request; an empty list throws.
		return requests.get(requests.size() - 1).recId;
	}

	public void parseRequests(JSONObject json) throws JSONException {
		// Both counts are required keys; details holds requests keyed "0", "1" and so on, appended
		// after any already held until clear is called.
		totalRequests = json.getInt("n_requests");
		hasMore = json.getInt("is_more") > 0;

		int nTeamRequests = json.getJSONObject("details").length();
		if (nTeamRequests > 0) {
			for (int i = 0; i < nTeamRequests; i++) {
				TeamRequest aRequest = new TeamRequest();
				aRequest.parse(json.getJSONObject("details").getJSONObject(
						Integer.toString(i)));
				requests.add(aRequest);
			}
		}
	}

	@Override
	public void fromJson(JSONObject json) {
	}

	@Override
	public boolean hasMore() {
		return hasMore;
	}

	@Override
	public void clear() {
		requests.clear();
	}

	@Override
	public String toJsonString() {
		return null;
	}

	@Override
	public ArrayList getItems() {
		return requests;
	}

	@Override
	public int size() {
		return requests.size();
	}

	@Override
	public int getPosition() {
		return totalRequests;
	}
}
