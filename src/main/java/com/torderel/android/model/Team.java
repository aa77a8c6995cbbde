/*
 * Extends WBTeam with a flagged marker; fromJson fills a team from summary JSON and leaves flagged
 * false until setFlagged is called.
 */
package com.torderel.android.model;

import org.json.JSONObject;

public class Team extends WBTeam {
    private boolean flagged;

    public static Team fromJson(JSONObject json) {
        Team team = new Team();
        team.parseTeamSummary(json);
        return team;
    }

    public boolean isFlagged() {
        return this.flagged;
    }

    public void setFlagged(boolean isFlagged) {
        this.flagged = isFlagged;
    }
}
