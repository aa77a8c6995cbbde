/*
 * Holds one person seen from the current user's side of a rapport, filled from several differently
 * shaped JSON payloads. parseRapport and parseWithUser take identity from a nested user object and
 * also collect mutual rapports, while parseFlat, parseSimple, parseMemberSummary and
 * parseRequestSummary read a flat object. Equality and hashing rest on the user id, falling back
 * to a case-insensitive email, so instances can be matched in lists and hash-based collections.
 */
package com.torderel.android.model;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Rapport extends UserProfile {
	public boolean spareFlag4 = false;
	public boolean spareFlag5 = false;
	public boolean spareFlag6 = false;
	public boolean spareFlag7 = false;
	public boolean spareFlag8 = false;
	public String skills;
	public int index;

	/**
	 * Status names as text; isActive tests the rapport status against statusConfirmed.
	 */
	public static String statusConfirmed = "confirmed";
	public static String statusPending = "pending";
	public static String statusCancelled = "cancelled";
	public static String statusRemoved = "removed";
	public static String statusNoRelation = "no_relation";
	public static String statusDeleted = "deleted";
	public static String statusDecideLater = "decide_later";
	public static String statusRequestDenied = "request_denied";
	public static String statusBlocked = "blocked";
	public static String statusDecline = "decline";

	public String getMembershipStatus() {
		return membershipStatus;
	}

	public void setMembershipStatus(String membershipStatus) {
		this.membershipStatus = membershipStatus;
	}

	/**
	 * Set by parseFlat from membership_status and by parseMemberSummary from member_status.
	 */
	public String membershipStatus;

	public boolean isIncluded() {
		return included;
	}

	public void setIncluded(boolean included) {
		this.included = included;
	}

	private boolean included;

	public boolean isMarked() {
		return marked;
	}

	public void setMarked(boolean marked) {
		this.marked = marked;
	}

	private boolean marked = false;
	public int mutualRapportCount;
	public ArrayList<UserProfile> mutualRapports;
	public String rapportStatus;
	public static String spareStatus;
	public boolean confidential2;
	public boolean initiator2;

	/**
	 * Copies identity and thumbnail from a contact and marks the entry included.
	 */
	public Rapport(Contact appContact) {
		setFirstName(appContact.getFirstName());
		setLastName(appContact.getLastName());
		setThumbnailUrl(appContact.getThumbnailUrl());
		setIncluded(true);
		setUserId(appContact.getUserId());
		setAlias(appContact.getAlias());
		setEmail(appContact.getEmail());
	}

	@Override
	public boolean equals(Object obj) {
		// Matches by user id when this object has one, otherwise by email ignoring case; with both
		// empty the result stays false.
		boolean result = false;
		if (obj instanceof UserProfile) {
			if (!TextUtils.isEmpty(getUserId())) {
				result = (this.getUserId().equals(((UserProfile) obj).getUserId()));
			} else if (!TextUtils.isEmpty(this.getEmail())) {
				result = (this.getEmail().equalsIgnoreCase(((UserProfile) obj)
						.getEmail()));
			}
		}
		return result;
	}

	@Override
	public int hashCode() {
		int result = 0;
		if (!TextUtils.isEmpty(getUserId())) {
			result = getUserId().hashCode();
		} else if (!TextUtils.isEmpty(getEmail())) {
			for (char c : getEmail().toCharArray()) {
				// Folds each character's case so emails that differ only in case, which equals
				// treats as equal, give the same hash through the usual 31 * result + c
				// polynomial.
				result = 31 * result + Character.toLowerCase(Character.toUpperCase(c));
			}
		}
		return result;
	}

	/**
	 * A rapport counts as active once it is confirmed (either status field may carry it).
	 */
	public boolean isActive() {
		// rapportStatus is the public field set by parseRapport and parseWithUser, while
		// getRapportStatus reads the inherited field set by parseSimple and parseRequestSummary.
		return statusConfirmed.equals(rapportStatus) || statusConfirmed.equals(getRapportStatus());
	}

	public Rapport() {
		super();
		// Mutual rapports parsed later are appended to this list.
		mutualRapports = new ArrayList<UserProfile>();

	}

	public void parseRapport(JSONObject json) throws JSONException {
		// Identity comes from the nested user object, which must exist or getJSONObject throws;
		// fields missing inside it become empty strings via optString.
		setFirstName(json.getJSONObject("user").optString("first_name"));
		setLastName(json.getJSONObject("user").optString("last_name"));
		setThumbnailUrl(json.getJSONObject("user").optString("thumbnail_url"));
		setAlias(json.getJSONObject("user").optString("alias"));
		setUserId(json.getJSONObject("user").optString("id"));
		index = json.optInt("index");
		mutualRapportCount = json.optInt("n_mutual_rapports");
		skills = json.getJSONObject("user").optString("skills");
		rapportStatus = json.optString("rapport_status");
		mutualRapportCount = json.optInt("n_mutual_rapports");
		// Flags arrive as integers; any value above 0 means true, and absent keys read as 0.
		initiator2 = json.optInt("is_initiator") > 0;
		confidential2 = json.optInt("is_confidential") > 0;
		// Confidentiality is kept both in confidential2 and in the inherited flag read by
		// isConfidential.
		setConfidential(json.optInt("is_confidential") > 0);

		// mutual_rapports is an object whose entries are keyed by position as strings; an absent
		// or empty object leaves the list unchanged.
		if (json.optJSONObject("mutual_rapports") != null) {
			int nMutualRapports = json.getJSONObject("mutual_rapports")
					.length();
			if (nMutualRapports > 0) {
				parseMutualRapports(json.getJSONObject("mutual_rapports"),
						nMutualRapports);
			}
		}
	}

	public void parseFlat(JSONObject json) {
		setFirstName(json.optString("first_name"));
		setLastName(json.optString("last_name"));
		setThumbnailUrl(json.optString("thumbnail_url"));
		setAlias(json.optString("alias"));
		setUserId(json.optString("id"));
		setMembershipStatus(json.optString("membership_status"));
		// The flat status key goes into the inherited status, not into either rapport status
		// field.
		setStatus(json.optString("status"));
		setDesignation(json.optString("designation"));
	}

	public void parseSimple(JSONObject json) {
		setFirstName(json.optString("first_name"));
		setLastName(json.optString("last_name"));
		setThumbnailUrl(json.optString("thumbnail_url"));
		setAlias(json.optString("alias"));
		setUserId(json.optString("id"));
		// A designation whose text is null, in any letter case, is stored as an empty string
		// instead.
		if (json.optString("designation").equalsIgnoreCase("null")) {
			setDesignation("");
		} else {
			setDesignation(json.optString("designation"));
		}
		// Here the flat status key becomes the inherited rapport status, which isActive also
		// checks.
		setRapportStatus(json.optString("status"));
	}

	private void parseMutualRapports(JSONObject mutualRapportsJson,
			int nMutualRapports) throws JSONException {
		// Entries are read as "0", "1" and so on up to nMutualRapports - 1; each must carry all
		// five keys, because getString throws on a missing one.
		for (int i = 0; i < nMutualRapports; i++) {
			JSONObject temp = mutualRapportsJson.getJSONObject(Integer
					.toString(i));
			UserProfile aMutualRapport = new UserProfile();
			aMutualRapport.setFirstName(temp.getString("first_name"));
			aMutualRapport.setLastName(temp.getString("last_name"));
			aMutualRapport.setThumbnailUrl(temp.getString("thumbnail_url"));
			aMutualRapport.setAlias(temp.getString("alias"));
			aMutualRapport.setUserId(temp.getString("id"));

			mutualRapports.add(aMutualRapport);
		}
	}

	public void parseWithUser(JSONObject json) throws JSONException {
		setFirstName(json.getJSONObject("user").optString("first_name"));
		setLastName(json.getJSONObject("user").optString("last_name"));
		setThumbnailUrl(json.getJSONObject("user").optString("thumbnail_url"));
		setAlias(json.getJSONObject("user").optString("alias"));
		setUserId(json.getJSONObject("user").optString("id"));
		setEmail(json.getJSONObject("user").optString("email"));
		setStatus(json.getJSONObject("user").optString("status"));
		setDesignation(json.getJSONObject("user").optString("designation"));
		mutualRapportCount = json.optInt("n_mutual_rapports");
		setCompanyName(json.getJSONObject("user").optString("company_name"));
		// The department value is stored as extra info.
		setExtraInfo(json.getJSONObject("user").optString("department"));
		rapportStatus = json.optString("rapport_status");
		initiator2 = json.optInt("is_initiator") > 0;
		// Unlike parseRapport, confidentiality is read from inside the user object.
		confidential2 = json.getJSONObject("user").optInt("is_confidential") > 0;
		setConfidential(json.getJSONObject("user").optInt("is_confidential") > 0);

		if (json.optJSONObject("mutual_rapports") != null) {
			int nMutualRapports = json.getJSONObject("mutual_rapports")
					.length();
			if (nMutualRapports > 0) {
				parseMutualRapports(json.getJSONObject("mutual_rapports"),
						nMutualRapports);
			}
		}
	}

	public void parseMemberSummary(JSONObject json) throws JSONException {
		// First and last name are required here and throw when missing; the rest default to empty
		// strings.
		setFirstName(json.getString("first_name"));
		setLastName(json.getString("last_name"));
		setThumbnailUrl(json.optString("thumbnail_url"));
		// Membership status comes from the member_status key, not membership_status as in
		// parseFlat.
		setMembershipStatus(json.optString("member_status"));
		setAlias(json.optString("alias"));
		setUserId(json.optString("id"));
		setEmail(json.optString("email"));
		setStatus(json.optString("status"));
	}

	public void parseRequestSummary(JSONObject json) throws JSONException {
		setFirstName(json.getString("first_name"));
		setLastName(json.getString("last_name"));
		setAlias(json.optString("alias"));
		setUserId(json.optString("id"));
		setDesignation(json.optString("designation"));
		setThumbnailUrl(json.optString("thumbnail_url"));

		setRapportStatus(json.optString("rapport_status"));
		setInitiator(json.optInt("is_initiator") > 0);
		setConfidential(json.optInt("is_confidential") > 0);
		setCompanyName(json.optString("company_name"));
	}

}
