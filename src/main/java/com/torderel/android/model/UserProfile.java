/*
 * Holds a user's identity, display and profile data and fills it from several server JSON shapes.
 * parseUser reads a compact record, parseProfile a full profile, and subclasses add their own
 * parsers that write through the setters. Display names are derived once from the identity fields
 * and the current user held by AppSettings, then cached in displayName, which both display-name
 * methods share.
 */
package com.torderel.android.model;

import android.content.Context;
import android.text.TextUtils;

import com.equiis.collaborator.R;
import com.torderel.android.AppSettings;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfile implements Serializable {

	private boolean initiator;
	private boolean bioAppreciated;
	private int bioAppreciationCount;
	private int commonTeamCount;
	private int rapportCount;
	private boolean blocked;
	private boolean confidential;
	private String displayName;
	private String industry;
	private String bio;
	private String extraInfo;
	private String companyName;
	private String status;
	private String designation;
	private String lastName;
	/**
	 * Identity strings start empty rather than null, so TextUtils checks and equals calls work
	 * before any parse; lastName has no such default.
	 */
	private String locale = "en_us";
	private String alias = "";
	private String firstName = "";
	private String email = "";
	private String secondaryEmail;
	private String thumbnailUrl = "";
	private String userId = "";
	private final String tag = UserProfile.class.getSimpleName();
	private String rapportStatus;
	private String profileImage;
	private String magicWord;
	private String wittyUrl;
	private boolean flagged;
	private String courseName;
	private String city;
	private String errorMessage;

	public String getWittyUrl() {
		return wittyUrl;
	}

	public void setWittyUrl(String wittyUrl) {
		this.wittyUrl = wittyUrl;
	}

	public String getMagicWord() {
		return magicWord;
	}

	public void setMagicWord(String magicWord) {
		this.magicWord = magicWord;
	}

	public boolean isConfidentialFlag() {
		return confidential;
	}

	/**
	 * The first call fixes the cached name: the current user gets the localized you string when a
	 * context is passed, else the literal you; a user without alias shows the email; otherwise the
	 * first name. Later field changes are not reflected until setDisplayName(null) clears the
	 * cache.
	 */
	public String getDisplayName(Context... context2) {
		if (displayName == null) {
			if (getUserId().equals(AppSettings.getCurrentUser().getUserId())) {
				if (context2.length > 0) {
					setDisplayName(context2[0].getString(R.string.you));
				} else {
					setDisplayName("you");
				}
			} else if (TextUtils.isEmpty(alias)) {
				setDisplayName(email);
			} else {
				setDisplayName(firstName);
			}
		}
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayNameFor(Context context) {
		// Shares the cache with getDisplayName, so whichever method runs first decides the text
		// both return.
		if (displayName == null) {
			if (!TextUtils.isEmpty(getUserId())
					&& getUserId().equals(
							AppSettings.getCurrentUser().getUserId())) {
				setDisplayName(context.getString(R.string.you));
			} else {
				// First and last name joined by a space, e.g. Ann and Lee gives Ann Lee; with an
				// empty last name only Ann.
				setDisplayName(getFirstName()
						+ (TextUtils.isEmpty(getLastName()) ? "" : " " + getLastName()));
			}
		}
		return displayName;
	}

	public String getTruncatedDisplayName(int index) {
		String name = getDisplayName();
		// Cuts to index characters and appends an ellipsis, e.g. Alexandra with index 4 becomes
		// Alex followed by the ellipsis; names of index characters or fewer are unchanged.
		if (name != null && name.length() > index) {
			name = name.substring(0, index) + "\u2026";
		}

		return name;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public boolean isFlagged() {
		return flagged;
	}

	public void setFlagged(boolean flagged) {
		this.flagged = flagged;
	}

	public String getSecondaryEmail() {
		return secondaryEmail;
	}

	public void setSecondaryEmail(String secondaryEmail) {
		this.secondaryEmail = secondaryEmail;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public void parseUser(JSONObject json) throws JSONException {
		// A present alias marks a full record; without it only the id is read and the email stands
		// in as first name, with last name cleared.
		if (json.has("alias")) {
			userId = json.getString("id");
			firstName = json.getString("first_name");
			lastName = json.getString("last_name");
			thumbnailUrl = json.optString("thumbnail_url");
			alias = json.getString("alias");
			designation = json.optString("designation");
			companyName = json.optString("company_name");

			// Status, confidentiality and blocked state change only when their keys are present,
			// keeping earlier values otherwise.
			if (json.has("status")) {
				status = json.getString("status");
			}
			if (json.has("is_confidential")) {
				this.confidential = json.getInt("is_confidential") > 0;
			}

			if (json.has("is_blocked")) {
				this.blocked = json.getInt("is_blocked") > 0;
			}
		} else {
			userId = json.getString("id");
			firstName = json.has("email") ? json.getString("email") : null;
			lastName = null;
		}

		// Email is overwritten in both branches, becoming null when the key is absent.
		email = json.has("email") ? json.getString("email") : null;
	}

	/**
	 * A non-empty error leaves every other field untouched. optString yields "" for missing keys,
	 * so absent fields become empty strings, not null; an absent snail_mail gives an empty city
	 * and absent academics a null course name.
	 */
	public void parseProfile(JSONObject json) throws JSONException {
		errorMessage = json.optString("error");
		if (TextUtils.isEmpty(errorMessage)) {
			firstName = json.optString("first_name");
			lastName = json.optString("last_name");
			email = json.optString("email");
			secondaryEmail = json.optString("secoundary_email");
			userId = json.optString("user_id");
			profileImage = json.optString("profile_image");
			bio = json.optString("bio");
			industry = json.optString("industry");
			companyName = json.optString("company_name");
			designation = json.optString("designation");
			rapportStatus = json.optString("rapport_status");
			setMagicWord(json.optString("magic_word"));
			setWittyUrl(json.optString("witty_url"));
			// Missing counts read as 0 and missing flags as false.
			rapportCount = json.optInt("n_rapports");
			commonTeamCount = json.optInt("n_common_teams");
			bioAppreciationCount = json.optInt("n_bio_appreciations");
			bioAppreciated = json.optInt("is_bio_appreciated") > 0;
			initiator = json.optInt("is_initiator") > 0;
			JSONObject snailMail = json.optJSONObject("snail_mail");
			city = snailMail != null ? snailMail.optString("city") : "";
			courseName = parseCourseName(json);

			// Unlike the other fields, confidentiality is kept when the key is absent.
			if (json.has("is_confidential")) {
				confidential = json.getInt("is_confidential") > 0;
			}
		}
	}

	private String parseCourseName(JSONObject json) {
		JSONObject academics = json.optJSONObject("academics");
		// Only the first academics entry, keyed "0", supplies the course name.
		JSONObject temp = academics == null ? null : academics
				.optJSONObject("0");
		return temp == null ? null : temp
				.optString("university_course_name");
	}

	public String getGreetingName() {
		// Users without an alias are greeted by email, others by first name.
		return TextUtils.isEmpty(alias) ? getEmail() : getFirstName();
	}

	public String getFullName() {
		// The conditional binds looser than +, so without an alias the result is only the email;
		// otherwise first name, plus a space and last name when present, e.g. Jo and Doe gives Jo
		// Doe.
		return (TextUtils.isEmpty(alias) ? getEmail() : getFirstName()
				+ (!TextUtils.isEmpty(lastName) ? " " + lastName : ""));
	}

	public String getDesignation() {
		return designation;
	}

	public void setDesignation(String designation) {
		this.designation = designation;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * Returns the same flag as isConfidentialFlag.
	 */
	public boolean isConfidential() {
		return confidential;
	}

	public void setConfidential(boolean confidential) {
		this.confidential = confidential;
	}

	public boolean hasAlias() {
		return !TextUtils.isEmpty(this.alias);
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getExtraInfo() {
		return extraInfo;
	}

	public void setExtraInfo(String extraInfo) {
		this.extraInfo = extraInfo;
	}

	public String getBio() {
		return bio;
	}

	public void setBio(String bio) {
		this.bio = bio;
	}

	public String getIndustry() {
		return industry;
	}

	public int getRapportCount() {
		return rapportCount;
	}

	public void setRapportCount(int rapportCount) {
		this.rapportCount = rapportCount;
	}

	public int getCommonTeamCount() {
		return commonTeamCount;
	}

	public void setCommonTeamCount(int commonTeamCount) {
		this.commonTeamCount = commonTeamCount;
	}

	public int getBioAppreciationCount() {
		return bioAppreciationCount;
	}

	public void setBioAppreciationCount(int bioAppreciationCount) {
		this.bioAppreciationCount = bioAppreciationCount;
	}

	public boolean isBioAppreciated() {
		return bioAppreciated;
	}

	public String getProfileImage() {
		return profileImage;
	}

	public String getRapportStatus() {
		return rapportStatus;
	}

	public void setRapportStatus(String rapportStatus) {
		this.rapportStatus = rapportStatus;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public boolean isInitiator() {
		return initiator;
	}

	public void setInitiator(boolean initiator) {
		this.initiator = initiator;
	}

	public boolean hasNoAlias() {
		// Always the opposite of hasAlias.
		return TextUtils.isEmpty(alias); 
	}

}
