package com.raldevia.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.raldevia.databasemodel.SectionContainer;

import java.util.ArrayList;

/**
 * Drawer rows, one per section and in list order, so a row's position is its index in menuList.
 */
public class MenuListAdapter extends BaseAdapter {

	private Context ctx;
	private ArrayList<SectionContainer> menuItems;

	public MenuListAdapter(Context context, ArrayList<SectionContainer> menuItems) {
		this.ctx = context;
		this.menuItems = menuItems;
	}

	@Override
	public int getCount() {
		return menuItems.size();
	}

	@Override
	public Object getItem(int position) {
		return menuItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
		}

		// The same title rule as MainActivity.displayView: the Home entry's text is shown as stored.
		SectionContainer menuItem = menuItems.get(position);
		TextView txtTitle = (TextView) view.findViewById(android.R.id.text1);
		txtTitle.setText(menuItem.tabText.contains("Home") ? menuItem.tabText : menuItem.getTabText());

		return view;
	}
}
