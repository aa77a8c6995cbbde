/*
 * Holds pages of UserRef items read from a keyed list object, along with the total count, an
 * is-more flag, the page size and the loaded count. loadFromJson replaces items with one fresh
 * page, and appendFrom adds another result's items and takes over its paging values.
 */
package com.torderel.android.model;

import java.util.ArrayList;

import org.json.JSONObject;

public class PagedResult {

	private int totalRecords = 0;
	private boolean hasMore;
	private UserRef currentItem;
	private int pageSize = 0;
	private int loadedCount = 0;
	private ArrayList<UserRef> items= new ArrayList<UserRef>();

	public int getTotalRecords() {
		return totalRecords;
	}

	public void setTotalRecords(int totalRecords) {
		this.totalRecords = totalRecords;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public int getLoadedCount() {
		return loadedCount;
	}

	public void setLoadedCount(int loadedCount) {
		this.loadedCount = loadedCount;
	}

	public boolean isHasMore() {
		return hasMore;
	}

	public void setHasMore(boolean hasMore) {
		this.hasMore = hasMore;
	}

	/**
	 * Failures are caught rather than thrown. Items parsed before the failure stay, and
	 * loadedCount is reset to their number: a list of 5 whose entry "2" is missing leaves 2 items
	 * and loadedCount 2. A missing list gives 0.
	 */
	public void loadFromJson(JSONObject json) {
		items = new ArrayList<UserRef>();
		try {
			setTotalRecords(json.optInt("n_total_records"));
			setHasMore( json.optInt("is_more")  > 0);
			setPageSize(json.getJSONObject("list").length());
			setLoadedCount(getPageSize());
			if(getPageSize()>0) {
				for (int i = 0; i < getPageSize(); i++) {
					currentItem = new UserRef();
					currentItem.loadFromJson(json.getJSONObject("list").getJSONObject((Integer.toString(i))));
					items.add(currentItem);
				}
			}		
		}catch (Exception e) {
			e.printStackTrace();
			setLoadedCount(items.size());
		}
	}


	/**
	 * loadedCount becomes the combined item count, so 20 loaded plus a page of 10 gives 30.
	 * pageSize and totalRecords become the added page's values.
	 */
	public void appendFrom(PagedResult addPagedResult) {
		hasMore = addPagedResult.isHasMore();
		items.addAll(addPagedResult.getItems());
		pageSize = addPagedResult.getPageSize();
		totalRecords = addPagedResult.getTotalRecords();
		loadedCount = items.size();
		
	}

	public ArrayList<UserRef> getItems() {
		return items;
	}

}
