/*
 * List adapter for search results. Each row shows the name, the subtitle and an icon chosen by
 * result type. setItems replaces the whole array at once. The adapter starts with an empty array,
 * so getCount is 0 until setItems is called.
 */
package com.zalnezo.common;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnezo.R;

public class SearchResultAdapter extends BaseAdapter {

	private SearchResultItem[] items = new SearchResultItem[0];

	public void setItems(SearchResultItem[] items) {
		// Keeps the given array itself rather than a copy.
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.length;
	}

	@Override
	public Object getItem(int position) {
		return items[position];
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// A recycled row is reused as is. A new one is inflated without attaching it, because the
		// list view attaches rows itself.
		if (view == null) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			view = inflater.inflate(R.layout.search_item, parent, false);
		}
		TextView header = view.findViewById(R.id.search_item_header);
		header.setText(items[position].getName());
		TextView subtitle = view.findViewById(R.id.search_item_subtitle);
		subtitle.setText(items[position].getSubtitle());
		
		ImageView resultIcon = view.findViewById(R.id.icon);
		// Harbor, retail and pod results each get their own image. TYPE_PLACE and any unknown code
		// get the generic icon; for example, type 3 shows ic_search_generally.
		if (items[position].getType() == SearchResultItem.TYPE_HARBOR) {
			resultIcon.setImageResource(R.drawable.ic_search_harbour);
        } else if (items[position].getType() == SearchResultItem.TYPE_RETAIL) {
			resultIcon.setImageResource(R.drawable.ic_search_shops);
		} else if (items[position].getType() == SearchResultItem.TYPE_POD) {
			resultIcon.setImageResource(R.drawable.headphones);
		} else {
			resultIcon.setImageResource(R.drawable.ic_search_generally);
		}

		return view;
	}
}
