/*
 * Holds one page, or several merged pages, of Rapport entries read from server JSON. Each load
 * method reads a list object keyed "0", "1" and so on, parses every entry into a Rapport, and
 * records the total, the more flag and the page size. append and absorb merge another page into
 * this one. loadRequests, loadRapports and loadProfessionals add to the current items, while the
 * other loaders replace the list first. The static cursor is shared by every instance.
 */
package com.torderel.android.model;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import com.torderel.android.AppSettings;
import com.torderel.android.JsonCollection;

public class PersonPage implements JsonCollection {
	
	private static final String
		TAG = PersonPage.class.getSimpleName()
	;
	/**
	 * clear sets it back to "0", and getLastItemId empties it when there are no items.
	 */
	public static String
		cursor = "0"
	;
	
	/**
	 * count comes from index_from in loadPage and its variant, or from the page size in the
	 * professional loaders.
	 */
	public int
		count,
		requestCount,
		total,
		pageSize
	;
	/**
	 * Number of append or absorb calls since construction or the last clear.
	 */
	private int
		mergeCount
	;
	public boolean
		more
	;
	private Rapport
		current
	;
	public ArrayList<Rapport>
		items
	;
	
	public void loadRequests (JSONObject jResults) throws JSONException {
		int
			listCount = jResults.getJSONObject("list").length ()
		;
		// getInt throws JSONException when is_more or n_rapport_requests is absent, ending the
		// load.
		more = jResults.getInt("is_more") > 0;
		requestCount = jResults.getInt("n_rapport_requests");
		
		if (listCount > 0) {
			for (int i = 0; i < listCount; i++) {
				current = new Rapport ();
				current.parseRapport(jResults.getJSONObject("list").getJSONObject(Integer.toString(i)));
				items.add (current);
			}
		}
	}
	
	public void loadRapports (JSONObject jResults) throws JSONException {
		total = jResults.optInt("n_rapport");
		more = jResults.optInt("is_more") > 0;
		pageSize = jResults.getJSONObject("list").length ();
		
		if (pageSize > 0) {
			for (int i = 0; i < pageSize; i++) {
				current = new Rapport ();
				current.parseWithUser(jResults.getJSONObject("list").getJSONObject(Integer.toString(i)));
				items.add (current);
			}
		}
	}
	
	public void loadProfessionals (JSONObject jResults) throws JSONException {
		total = jResults.optInt("n_total_records");
		more = jResults.optInt("is_more") > 0;
		pageSize = jResults.optJSONObject("professional_list").length ();
		if (pageSize > 0) {
			setCount (pageSize);
			for (int i = 0; i < pageSize; i++) {
				current = new Rapport ();
				current.parseRequestSummary(jResults
						.getJSONObject("professional_list")
						.getJSONObject(Integer.toString(i))
						.getJSONObject("user_details")
				);
				items.add (current);
			}
		}
	}
	
	@Override
	public void clear () {
		more = false;
		total = 0;
		pageSize = 0;
		items.clear ();
		count = 0;
		mergeCount = 0;
		cursor = "0";
	}
	
	/**
	 * count accumulates here: merging a page of 20 into a page of 20 gives 40, whereas absorb
	 * would leave 20. The other fields take the newer page's values.
	 */
	public void append (PersonPage page) {
		more = page.hasMore();
		items.addAll(page.getItems2());
		pageSize = page.pageSize;
		total = page.total;
		count += page.count;
		mergeCount += 1;
	}
	
	public void absorb (PersonPage page) {
		more = page.hasMore();
		items.addAll(page.getItems2());
		pageSize = page.pageSize;
		total = page.total;
		count = page.count;
		mergeCount += 1;
	}
	
	public void loadPage (JSONObject jResults) {
		total = jResults.optInt("n_total_records");
		more = jResults.optInt("is_more") > 0;
		
		items = new ArrayList<Rapport> ();
		
		// With a total of zero the list is not read, so pageSize and count keep their earlier
		// values and items stays empty.
		if (total > 0) {
			pageSize = jResults.optJSONObject("list").length ();
			setCount (jResults.optInt("index_from"));
			
			if (pageSize > 0) {
				for (int i = 0; i < pageSize; i++) {
					current = new Rapport ();
					
					current.parseSimple(jResults.optJSONObject("list").optJSONObject(Integer.toString(i)));
					items.add (current);
				}
			}
		}
	}
	
