/*
 * Backs a list of FilterService toggles. Each row shows the service description and an active or
 * inactive checkbox image. Tapping a row flips that service's on state, swaps that row's image
 * and, if a context was set, plays a blink animation on the header. Services are appended with
 * addItem. getServices returns the same list the adapter draws from, so callers read the final
 * on/off choices from it.
 */
package com.zalnezo.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnezo.FilterService;
import com.zalnezo.R;

import java.util.ArrayList;
import java.util.List;

public class FilterAdapter extends BaseAdapter implements AdapterView.OnItemClickListener{

	/**
	 * This is the adapter's only data. getServices hands out this very list rather than a copy.
	 */
	private List<FilterService> services = new ArrayList<FilterService>();
	private Context context;

	public FilterAdapter() {
	}

	/**
	 * The context is used only to load the blink animation in onItemClick; without it, a tap still
	 * toggles the service but nothing animates.
	 */
	public void setContext(Context context) {
		this.context = context;
	}

	public void addItem(FilterService item) {
		services.add(item);
	}

	@Override
	public int getCount() {
		return services.size();
	}

	@Override
	public Object getItem(int position) {
		return services.get(position);
	}

	/**
	 * Every row reports id 0, so onItemClick relies on position, not on the id argument.
	 */
	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as is. A new one is inflated with attachToRoot false, because
		// the list view attaches rows itself.
		View view = convertView;
		if (view == null) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			view = inflater.inflate(R.layout.filter_item, parent, false);
		}
		TextView header = view.findViewById(R.id.filter_header);
		header.setText(services.get(position).getDescription());


		ImageView checkbox = view.findViewById(R.id.filter_checkbox);
		// The image is chosen again on every call, since a recycled view may still show another
		// row's state.
		if (services.get(position).isOn())
			checkbox.setImageResource(R.drawable.ic_harbourfilter_active);
		else
			checkbox.setImageResource(R.drawable.ic_harbourfilter_inactive);

		return view;
	}

	/**
	 * Changes the model and the tapped row view directly instead of redrawing the list. The view
	 * passed in is a row built by getView, so it contains filter_checkbox and filter_header.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// invert isOn
		services.get(position).setOn(!services.get(position).isOn());
		ImageView checkbox = view.findViewById(R.id.filter_checkbox);
		if (services.get(position).isOn()){
			checkbox.setImageResource(R.drawable.ic_harbourfilter_active);
		}else{
			checkbox.setImageResource(R.drawable.ic_harbourfilter_inactive);
		}

		if (context != null) {
			Animation anim = AnimationUtils.loadAnimation(context, R.anim.blink);
			View header = view.findViewById(R.id.filter_header);
			header.startAnimation(anim);
		}
	}

	public List<FilterService> getServices() {
		return services;
	}
}
