/*
 * Reads signup options from a JSON object. When registration_type is "s" and the "user" object has
 * entries, each entry becomes a UserAccount, and the list is sorted so the longest company alias
 * comes first. Any other registration type stores the two login URLs instead.
 */
package com.torderel.android.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public class SignupSettings implements Serializable {
	private boolean
		userRegistration = false,
		domainUserAvailable = false,
		parsed,
		individualSignupAllowed
	;
	private ArrayList<UserAccount>
		users
	;
	private String
		wittyLoginUrl,
		wittyUrl;
	
	public boolean isDomainUserAvailable () {
		return domainUserAvailable;
	}
	
	public boolean isIndividualSignupAllowed () {
		return individualSignupAllowed;
	}
	
	public ArrayList<UserAccount> getUsers () {
		return users;
	}
	
	public boolean isUserRegistration () {
		return userRegistration;
	}
	
	public void parse (JSONObject jResults) {
		// parsed is set before the try, so it stays true even when parsing stops on a
		// JSONException; fields set before the error keep their values.
		this.parsed = true;
		try {
			this.domainUserAvailable = jResults.optInt("is_domain_user_available") > 0;
			this.individualSignupAllowed = jResults.optInt("allowed_individual_signup") > 0;
			
			// registration type "s" carries a list of user accounts
			if (jResults.has("registration_type") && jResults.getString("registration_type").equals("s")) {
				JSONObject
					jSubscribers = jResults.getJSONObject("user")
				;
				
				int
					count = jSubscribers.length()
				;
				// An empty user object leaves users null and userRegistration false.
				if (count > 0) {
					userRegistration = true;
					users = new ArrayList<UserAccount> ();

					for (int i = 0; i < count; i += 1) {
						JSONObject
							jUserAccount = jSubscribers.getJSONObject(Integer.toString(i))
						;
						
						UserAccount
							current = new UserAccount ()
						;
						current.parseCourseName(jUserAccount);
						users.add (current);
					}
					
					// UserAccount.compareTo subtracts alias lengths, so aliases of length 3 and 7
					// sort as 7 then 3.
					Collections.sort(users);
				}
			} else {
				// optString yields "" for a missing URL.
				setWittyLoginUrl (jResults.optString("witty_login_url"));
				setWittyUrl (jResults.optString("witty_url"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public SignupSettings () {}
	
	public String getWittyLoginUrl () {
		return wittyLoginUrl;
	}
	
	public void setWittyLoginUrl (String wittyLoginUrl) {
		this.wittyLoginUrl = wittyLoginUrl;
	}
	
	public String getWittyUrl () {
		return wittyUrl;
	}
	
	public void setWittyUrl (String wittyUrl) {
		this.wittyUrl = wittyUrl;
	}
}
