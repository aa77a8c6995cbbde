/*
 * Turns a flat JSON object of team-type keys and string values into a list of WBTeamType pairs and
 * parcels that list. The list is null until parseTypes, setTypes or the Parcel constructor assigns
 * it, so getTypes can return null on a freshly built group.
 */
package com.torderel.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class WBTeamTypeGroup implements Parcelable, Serializable{
	private ArrayList<WBTeamType> types;

	public WBTeamTypeGroup(){

	}

	private WBTeamTypeGroup(Parcel in){
		setTypes(in.readArrayList(WBTeamType.class.getClassLoader()));
    }

	public ArrayList<WBTeamType> getTypes() {
		return types;
	}

	public void setTypes(ArrayList<WBTeamType> types) {
		this.types = types;
	}

	/**
	 * Always replaces the earlier list. Example: {"a": "Alpha", "b": "Beta"} gives two pairs, one
	 * per key. A key whose getString throws still gets added with a null value after its stack
	 * trace is printed.
	 */
	public void parseTypes(JSONObject json){
		Iterator<String> iter = json.keys();
		setTypes(new ArrayList<WBTeamType>());

		while (iter.hasNext()){
			WBTeamType type = new WBTeamType();
			type.setKey(iter.next());
			try {
				type.setValue(json.getString(type.getKey()));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			(getTypes()).add(type);
		}
	}

	@Override
    public int describeContents(){
    	return 0;
    }

	/**
	 * writeList stores each WBTeamType as a Parcelable, and the Parcel constructor reads them back
	 * with WBTeamType's class loader; a null list goes out and comes back as null.
	 */
	@Override
    public void writeToParcel(Parcel out, int flags){
		out.writeList(getTypes());
    }

    public static final Parcelable.Creator<WBTeamTypeGroup> CREATOR = new Parcelable.Creator<WBTeamTypeGroup>(){
    	@Override
	    public WBTeamTypeGroup createFromParcel(Parcel source){
    		return readFromParcel(source);
    	}
    	@Override
	    public WBTeamTypeGroup[] newArray(int size){
    		return createArray(size);
    	}
    	public WBTeamTypeGroup[] createArray(int size){
    		return new WBTeamTypeGroup[size];
    	}
    	public WBTeamTypeGroup readFromParcel(Parcel in){
    		return new WBTeamTypeGroup(in);
    	}
    };
}
