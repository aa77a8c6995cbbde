/*
 * A user account offered at signup. parseCourseName reads the name, alias, password type and two
 * login URLs with optString, then the required company object. compareTo orders accounts by
 * company alias length, longest first. getWittyUrlValue returns the password type.
 */
package com.torderel.android.model;

import android.content.Context;
import android.text.TextUtils;

import com.torderel.android.WBApplication;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class UserAccount extends UserProfile implements Serializable, Comparable {
	
	private String
		wittyUrl2,
		passwordType,
		wittyLoginUrl
	;
	private WBCompany
		company
	;
	
	public WBCompany getCompany() {
		return company;
	}
	
	public String getWittyUrlValue () {
		return passwordType;
	}
	
	public void setPasswordType (String passwordType) {
		this.passwordType = passwordType;
	}

	public void parseCourseName (JSONObject jUserAccount) {
		try {
			setFirstName(jUserAccount.optString("first_name"));
			setLastName(jUserAccount.optString("last_name"));
			setAlias(jUserAccount.optString("alias"));
			setPasswordType(jUserAccount.optString("password_type"));
			setWittyLoginUrl(jUserAccount.optString("witty_login_url"));
			setWittyUrl2(jUserAccount.optString("witty_url"));

			// company is assigned before the company object is read, so a missing "company" key
			// leaves a non-null but unparsed WBCompany once the JSONException is caught.
			company = new WBCompany();
			company.parseProfile (jUserAccount.getJSONObject("company"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public String getDisplayName (Context... context) {
		// Uses the company name only when the company alias is non-empty. Otherwise it uses the
		// first context if one is passed, else the application context.
		return (company != null && !TextUtils.isEmpty(company.getAlias())) ? company.getName()
			: super.getDisplayNameFor (context.length > 0 ? context[0] : WBApplication.getInstance());
	}

	@Override
	public int compareTo (Object another) {
		UserAccount
			userAnother = (UserAccount) another
		;
		// Subtracts this alias length from the other's, so lengths 4 and 9 give 5 and the longer
		// alias sorts first; both accounts need a company.
		return userAnother.getCompany().getAlias().length() - getCompany ().getAlias().length();
	}

	public String getWittyLoginUrl () {
		return wittyLoginUrl;
	}

	public void setWittyLoginUrl (String wittyLoginUrl) {
		this.wittyLoginUrl = wittyLoginUrl;
	}

	public String getWittyUrl2 () {
		return wittyUrl2;
	}

	public void setWittyUrl2 (String wittyUrl2) {
		this.wittyUrl2 = wittyUrl2;
	}

}
