/*
 * Binds a list of Team objects to rows that show the name, the type, a thumbnail, and a checkbox
 * tied to each team's flagged state. The list can be swapped through setTeams, which redraws the
 * adapter. Ticking a box writes straight into the Team object, so the flags live in the teams of
 * the list rather than in the adapter.
 */
package com.torderel.android.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.equiis.collaborator.R;
import com.torderel.android.WBApplication;
import com.torderel.android.model.Team;
import com.torderel.android.ui.view.ViewUtils;

import java.util.ArrayList;

public class TeamListAdapter extends BaseAdapter{
	private ArrayList<Team> teams;
	private Context context = null;
	private LayoutInflater inflater = null;
	private com.android.volley.toolbox.ImageLoader imageLoader;
	
	public TeamListAdapter(Context context, ArrayList<Team> teams) {
		this.context = context;
		this.teams = teams;
		inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = WBApplication.getInstance().getImageLoader();
	}

	@Override
	public int getCount() {
		return teams.size();
	}

	@Override
	public Object getItem(int position) {
		return teams.get(position);
	}

	@Override
	public long getItemId(int position) {
		// indexOf returns the first equal element, so two equal teams share the lower index as
		// their id.
		return teams.indexOf(getItem(position));
	}

	/**
	 * Replaces the list reference and redraws; after this the old list is no longer read.
	 */
	public void setTeams(ArrayList<Team> teams) {
		this.teams = teams;
		notifyDataSetChanged();
	} 

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			// Inflated against the parent with attachToRoot false, so the list supplies layout
			// params and does the attaching itself.
			view = inflater.inflate(R.layout.team_list_item, parent, false);
		}

		// Child views are looked up through ViewUtils.findCachedView on every bind instead of
		// through a ViewHolder.
		TextView name = (TextView) ViewUtils.findCachedView(view,
				R.id.tv_team_name);
		final Team team = teams.get(position);

		name.setText(team.getName());

		ImageView thumbnail = (ImageView) ViewUtils.findCachedView(view,
				R.id.imageView1);
		
		TextView category = (TextView) ViewUtils.findCachedView(view,
				R.id.tv_team_category);
		
		category.setText(team.getType());

		CheckBox checkBox = (CheckBox) ViewUtils.findCachedView(view,
				R.id.cb_selected);
		
		// The checkbox starts from the team's flagged state. The listener set next captures this
		// row's team, and ticking the box sets that team's flagged state.
		checkBox.setOnCheckedChangeListener(null);
		// The listener was cleared just before this call, so setChecked on a recycled row does not
		// fire the previous team's listener and overwrite that team's flag.
		checkBox.setChecked(team.isFlagged());
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				team.setFlagged(isChecked);
			}
		});
		
		// A null or empty URL shows the ic_team drawable. Otherwise Volley loads the URL with the
		// greyed logo as placeholder and error image.
		if (TextUtils.isEmpty(team.getThumbnailUrl())) {
			thumbnail.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_team));
		} else 
		imageLoader.get(team.getThumbnailUrl(), com.android.volley.toolbox.ImageLoader.getImageListener(thumbnail, R.drawable.wb_logo_greyed, R.drawable.wb_logo_greyed));
		
		return view;
	}
}
