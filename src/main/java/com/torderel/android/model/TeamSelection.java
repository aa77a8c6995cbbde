/*
 * Holds one team filter choice: a team id, the team, a LabeledRange selection, a FilterItem panel,
 * a selected flag and raw JSON data. setTeam also records ACTION_TEAM_SELECTION_CHANGED as the
 * last action, which getLastAction reports. lastAction starts empty, and no other setter here
 * changes it.
 */
package com.torderel.android.model;

import com.torderel.android.filterpanel.FilterItem;

import org.json.JSONObject;

public class TeamSelection {
	public static String ACTION_TEAM_SELECTION_CHANGED = "TEAM_SELECTION_CHANGED";
	private String teamId;
	private LabeledRange selection;
	private FilterItem filterPanel;
	private boolean selected;
	public boolean isSelected() {
		return selected;
	}
	private WBTeam team;
	private JSONObject jsonData;
	public void setJsonData(JSONObject jsonData) {
		this.jsonData = jsonData;
	}
	private String lastAction = "";
	public String getTeamId() {
		return teamId;
	}
	public void setTeamId(String teamId) {
		this.teamId = teamId;
	}
	public LabeledRange getSelection() {
		return selection;
	}
	public void setSelection(LabeledRange selection) {
		this.selection = selection;
	}
	public WBTeam getTeam() {
		return team;
	}
	public void setTeam(WBTeam team) {
		lastAction = ACTION_TEAM_SELECTION_CHANGED;
		this.team = team;
	}
	public String getLastAction() {
		return lastAction;
	}
	public FilterItem getFilterPanel() {
		return filterPanel;
	}
	public void setFilterPanel(FilterItem filterPanel) {
		this.filterPanel = filterPanel;
	}
	public void setSelected(boolean selected) {
		this.selected = selected;		
	}
}
