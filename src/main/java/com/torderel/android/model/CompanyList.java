package com.torderel.android.model;

import java.util.ArrayList;

import com.torderel.android.JsonCollection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A paged company list exposed through JsonCollection.
 */
public class CompanyList extends ArrayList<WBCompany> implements JsonCollection {

	private String cursor = "";

	private boolean hasMore;

	private int count = 0;

	private int total;

	public CompanyList() {
		super();

		reset();
	}


	private void reset() {
		hasMore = false;
		total = 0;
	}

	/**
	 * Appends the companies of one page. Entries in company_list are keyed "0", "1", and so on;
	 * is_more sets the flag that hasMore returns, as in the other JsonCollection pages.
	 */
	@Override
	public void fromJson(JSONObject json) throws JSONException {
		total = json.optInt("n_total_records");
		hasMore = json.optInt("is_more") > 0;
		JSONObject list = json.optJSONObject("company_list");
		if (list != null) {
			for (int i = 0, n = list.length(); i < n; i++) {
				WBCompany company = new WBCompany();
				company.parseSummary(list.getJSONObject(Integer.toString(i)));
				add(company);
			}
			count = size();
		}
	}

	/**
	 * Returns the hasMore flag, which is false after construction.
	 */
	@Override
	public boolean hasMore() {
		return hasMore;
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
