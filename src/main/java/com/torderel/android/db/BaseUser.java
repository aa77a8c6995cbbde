/*
 * Defines a user record that converts to and from other app objects, with subclasses supplying
 * storage through the abstract getters and setters. toUserProfile copies the fields into a
 * UserProfile, fillFrom fills them from a Rapport, and toJson builds a single-recipient payload.
 * The department field carries the thumbnail URL in both directions. A status of 2 means active
 * and 1 means inactive.
 */
package com.torderel.android.db;

import android.text.TextUtils;

import com.torderel.android.AppSettings;
import com.torderel.android.model.Rapport;
import com.torderel.android.model.UserProfile;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseUser {
    public UserProfile toUserProfile() {
        UserProfile profile = new UserProfile();
        profile.setThumbnailUrl(this.getDepartment());
        profile.setFirstName(this.getFirstName());
        profile.setLastName(this.getLastName());
        profile.setUserId(this.getUid());
        profile.setAlias(this.getAlias());
        profile.setEmail(this.getEmail());
        return profile;
    }

    public String getDisplayName() {
        // Falls back step by step: email when the first name is empty, the first name alone when
        // the last name is empty, otherwise "First Last"; for example "Ann" with last name ""
        // gives "Ann".
        return TextUtils.isEmpty(this.getFirstName())?this.getEmail():(TextUtils.isEmpty(this.getLastName())? this.getFirstName() : (this.getFirstName() + " " + this.getLastName()));
    }

    /**
     * Wraps one recipient under key "0". A team gives is_team and team_uid, a non-team with no
     * alias gives only email, and otherwise user_id and alias are sent. On a JSONException the
     * trace is printed and the possibly partial object is still returned.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        JSONObject jsonRcpt = new JSONObject();
        try {
            int isTeam = this.getIsTeam();
            String uid = this.getUid();
            jsonRcpt.put("is_team", isTeam);
            // Any value above zero counts as a team; fillFrom always writes 0.
            if (isTeam > 0) {
                jsonRcpt.put("team_uid", uid);
            } else {
                if (TextUtils.isEmpty(this.getAlias())) {
                    jsonRcpt.put("email", this.getEmail());
                }  else {
                    jsonRcpt.put("user_id", uid);
                    jsonRcpt.put("alias", this.getAlias());
                }
            }
            json.put("0", jsonRcpt);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    protected abstract void setIsTeam(Integer isTeam);

    protected abstract void setOwnerId(String ownerId);

    public abstract String getUid();
    protected abstract void setStatus(Integer status) ;
    protected abstract void setUid(String uid);
    public abstract Integer getIsTeam();
    protected abstract void setPosition(Integer position);
    protected abstract void setDepartment(String department);
    public abstract String getDepartment();
    protected abstract void setAlias(String alias);
    public abstract String getAlias();
    protected abstract void setEmail(String email);
    public abstract String getEmail();
    protected abstract void setFirstName(String firstName);
    public abstract String getFirstName();
    protected abstract void setLastName(String lastName);
    public abstract String getLastName();
    protected abstract void setFullName(String fullName);
    protected abstract Integer getStatus();

    /**
     * Copies a Rapport into this record as a non-team user, with the current user's id as owner.
     */
    public void fillFrom(Rapport rapport, int position) {
        setIsTeam(0);
        setUid(rapport.getUserId());
        setFirstName(rapport.getFirstName());
        // The full name is written only when a last name exists; otherwise the last name is stored
        // as "" and the full name keeps its earlier value.
        if (!TextUtils.isEmpty(rapport.getLastName())) {
            setLastName(rapport.getLastName());
            setFullName(rapport.getFirstName() + " " + rapport.getLastName());
        } else {
            setLastName("");
        }
        setOwnerId(AppSettings.getCurrentUser().getUserId());
        setDepartment(rapport.getThumbnailUrl());
        setAlias(rapport.getAlias());
        setEmail(rapport.getEmail());

        // Writes 2 for active and 1 for inactive, the encoding that isActive reads back.
        setStatus(rapport.isActive() ? 2 : 1);
        setPosition(position);
    }

    public boolean isActive() {
        return this.getStatus() == 2;
    }
}
