/*
 * Holds a registration's type, invitee email, token, company and signup user, read from JSON.
 * loadFromJson reads the three string fields through loadField and then creates new company and
 * user objects, filling each only when its key exists. JSON errors are printed and swallowed, so a
 * partly filled object can remain.
 */
package com.torderel.android.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Registration implements Serializable {
	private String registrationType, inviteeEmail, token;
	private WBCompany company;
	private SignupSettings user;

	public Registration() {
		
	}
	
	public String getRegistrationType() {
		return registrationType;
	}
	public void setRegistrationType(String registrationType) {
		this.registrationType = registrationType;
	}

	public String getInviteeEmail() {
		return inviteeEmail;
	}
	public void setInviteeEmail(String inviteeEmail) {
		this.inviteeEmail = inviteeEmail;
	}
	public String getToken() {
		return token;
	}
	public void setToken(String token) {
		this.token = token;
	}
	
	public SignupSettings getUser() {
		return user;
	}
	public void loadFromJson(JSONObject json) {
		try {			
				loadField(json,"registration_type");
				loadField(json,"invitee_email");
				loadField(json,"token");	
				
				// Created even without a company key, so company is non-null after any load that
				// gets this far.
				company = new WBCompany();
				if(json.has("company")) {					
					company.parseProfile(json.getJSONObject("company"));
				}
				user = new SignupSettings();
				if(json.has("user")) {
					// parse is passed the whole JSON object, not the user sub-object.
					user.parse(json);
				}
										
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Sets only the three known field names; any other name or a missing key is ignored, and a
	 * JSONException is printed and swallowed.
	 */
	public void loadField(JSONObject json,String fieldName) {		
		try {
			if(json.has(fieldName)) {
				if(fieldName.equals("registration_type"))  
					setRegistrationType(json.getString(fieldName));
				else if(fieldName.equals("invitee_email"))  
					setInviteeEmail(json.getString(fieldName));
				else if(fieldName.equals("token"))  
					setToken(json.getString(fieldName));
			} 
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
}
