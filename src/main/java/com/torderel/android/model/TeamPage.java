/*
 * Holds a page of teams as the list itself, plus paging state read from server JSON: whether more
 * exist, a total count, the starting index and a cursor. Three parsers fill it from differently
 * keyed payloads, each building WBTeam objects from entries keyed "0", "1" and so on and appending
 * them. mergeFrom folds a newly fetched page into this one without duplicating teams already held.
 */
package com.torderel.android.model;

import java.util.ArrayList;

import com.torderel.android.JsonCollection;

import org.json.JSONException;
import org.json.JSONObject;

public class TeamPage extends ArrayList<WBTeam> implements JsonCollection {
	private int totalRecords;
	private boolean hasMore;
	private int indexFrom = 0;
	private String cursor = "";
	private int loadedCount = 0;

	public TeamPage() {
		resetState();
	}

	public int getTotalRecords() {
		return totalRecords;
	}

	public void setTotalRecords(int totalRecords) {
		this.totalRecords = totalRecords;
	}

	public ArrayList<WBTeam> getTeams() {
		return this;
	}

	@Override
	public void fromJson(JSONObject json) throws JSONException {
		parseList(json);
	}

	@Override
	public boolean hasMore() {
		return hasMore;
	}

	@Override
	public String toJsonString() {
		// Returns the cursor, the uid of a team recorded by loadTeams; parseList and parseTeamList
		// leave it as it was.
		return cursor;
	}

	@Override
	public ArrayList getItems() {
		return this;
	}

	@Override
	public int getPosition() {
		// Reports the total record count as the position for the shared collection interface.
		return totalRecords;
	}

	private void resetState() {
		hasMore = false;
		totalRecords = 0;
	}

	public void mergeFrom(TeamPage newData) {
		// add only those which are not present already
		this.addAll(newData.excluding(this));
		// Paging state follows the newer page, but a zero total is treated as absent so an earlier
		// known total survives.
		this.hasMore = newData.hasMore();
		if (newData.getTotalRecords() != 0) {
			this.totalRecords = newData.getTotalRecords();
		}
		this.indexFrom = newData.getIndexFrom();
		// loadedCount becomes the merged size, e.g. 20 held plus 20 fetched with 5 already present
		// gives 35.
		this.loadedCount = this.size();
	}

	public TeamPage excluding(TeamPage b) {
		TeamPage result = new TeamPage();

		for (WBTeam team : this) {
			// Membership uses WBTeam's equals, so duplicates are judged by that method.
			if (!b.contains(team)) {
				result.add(team);
			}
		}

		return result;
	}

	public void loadTeams(JSONObject json, boolean partial, boolean requestCount)
			throws JSONException {
		// is_more is required here and throws when absent, unlike parseList, which defaults it to
		// false.
		hasMore = json.getInt("is_more") > 0;
		boolean receivedCount = false;

		// The count is taken only when the caller asks for it and the JSON carries it; when taken,
		// team_list must also be present.
		if (json.has("n_teams") && requestCount) {
			totalRecords = json.optInt("n_teams");
			receivedCount = true;
		}

		indexFrom = json.optInt("index_from");
		if (receivedCount || json.optJSONObject("team_list") != null) {
			int nTeams = json.getJSONObject("team_list").length();
			if (nTeams > 0) {
				for (int i = 0; i < nTeams; i++) {
					JSONObject userJson = json.getJSONObject("team_list")
							.getJSONObject(Integer.toString(i));
					WBTeam aTeam = new WBTeam();

					// partial picks the shorter per-team parse.
					if (partial) {
						aTeam.parseMinimal(userJson);
					} else {
						aTeam.parseTeamSummary(userJson);
					}
					add(aTeam);
				}
				// The cursor takes the uid of the team at position nTeams - 1 of this list.
				cursor = getTeams().get(nTeams - 1).getUid();
			}
		}
	}

	public void parseList(JSONObject json) throws JSONException {
		boolean totalRecordsReceived = false;

		if (json.has("n_total_records")) {
			totalRecords = json.optInt("n_total_records");
			totalRecordsReceived = true;
		}

		hasMore = json.optInt("is_more") > 0;
		indexFrom = json.optInt("index_from");

		if (totalRecordsReceived || json.optJSONObject("list") != null) {
			int nTeams = json.optJSONObject("list").length();
			if (nTeams > 0) {
				for (int i = 0; i < nTeams; i++) {
					JSONObject userJson = json.optJSONObject("list")
							.getJSONObject(Integer.toString(i));
					WBTeam aTeam = new WBTeam();
					aTeam.parseIcon(userJson);
					add(aTeam);
				}
				loadedCount = getTeams().size();
			}
		}
	}

	public void parseTeamList(JSONObject json) throws JSONException {

		boolean totalRecordsReceived = false;

		if (json.has("n_total_records")) {
			totalRecords = json.optInt("n_total_records");
			totalRecordsReceived = true;
		}

		hasMore = json.optInt("is_more") > 0;
		int nTeams;
		if (totalRecordsReceived || json.optJSONObject("team_list") != null) {
			nTeams = json.optJSONObject("team_list").length();
			if (nTeams > 0) {
				for (int i = 0; i < nTeams; i++) {
					JSONObject userJson = json.optJSONObject("team_list")
							.getJSONObject(Integer.toString(i));
					WBTeam aTeam = new WBTeam();
					aTeam.parseMembershipInfo(userJson);
					add(aTeam);
				}
				loadedCount = getTeams().size();
			}
		}
	}

	public int getIndexFrom() {
		return indexFrom;
	}

	public int getLoadedCount() {
		return loadedCount;
	}

}
