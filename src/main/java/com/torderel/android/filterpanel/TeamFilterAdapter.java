/*
 * Lists teams in a RecyclerView for the drawer, with a footer row handled through LoadMoreAdapter.
 * One position counts as selected: its row is checked, its texts are marked selected and it gets
 * the selected background, while every other row is reset. Clicks go back to the listener with the
 * row's adapter position, and setSelectedPosition moves the highlight.
 */
package com.torderel.android.filterpanel;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.equiis.collaborator.R;
import com.torderel.android.adapter.FooterViewHolder;
import com.torderel.android.adapter.LoadMoreAdapter;
import com.torderel.android.model.WBTeam;
import com.torderel.android.ui.view.RecyclerItemClickListener;
import com.torderel.android.util.UtilityFunctions;

import java.util.ArrayList;

public class TeamFilterAdapter extends LoadMoreAdapter  {

  public static final String TAG = TeamFilterAdapter.class.getSimpleName();
  private RecyclerItemClickListener.OnItemClickListener listener;
  /**
   * The same list given to the superclass, so both work on the same items.
   */
  private ArrayList<WBTeam> teams;
  /**
   * Starts at 0, so the first team shows as selected before any choice is made.
   */
  private int selectedPosition = 0;
  private int selectedColor;

  public TeamFilterAdapter(RecyclerItemClickListener.OnItemClickListener listener,ArrayList<WBTeam> teams, View loadMoreView) {
    super(teams,loadMoreView);
    this.teams = teams;
    this.listener = listener;
    // Read once from the load-more view's resources, so that view must be non-null.
    selectedColor = loadMoreView.getResources().getColor(R.color.selected_item);
  }

  /**
   * Stores the position as given, with no range check, before calling notifyDataSetChanged().
   */
  public void setSelectedPosition(int position) {
    selectedPosition = position;
    notifyDataSetChanged();

  }

 
  @Override
  public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent) {
    View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_nav_team_list, parent,
        false);
    return new TeamViewHolder(v);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

    // Team rows are bound here, and footer holders go to bindFooter; any other holder is left
    // unbound.
    if (holder instanceof TeamViewHolder) {
      WBTeam team = teams.get(position);
      TeamViewHolder teamViewHolder = (TeamViewHolder) holder;

      teamViewHolder.nameView.setText(team.getName());
      // A null type label hides the type line; otherwise the label is shown with its first letter
      // capitalised.
      if (team.getTypeLabel() == null) teamViewHolder.typeView.setVisibility(View.GONE);
      else {
        teamViewHolder.typeView.setText(UtilityFunctions.capitalizeFirst(team.getTypeLabel()));
        teamViewHolder.typeView.setVisibility(View.VISIBLE);
      }
      // Both branches set every state, because a recycled holder still carries the state of the
      // row it showed before.
      if (selectedPosition == position) {
        teamViewHolder.checkBox.setChecked(true);
        teamViewHolder.nameView.setSelected(true);
        teamViewHolder.typeView.setSelected(true);
        teamViewHolder.itemView.setBackgroundColor(selectedColor);
      }
      else {
        teamViewHolder.checkBox.setChecked(false);
        teamViewHolder.nameView.setSelected(false);
        teamViewHolder.typeView.setSelected(false);
        // Color 0 is fully transparent, which clears the highlight.
        teamViewHolder.itemView.setBackgroundColor(0);
      }

    }
    else if (holder instanceof FooterViewHolder) {
       bindFooter( (FooterViewHolder)holder, position);
    }

  }
  
  private class TeamViewHolder extends RecyclerView.ViewHolder {
    TextView nameView;
    TextView typeView;
    CheckBox checkBox;

    public TeamViewHolder(View itemView) {
      super(itemView);
      nameView = (TextView) itemView.findViewById(R.id.tv_row_nav_team);
      typeView = (TextView) itemView.findViewById(R.id.tv_row_nav_team_type);
      checkBox = (CheckBox) itemView.findViewById(R.id.rb_row_nav_team_slected);
      itemView.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          // Read at click time, so the holder's current position is used even after rows move.
          int position = getAdapterPosition();
          // -1 means the holder has no adapter position
          if (position != -1) {
            listener.onItemClick(itemView, position);
          }
          else {
            Log.w(TAG, "No position clicked!!");
          }

        }
      });

    }
  }
 
}
