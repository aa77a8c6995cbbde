/*
 * Holds one key and value pair for a team type and carries it across Android Parcels. The private
 * Parcel constructor reads key then value, the same order writeToParcel writes them, and CREATOR
 * routes Android's unparcelling to that constructor. It is also Serializable, matching the
 * Serializable group that holds a list of these pairs.
 */
package com.torderel.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class WBTeamType implements Parcelable, Serializable{
	private String key;
	private String value;

	/**
	 * Both fields stay null until the setters or the Parcel constructor fill them.
	 */
	public WBTeamType(){

	}

	private WBTeamType(Parcel in){
    	setKey(in.readString());
    	setValue(in.readString());
    }

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
    public int describeContents(){
    	return 0;
    }

	@Override
    public void writeToParcel(Parcel out, int flags){
		out.writeString(getKey());
		out.writeString(getValue());
    }

    public static final Parcelable.Creator<WBTeamType> CREATOR = new Parcelable.Creator<WBTeamType>(){
    	@Override
	    public WBTeamType createFromParcel(Parcel source){
    		return readFromParcel(source);
    	}
    	@Override
	    public WBTeamType[] newArray(int size){
    		return createArray(size);
    	}
    	public WBTeamType[] createArray(int size){
    		return new WBTeamType[size];
    	}
    	public WBTeamType readFromParcel(Parcel in){
    		return new WBTeamType(in);
    	}
    };
}
