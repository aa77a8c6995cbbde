/*
 * BaseAdapter for a ListView that shows each LabeledRange as a row with an image and a text label.
 * The value from getEnd() is used as the drawable resource id, and getLabel() supplies the text.
 */
package com.torderel.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.equiis.collaborator.R;
import com.torderel.android.model.LabeledRange;

import java.util.ArrayList;

public class StatusListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private Context context;
	private ArrayList<LabeledRange> statusList;

	public StatusListAdapter(Context context, ArrayList<LabeledRange> status) {
		this.context = context;
		statusList = status;
		inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
	}


	@Override
	public int getCount() {
		return statusList.size();
		
	}

	@Override
	public Object getItem(int position) {
		return statusList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// All rows report id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflates a row only when the list offers no recycled view, with no parent passed; a
			// recycled view is filled again by the lookups below.
			convertView = inflater.inflate(R.layout.row_sort_status_list, null);
		}
		ImageView statusImage = (ImageView) convertView.findViewById(R.id.status_image);
		TextView statusText = (TextView) convertView.findViewById(R.id.status_text);
		statusImage.setVisibility(View.VISIBLE);
		// getEnd() must hold a valid drawable resource id, since it is passed straight to
		// getDrawable.
		statusImage.setImageDrawable(context.getResources().getDrawable(statusList.get(position).getEnd()));
		statusText.setText(statusList.get(position).getLabel());
		return convertView;
	}

}
