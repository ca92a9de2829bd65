/*
 * Turns hop items into list rows. getView reuses the recycled row when the ListView offers one and
 * inflates the row layout otherwise. It then copies the fields of the item at that position into
 * the row's four text views.
 */
package com.fensalin.tracert;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows each hop as a row: hop number, address ("* * *" when unanswered), hostname and ping.
 * It keeps a copy of the hops, as workers add to them while the list shows; Main makes a new
 * adapter on each refresh.
 */
public class Adapter extends ArrayAdapter<Item> {

	public Adapter(Context context, int resource, List<Item> items) {
		// getItem reads this copy, so hops added to the caller's list afterwards never appear in
		// these rows.
		super(context, resource, new ArrayList<Item>(items));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null)
			v = LayoutInflater.from(getContext()).inflate(R.layout.row, parent, false);
		Item item = getItem(position);
		((TextView) v.findViewById(R.id.txtSalto)).setText(String.valueOf(item.getSalto()));
		((TextView) v.findViewById(R.id.txtIp)).setText(item.getIp());
		((TextView) v.findViewById(R.id.txtHostname)).setText(item.getHostname() == null ? "" : item.getHostname());
		((TextView) v.findViewById(R.id.txtPing)).setText(item.getPing() == null ? ""
				: item.getPing() + " " + getContext().getString(R.string.ms));
		return v;
	}
}
