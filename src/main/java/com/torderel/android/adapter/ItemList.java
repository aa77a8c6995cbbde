/*
 * A MessageSummary ArrayList whose add delegates to addItem, which appends through the ArrayList
 * add.
 */
package com.torderel.android.adapter;

import com.torderel.android.model.MessageSummary;

import java.util.ArrayList;

public class ItemList extends ArrayList<MessageSummary> {
	
	@Override
	public boolean add(MessageSummary itemModal) {
		return addItem(itemModal);
	}
	
	public boolean addItem(MessageSummary item) {
		return super.add(item);
	}
	
}
