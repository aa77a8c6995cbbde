package com.torderel.android.model;

import java.util.ArrayList;

import com.torderel.android.JsonCollection;

import org.json.JSONObject;

/**
 * A paged company list exposed through JsonCollection.
 */
public class CompanyList extends ArrayList<WBCompany> implements JsonCollection {

	private String cursor = "";

	private boolean loaded;

	private int count = 0;

	private int total;

	public CompanyList() {
		super();

		reset();
	}


	private void reset() {
		loaded = false;
		total = 0;
	}

	@Override
	public void fromJson(JSONObject json) {

		fromJson(json);
	}

	/**
	 * Returns the loaded flag, which is false after construction.
	 */
	@Override
	public boolean isEmpty2() {
		return loaded;
	}

	/**
	 * Returns the paging cursor, which is empty until set.
	 */
	@Override
	public String toJsonString() {

		return cursor;
	}

	@Override
	public ArrayList getItems() {

		return this;
	}

	/**
	 * Returns total, which is 0 after reset.
	 */
	@Override
	public int getPosition() {
		return total;
	}
}
