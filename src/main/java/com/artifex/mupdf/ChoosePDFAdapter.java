/*
 * Keeps a list of ChoosePDFItem entries for a list view and reports the list size as the item
 * count. add appends an item and notifies observers, while clear empties the list without
 * notifying them.
 */
package com.artifex.mupdf;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.LinkedList;

public class ChoosePDFAdapter extends BaseAdapter {
	private final LayoutInflater mInflater;
	private final LinkedList<ChoosePDFItem> mItems;
	
	public ChoosePDFAdapter(LayoutInflater inf) {
		mInflater = inf;
		mItems = new LinkedList<ChoosePDFItem>();
	}
	
	public void clear() {
		mItems.clear();
	}
	
	public void add(ChoosePDFItem item) {
		mItems.add(item);
		// Attached list views re-query getCount after this call, so each added item shows up
		// without a separate refresh.
		this.notifyDataSetChanged();
	}
	
	public int getCount() {
		return mItems.size();
	}
	
	public Object getItem(int position) {
		return null;
	}
	
	public long getItemId(int position) {
		return 0;
	}
	
	// No icon resource is assigned to any item type
	private int iconForType(ChoosePDFItem.Type type) {
		switch (type) {
		case PARENT:
		case DIR:
		case DOC:
		default:
			break;
		}
		return 0;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		return null;
	}
}
