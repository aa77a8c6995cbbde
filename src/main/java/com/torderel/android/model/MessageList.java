/*
 * Collects MessageItem messages read from a keyed message_list object, together with paging state:
 * the is_more flag, a timestamp, the total record count and the sort order. loadFromJson appends
 * parsed items to the existing list rather than replacing it. appendFrom merges another loaded
 * page, taking over its hasMore and timestamp, while copyTotalRecords copies the total separately.
 * The JsonCollection methods map onto these: fromJson loads, getPosition returns the total record
 * count, and toJsonString returns the uid of the last message.
 */
package com.torderel.android.model;

import java.util.ArrayList;

import com.torderel.android.JsonCollection;
import com.torderel.android.listings.MessageItem;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageList   implements JsonCollection {
	private boolean hasMore = false;
	private int timestamp;
	private int totalRecords;
	public String getOrderType() {
		return orderType;
	}

	public boolean isAscending() {
		return ascending;
	}

	private String orderType;
	private boolean ascending;
	private ArrayList<MessageItem> messages = new ArrayList<MessageItem>();
	private String lastMessageText = "";

	public void appendFrom(MessageList otherList) {
		hasMore = otherList.isHasMore();
		messages.addAll(otherList.getMessages());
		timestamp = otherList.getTimestamp();
	}
	
	public void copyTotalRecords(MessageList otherList) {
		totalRecords = otherList.totalRecords;
	}
	
	public void loadFromJson(JSONObject json) throws JSONException {
		// hasMore keeps its previous value when is_more is absent.
		if(json.has("is_more"))
			hasMore = (json.getInt("is_more")>0);
		orderType = json.optString("order_type");
		// Only the exact string asc sets ascending; any other value, including a missing key,
		// leaves it false.
		ascending = json.optString("order_sequence").equals("asc");
		// n_total_records and message_list are required; if either is missing, JSONException is
		// thrown before any message is added.
		totalRecords = json.getInt("n_total_records");
		int listLength = json.getJSONObject("message_list").length();
		// timestamp is updated only for a non-empty page, so an empty page keeps the previous
		// value.
		if (listLength > 0) {
			timestamp = json.optInt("timestamp");
			for (int j = 0; j < listLength; j++) {
				JSONObject jMessage = json.getJSONObject("message_list").getJSONObject(Integer.toString(j));
				MessageItem message = new MessageItem();
				message.fromJson(jMessage);
				messages.add(message);
			}
		}
	}

	public boolean isHasMore() {
		return hasMore;
	}

	public ArrayList<MessageItem> getMessages() {
		return messages;
	}

	public int getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(int timestamp) {
		this.timestamp = timestamp;
	}
	
	/**
	 * Returns the uid of the last appended message, or an empty string when there are none, and
	 * caches the result in lastMessageText.
	 */
	public String getLastMessage() {
		if (messages.size() == 0) {
			lastMessageText = "";
			return lastMessageText;
		}
		lastMessageText = messages.get(messages.size() - 1)
				.getUid();
		return lastMessageText;
	}	
	
	/**
	 * Takes the last message's doer and returns the end date of its first due date. Returns null
	 * when there are no messages, no doer or no due dates.
	 */
	public String getLastTaskEndDate() {
		
		if(messages.size() > 0) {
			
			Assignment doer = messages.get(messages.size() - 1).getDoer();
			
			if( (doer != null)  && (doer.getDueDates().size() > 0)) {
				return doer.getDueDates().get(0).getEndDate();
			}	
		}
		
		return null;
		
	}
	
	
	@Override
	public void fromJson(JSONObject json) throws JSONException {
		loadFromJson(json);
		
	}

	@Override
	public boolean hasMore() {
		return hasMore;
	}

	@Override
	public void clear(){
		messages.clear();
	}

	@Override
	public String toJsonString() {
		return getLastMessage();
	}

	@Override
	public ArrayList getItems() {
		return messages;
	}

	@Override
	public int size() {
		return messages.size();
	}

	@Override
	public int getPosition() {
		return totalRecords;
	}
}