	public void loadPageExcludingSelf (JSONObject jResults) {
		total = jResults.optInt("n_total_records");
		more = jResults.optInt("is_more") > 0;
		
		items = new ArrayList<Rapport> ();
		
		if (total > 0) {
			pageSize = jResults.optJSONObject("list").length ();
			setCount (jResults.optInt("index_from"));
			
			if (pageSize > 0) {
				for (int i = 0; i < pageSize; i++) {
					current = new Rapport ();
					
					current.parseSimple(jResults.optJSONObject("list").optJSONObject(Integer.toString(i)));
					// Entries whose user id equals the current user's are skipped but still
					// counted in pageSize, so a list of 10 that includes the current user yields 9
					// items with pageSize 10.
					if (!current.getUserId ().equals(AppSettings.getCurrentUser().getUserId())) {
						items.add (current);
					}
				}
			}
		}
	}
	
	public void loadAvailableProfessionals (JSONObject jResults) throws JSONException {
		total = jResults.optInt("n_total_records");
		more = jResults.optInt("is_more") > 0;
		items = new ArrayList<Rapport> ();
		if (total > 0) {
			pageSize = jResults.optJSONObject("professional_list").length ();
			
			JSONObject
				jResultsTemp = jResults.optJSONObject("professional_list")
			;
			
			// count is taken from the full list size, before the filtering below.
			setCount (pageSize);
			
			if (pageSize > 0) {
				for (int i = 0; i < pageSize; i++) {
					current = new Rapport ();
					JSONObject
						jProfile = jResultsTemp.optJSONObject(Integer.toString(i))
					;
					current.parseSimple(jProfile.optJSONObject("user_details"));
					// only professionals without a membership status are listed
					if (TextUtils.isEmpty(jProfile.getString("membership_status"))) {
						items.add (current);
					}
				}
			}
		}
	}
	
	/**
	 * "member_list" is keyed "0", "1", ... like the other lists. A list of 3 is read as keys "0",
	 * "1" and "2".
	 */
	public void loadMembers (JSONObject jResults) throws JSONException {
		// total comes from n_requests here, unlike in the other loaders.
		total = jResults.optInt("n_requests");
		more = jResults.getInt("is_more") > 0;
		pageSize = jResults.getJSONObject("member_list").length ();
		
		items = new ArrayList<Rapport> ();
		
		if (pageSize > 0) {
			for (int i = 0; i < pageSize; i++) {
				current = new Rapport ();
				current.parseFlat(jResults
						.getJSONObject("member_list")
						.getJSONObject(Integer.toString(i))
						.getJSONObject("member")
				);
				items.add (current);
			}
		}
	}
	
	@Override
	public void fromJson (JSONObject jResults) {}

	@Override
	public String toJsonString () {
		// Serializes as the count alone, e.g. "40".
		return String.valueOf (getCount ());
	}

	@Override
	public ArrayList<Rapport> getItems () {
		return items;
	}
	
	public ArrayList<Rapport> getItems2 () {
		return items;
	}
	
	/**
	 * Returns the user id of the last item, or "" for an empty list, in which case the shared
	 * cursor is also emptied.
	 */
	public String getLastItemId () {
		String
			value = ""
		;
		if(getItems2().isEmpty()){
			value = "";
			cursor = "";
		}else {
			value = items.get(items.size()-1) .getUserId();
		}
		return value;
	}
	
	public void setItems (ArrayList<Rapport> items) {
		this.items = items;
	}
	
	/**
	 * Reads the index field of the last item; an empty list gives -1 and logs a warning.
	 */
	public int getLastItemValue () {
		int
			index = -1
		;
		
		if ((items.size() - 1) >= 0) {
			index = items.get(items.size() - 1).index;
		} else {
			Log.w(TAG, "This call may be a mistake");
		}
		return index;
	}

	@Override
	public int size () {
		return items.size ();
	}

	/**
	 * Returns the server's total record count, not an index.
	 */
	@Override
	public int getPosition () {
		return total;
	}

	@Override
	public boolean hasMore () {
		return more;
	}
	
	public int getCount () {
		return count;
	}

	public void setCount (int count) {
		this.count = count;
	}
	
	public PersonPage () {
		this.count = 0;
		this.mergeCount = 0;
		this.items = new ArrayList<Rapport> ();
	}
	
	public void setMore (boolean more) {
		this.more = more;
	}
	
	public int getMergeCount () {
		return mergeCount;
	}
}
