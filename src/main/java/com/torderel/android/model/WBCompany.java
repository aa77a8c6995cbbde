/*
 * Models a company filled from three JSON shapes (summary, profile and details) and passed between
 * Android components as a Parcelable. Each parser overwrites only the fields its shape carries;
 * parseDetails also appends staff members and facts to the lists the public constructor creates.
 * Only some fields are parcelled, so location, signature, magic word, owner witty URL and brand do
 * not survive a round trip.
 */
package com.torderel.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class WBCompany implements Parcelable, Serializable {
	private String companyId;
	private String ownerId;
	private String name;
	private String description;
	private String thumbnailUrl;
	private String userRole;
	private int appreciationCount;
	private boolean appreciated;
	private String alias;
	private String location;
	private String signature;
	/**
	 * Created empty by the public constructor and replaced wholesale by the Parcel constructor or
	 * the setters.
	 */
	private ArrayList<UserProfile> members;
	private ArrayList<Fact> facts;

	private String ownerWittyUrl;

	private String magicWord;

	private String brand;

    public WBCompany(){

    	members = new ArrayList<>();
    	facts = new ArrayList<>();
    }

    /**
     * Reads eleven values in the exact order writeToParcel writes them; unparcelled fields come
     * back null.
     */
    private WBCompany(Parcel in){
    	setCompanyId(in.readString());
    	setOwnerId(in.readString());
    	setName(in.readString());
    	setDescription(in.readString());
    	setThumbnailUrl(in.readString());
    	setUserRole(in.readString());
    	setAppreciationCount(in.readInt());
    	setAppreciated(in.readByte() != 0);
    	// Each list is read with its element class's loader so Parcel can rebuild the entries
    	// written by writeList.
    	setMembers(in.readArrayList(UserProfile.class.getClassLoader()));
        setFacts(in.readArrayList(Fact.class.getClassLoader()));
    	setAlias(in.readString());
    }

    public String getMagicWord() {
		return magicWord;
	}

	public void setMagicWord(String magicWord) {
		this.magicWord = magicWord;
	}

	public String getOwnerWittyUrl() {
		return ownerWittyUrl;
	}

	public void setOwnerWittyUrl(String ownerWittyUrl) {
		this.ownerWittyUrl = ownerWittyUrl;
	}

	/**
	 * Missing keys become "" through optString; every other field keeps its current value.
	 */
	public void parseSummary(JSONObject json) {
    	companyId = json.optString("id");
    	name = json.optString("name");
    	thumbnailUrl = json.optString("thumbnail_url");
    	alias = json.optString("alias");
    }

	public void parseProfile(JSONObject json) {
    	// optString turns a JSON null into the text "null", so this maps {"name": null} to ""; a
    	// literal "null" string is treated the same way.
    	if (json.optString("name").equals("null")) {
			this.name = "";
		} else {
			this.name = json.optString("name");
		}

		if (json.optString("alias").equals("null")) {
			this.alias = "";
		} else {
			this.alias = json.optString("alias");
		}

		setSignature(json.optString("signature"));
	}


	/**
	 * Flat fields use opt getters with defaults ("" , false, 0); the nested staff_members.user and
	 * fact_list objects are required and throw JSONException when absent, leaving the earlier
	 * fields already assigned.
	 */
	public void parseDetails(JSONObject json) throws JSONException {
    	this.companyId = json.optString("company_id");
    	this.name = json.optString("name");
    	this.thumbnailUrl = json.optString("thumbnail_url");
    	this.description = json.optString("description");
    	this.appreciated = json.optBoolean("is_appreciated");
    	this.appreciationCount = json.optInt("n_appreciations");
    	this.userRole = json.optString("user_role");
    	this.ownerId = json.optString("company_owner_id");
    	this.setOwnerWittyUrl(json.optString("company_owner_witty_url"));
    	this.setMagicWord(json.optString("magic_word"));

    	// Entries must be keyed "0" to size-1; a gap throws JSONException, and parsed members are
    	// appended, so parsing twice duplicates them.
    	JSONObject jsonObject = json.getJSONObject("staff_members").getJSONObject("user");

    	int staffMemSize = jsonObject.length();

        if(staffMemSize > 0){
            for (int i = 0; i < staffMemSize; i++)
            {
                    UserProfile profile = new UserProfile();
                    profile.parseUser(jsonObject.getJSONObject(Integer.toString(i)));
                    (getMembers()).add(profile);
            }
        }
        // fact_list follows the same indexed-key rule, appending each Fact to the existing list.
        JSONObject factJson = json.getJSONObject("fact_list");
        int factSize = factJson.length();
        if(factSize > 0){
            for (int i = 0; i < factSize; i++)
            {
                    Fact factObject = new Fact();
                    factObject.loadFromJson(factJson.getJSONObject(Integer.toString(i)));
                    (getFacts()).add(factObject);
            }
        }

		// Location and brand are assigned last, so an exception in either list loop leaves them
		// unchanged.
		this.location = json.optString("location");
        this.brand = json.optString("brand");
    }

	@Override
    public int describeContents(){
    	return 0;
    }

	/**
	 * writeList stores each element through Parcel.writeValue, so UserProfile and Fact entries
	 * must be of a type Parcel can write; the boolean travels as a byte 1 or 0.
	 */
	@Override
    public void writeToParcel(Parcel out, int flags){
    	out.writeString(getCompanyId());
    	out.writeString(getOwnerId());
    	out.writeString(getName());
    	out.writeString(getDescription());
    	out.writeString(getThumbnailUrl());
    	out.writeString(getUserRole());
    	out.writeInt(getAppreciationCount());
    	out.writeByte((byte) (isAppreciated() ? 1 : 0));
    	out.writeList(getMembers());
    	out.writeList(getFacts());
    	out.writeString(getAlias());
    }

    /**
     * Routes Android's unparcelling to the private Parcel constructor.
     */
    public static final Creator<WBCompany> CREATOR = new Creator<WBCompany>(){
    	@Override
	    public WBCompany createFromParcel(Parcel source){
    		return readFromParcel(source);
    	}
    	@Override
	    public WBCompany[] newArray(int size){
    		return createArray(size);
    	}
    	public WBCompany[] createArray(int size){
    		return new WBCompany[size];
    	}
    	public WBCompany readFromParcel(Parcel in){
    		return new WBCompany(in);
    	}
    };

	public ArrayList<Fact> getFacts() {
		return facts;
	}

	public void setFacts(ArrayList<Fact> facts) {
		this.facts = facts;
	}

	public String getUserRole() {
		return userRole;
	}

	public void setUserRole(String userRole) {
		this.userRole = userRole;
	}

	public void setAppreciated(boolean appreciated) {
		this.appreciated = appreciated;
	}

	public ArrayList<UserProfile> getMembers() {
		return members;
	}

	public void setMembers(ArrayList<UserProfile> members) {
		this.members = members;
	}

	public boolean isAppreciated() {
		return appreciated;
	}

	public int getAppreciationCount() {
		return appreciationCount;
	}

	public void setAppreciationCount(int appreciationCount) {
		this.appreciationCount = appreciationCount;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}

	public String getCompanyId() {
		return companyId;
	}

	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	/**
	 * Has no setter; only parseDetails assigns it.
	 */
	public String getLocation() {
		return location;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	/**
	 * Has no setter; only parseDetails assigns it.
	 */
	public String getBrand() {
		return brand;
	}
}
