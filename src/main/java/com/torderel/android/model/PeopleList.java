/*
 * A paged list of contacts that records the total record count and whether more pages exist.
 * parseJson appends one page, and mergeFrom folds another parsed page in, skipping duplicates and
 * taking over its paging fields.
 */
package com.torderel.android.model;

import java.util.ArrayList;

import org.json.JSONObject;

public class PeopleList extends ArrayList<Contact> {

	private boolean hasMore;

	private int totalRecords;

	private int offset = 0;

	private int loadedCount = 0;

	public PeopleList() {
		super();

		reset();
	}

	private static Contact parsePerson(JSONObject json) {
		Contact person = new Contact();
		person.setFirstName(json.optString("first_name"));
		person.setLastName(json.optString("last_name"));
		person.setThumbnailUrl(json.optString("thumbnail_url"));
		person.setAlias(json.optString("alias"));
		person.setUserId(json.optString("id"));
		// A designation equal to "null" in any letter case is stored as empty.
		if (json.optString("designation").equalsIgnoreCase("null")) {
			person.setDesignation("");
		} else {
			person.setDesignation(json.optString("designation"));
		}
		person.setRapportStatus(json.optString("status"));
		return person;
	}

	public int getTotalRecords() {
		return totalRecords;
	}

	public boolean isHasMore() {
		return hasMore;
	}

	private void reset() {
		hasMore = false;
		totalRecords = 0;
	}

	public int getLoadedCount() {
		if (loadedCount != size()) {
			loadedCount = size();
		}
		return loadedCount;
	}

	/**
	 * Uniqueness uses Contact.equals through contains, so a contact already present by id, user
	 * id, handle or email is skipped.
	 */
	public void addUnique(PeopleList items) {
		PeopleList unique = new PeopleList();
		for (Contact item : items) {
			if (!contains(item)) {
				add(item);
			}
		}
	}

	/**
	 * The paging state comes from the merged page, so after each merge hasMore and totalRecords
	 * reflect the latest page.
	 */
	public void mergeFrom(PeopleList items) {
		addUnique(items);
		hasMore = items.isHasMore();
		totalRecords = items.getTotalRecords();
		loadedCount = size();
	}

	public void parseJson(JSONObject json) {
		totalRecords = json.optInt("n_total_records");
		hasMore = json.optInt("is_more") > 0 ? true : false;

		// Entries are read only when n_total_records is positive; a list sent with a zero total is
		// ignored.
		if ((totalRecords > 0) && (json.optJSONObject("list") != null)) {
			int n = json.optJSONObject("list").length();
			if (n > 0) {
				for (int i = 0; i < n; i++) {
					add(parsePerson(json.optJSONObject("list").optJSONObject(Integer.toString(i))));
				}
				loadedCount = size();
			}
		}
	}
}
