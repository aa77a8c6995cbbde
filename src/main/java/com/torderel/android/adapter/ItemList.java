package com.torderel.android.adapter;

import com.torderel.android.model.Message2;

import java.util.ArrayList;

/**
 * add delegates to addItem, so every append goes through addItem.
 */
public class ItemList extends ArrayList<Message2> {
	
	@Override
	public boolean add(Message2 itemModal) {
		return addItem(itemModal);
	}
	
	public boolean addItem(Message2 item) {
		return super.add(item);
	}
	
}
