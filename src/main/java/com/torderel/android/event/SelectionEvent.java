package com.torderel.android.event;

/**
 * Posted on the event bus when a team's mute state changes, so that lists showing the team can
 * update it; fixed at construction.
 */
public class SelectionEvent {

    private final String teamUid;
    private final boolean muted;

    public SelectionEvent(String teamUid, boolean muted) {
        this.teamUid = teamUid;
        this.muted = muted;
    }

    public String getTeamUid() {
        return teamUid;
    }

    public boolean isMuted() {
        return muted;
    }
}
