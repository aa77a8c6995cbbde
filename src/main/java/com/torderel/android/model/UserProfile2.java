/*
 * Extends UserProfile with session, verification, company and login-deadline data. loadFromJson
 * fills it from a login-style response, and saveToPreferences writes selected values under
 * separate preference keys. saveCurrentUser stores the whole profile as one JSON string under
 * CURRENT_WBUSER and the login deadline as milliseconds under its own key. restoreCurrentUser
 * reads both back through applyJson, so toJson and applyJson must keep the same keys, including
 * the secoundary_email spelling.
 */
package com.torderel.android.model;

import android.content.Context;
import android.text.TextUtils;

import com.torderel.android.util.UtilityFunctions;

import hirondelle.date4j.DateTime;

import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfile2 extends UserProfile{
	
	private String logTag=UserProfile2.class.getSimpleName(); 
	public Placeholder personalDetails = new Placeholder();
	public int verifyInDays;
	public Placeholder2 preferences = new Placeholder2();
	public WBCompany company = new WBCompany();
	public boolean verificationPending;
	public String language;
	public String secondaryEmail2;
	public String magicWord2;
	public String city2;
	public int genderCode;
	public String version;
	public String sessionId;
	public String mobileCode;
	public String emailCode;
	/**
	 * Returned by getLoginAllowedTill whenever no deadline is set, so callers get a date instead
	 * of null.
	 */
	public static final DateTime FOREVER_DATE = DateTime.forDateOnly(9999,12,31);
	private DateTime loginAllowedTill;
	public String companyJson;
	
	public DateTime getLoginAllowedTill() {	
		return loginAllowedTill == null ? FOREVER_DATE : loginAllowedTill;
	}
	public String passwordType;

	public String getPasswordType() {
		return passwordType;
	}
	
	public void setPasswordType(String passwordType) {
		this.passwordType = passwordType;
	}

	/**
	 * first_name, last_name, magic_word, version, user_alias, user_id, thumbnail_url,
	 * is_email_verification_pending, verify_in_days, session_id, language and company are all
	 * required. A missing one throws JSONException partway through and leaves the earlier fields
	 * set.
	 */
	public final void loadFromJson(JSONObject json, Context ctx) throws JSONException {
		
		setFirstName(json.getString("first_name"));
		setLastName(json.getString("last_name"));
				
		magicWord2 = json.getString("magic_word");
		version = json.getString("version");
		
		setAlias(json.getString("user_alias"));
		setUserId(json.getString("user_id"));
		setDesignation(json.optString("designation"));
		
		setThumbnailUrl(json.getString("thumbnail_url"));
		verificationPending=json.getInt("is_email_verification_pending")>0;
		verifyInDays=json.getInt("verify_in_days");
		mobileCode=optionalString(json,"mobile_code");
		emailCode=optionalString(json,"email_code");
		sessionId = json.getString("session_id");
		language = json.getString("language");
		setPasswordType(json.optString("password_type"));
		// The company object is parsed into company and also kept as text in companyJson, which is
		// what gets saved.
		company.parseSummary(json.getJSONObject("company"));
		companyJson=json.optJSONObject("company").toString();

		parseCourseName(json);
	}
	
	
	
	/**
	 * Sets the login deadline from login_allowed_till, or clears it to null when the key is
	 * absent, in which case getLoginAllowedTill returns FOREVER_DATE.
	 */
	public void parseCourseName(JSONObject json) {
		if(json.has("login_allowed_till")) {
			loginAllowedTill = new DateTime(json.optString("login_allowed_till"));
		}else {
			loginAllowedTill = null;
		}
	
	}



	/**
	 * Returns null rather than an empty string when the key is absent, unlike optString.
	 */
	private String optionalString(JSONObject json, String key) throws JSONException {
		return json.has(key) ? json.getString(key) : null;
	}
	
	
	/**
	 * Only code 1 maps to male; any other value, including the default 0, gives female.
	 */
	public String getGenderName(){
		return genderCode==1 ? "male" :"female";
	}
	
	/**
	 * Writes each value under its own preference key through the application context.
	 * verificationPending is stored as 1 or 0 under Verified_User, version under file_owner_id,
	 * and IS_FIRST_RUN is set to true on every call.
	 */
	public void saveToPreferences(Context context){
		UtilityFunctions.setStringPref(context
				.getApplicationContext(), "email_code",
				emailCode);
			UtilityFunctions.setStringPref(context.getApplicationContext(),
					"mobile_code", mobileCode);
			UtilityFunctions.setLongPref(context.getApplicationContext(),
					"Verified_User", verificationPending  ? 1 : 0);
			UtilityFunctions.setLongPref(context.getApplicationContext(),
					"Verified_User_Days_Remain", verifyInDays);
			UtilityFunctions.setBooleanPref(context.getApplicationContext(),
					"IS_FIRST_RUN", true);
			UtilityFunctions.setStringPref(context.getApplicationContext(), "SESSION_ID", sessionId);
			UtilityFunctions.setStringPref(context.getApplicationContext(), "magic_word", magicWord2);
			
			UtilityFunctions.setStringPref(context.getApplicationContext(), "file_owner_id", version);
			
			UtilityFunctions.setStringPref(context.getApplicationContext(), "email", getEmail());
			UtilityFunctions.setStringPref(context.getApplicationContext(),"company",
					companyJson);
		
		
	}

	/**
	 * A JSONException from toJson is printed and swallowed, and the login date is then not saved
	 * either.
	 */
	public void saveCurrentUser(Context context) {
		try {
			UtilityFunctions.setStringPref(context, "CURRENT_WBUSER" , toJson().toString());
			saveLoginAllowDate(context);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes nothing when no deadline is set, so a value stored by an earlier save remains in
	 * preferences.
	 */
	public void saveLoginAllowDate(Context context) {
		if(loginAllowedTill != null) {
			UtilityFunctions.setLongPref(context, "CURRENT_WBUSER_LOGIN_ALLOW_DATE", loginAllowedTill.getMilliseconds(TimeZone.getDefault()));
		}	
		
	}

	/**
	 * Builds the JSON stored under CURRENT_WBUSER, putting company in as the saved string rather
	 * than as an object; applyJson parses it back. A copy without session_id and magic_word is
	 * passed to Logger.logJson, while the returned object keeps both.
	 */
	private JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("email", this.getEmail());
		json.put("secoundary_email", this.getSecondaryEmail());
		
		json.put("first_name", this.getFirstName());
		json.put("last_name", this.getLastName());
		json.put("city", city2);
		json.put("magic_word", magicWord2);
		json.put("version", version);
		json.put("gender", getGenderName());
		json.put("is_verification_pending", verificationPending);
		json.put("verify_in_days", verifyInDays);
		json.put("session_id", this.sessionId);
		json.put("user_alias", this.getAlias());
		json.put("user_id", this.getUserId());
		json.put("designation",this.getDesignation());
		json.put("password_type",this.getPasswordType());
		json.put("language",this.language);
		json.put("thumbnail_url",this.getThumbnailUrl());
		
		json.put("company",this.companyJson);
		
		JSONObject logged = new JSONObject(json.toString());
		logged.remove("session_id");
		logged.remove("magic_word");
		Logger.logJson(logTag,logged);
		return json;
	}
	
	/**
	 * An absent or empty preference gives an empty object, which restoreCurrentUser treats as no
	 * saved user.
	 */
	private JSONObject loadCurrentUserJson(Context context) throws JSONException {
		return !TextUtils.isEmpty(UtilityFunctions.getStringPref(context, "CURRENT_WBUSER")) ? new JSONObject(UtilityFunctions.getStringPref(context, "CURRENT_WBUSER")) : new JSONObject();
	}
	
	/**
	 * Uses opt getters, so keys missing from the saved JSON become empty strings, false or 0. It
	 * reads back the keys toJson writes except gender and city.
	 */
	private void applyJson(JSONObject json) {
		this.setEmail(json.optString("email"));
		this.setSecondaryEmail(json.optString("secoundary_email"));
		this.setFirstName(json.optString("first_name"));
		this.setLastName(json.optString("last_name"));
		this.magicWord2 = json.optString("magic_word");
		this.version = json.optString("version");
		this.verificationPending =json.optBoolean("is_verification_pending");
		this.sessionId = json.optString("session_id");
		
		this.setAlias(json.optString("user_alias"));
		this.setUserId(json.optString("user_id"));
		this.setDesignation(json.optString("designation"));
		this.language = json.optString("language");
		
		this.setThumbnailUrl(json.optString("thumbnail_url"));
		
		this.setPasswordType(json.optString("password_type"));
		
		String companyJson2=json.optString("company");
		// Kept as read, so that saving the restored user writes the company back.
		companyJson=companyJson2;
		JSONObject company;
		// A company string that is empty or not valid JSON is printed and skipped, leaving company
		// unchanged while companyJson holds the unparsed text.
		try {
			company = new JSONObject(companyJson2);
			
			this.company.parseSummary(company);
			
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
		
		verifyInDays = json.optInt("verify_in_days");
		
		
	}

	/**
	 * Does nothing when no user was saved. A stored login value of 0 is treated as no deadline and
	 * sets loginAllowedTill to null.
	 */
	public void restoreCurrentUser(Context context) throws JSONException{
		if(loadCurrentUserJson(context).length()>0) {
			applyJson(loadCurrentUserJson(context));
			long loginAllowMillis = UtilityFunctions.getLongPref(context, "CURRENT_WBUSER_LOGIN_ALLOW_DATE");
			if(loginAllowMillis != 0) {
				loginAllowedTill = DateTime.forInstant(loginAllowMillis, TimeZone.getDefault());
			}else {
				loginAllowedTill = null;
			}	
		}
	}

	public WBCompany getCompany() {
		return company;
	}

	

}
