/*
 * Feeds an ExpandableListView with filter groups and their child filters, and marks selection and
 * optional item counts. Groups come in through the constructor or setGroups, and setGroups also
 * records each group's children in childrenByGroup, which the count and child lookups read. Counts
 * come from a two-level table: the outer key is a group's label id, and the inner key is the label
 * id of the group itself or of one of its children. setChecked changes FilterItem selection flags
 * and triggers a redraw, and the row views read those flags to pick selected state and bold text.
 */
package com.torderel.android.filterpanel;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.equiis.collaborator.R;
import com.torderel.android.util.UtilityFunctions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

public class FilterExpandableAdapter extends BaseExpandableListAdapter {

  public final static String TAG = FilterExpandableAdapter.class.getSimpleName();
  private int selectedGroup = -1;
  private Context context;
  private ArrayList<FilterItem> groups;
  /**
   * Keyed by the FilterItem objects themselves; entries are added only by setGroups and removed
   * only by clear.
   */
  public HashMap<FilterItem, ArrayList<FilterItem>> childrenByGroup;
  /**
   * Outer key is a group label id, inner key is the label id of that group or one of its children,
   * and the value is the count shown on that row.
   */
  private Hashtable<Integer, Hashtable<Integer, Long>> countsByGroup;

  public FilterExpandableAdapter(Context context, ArrayList<FilterItem> groups, Hashtable<Integer, Hashtable<Integer, Long>> countsByGroup) {
    this.context = context;
    this.groups = groups;
    childrenByGroup = new HashMap<FilterItem, ArrayList<FilterItem>>();
    this.countsByGroup = countsByGroup;

  }

  /**
   * Empties the list the adapter holds, which is the same list object the caller passed in.
   */
  public void clear() {
    childrenByGroup.clear();
    groups.clear();
    notifyDataSetChanged();
  }

  /**
   * Adopts the caller's list and maps each group to its children; mappings for groups from an
   * earlier list remain until clear.
   */
  public void setGroups(ArrayList<FilterItem> groups) {
    this.groups = groups;
    for (FilterItem fi : groups) {
      childrenByGroup.put(fi, fi.getChildren());
    }
    notifyDataSetChanged();
  }

  @Override
  public void registerDataSetObserver(DataSetObserver observer) {
    super.registerDataSetObserver(observer);
  }

  @Override
  public void unregisterDataSetObserver(DataSetObserver observer) {
    super.unregisterDataSetObserver(observer);
  }

  @Override
  public int getGroupCount() {
    return groups.size();
  }

  @Override
  public int getChildrenCount(int groupPosition) {
    // The group must have been registered by setGroups, because groups given only to the
    // constructor have no entry in childrenByGroup.
    return childrenByGroup.get(groups.get(groupPosition)).size();
  }

  @Override
  public Object getGroup(int groupPosition) {

    // Returns null on an empty list, while an out-of-range position on a non-empty list still
    // throws from ArrayList.
    return groups.size() > 0 ? groups.get(groupPosition) : null;
  }

  @Override
  public Object getChild(int groupPosition, int childPosition) {
    return childrenByGroup.get(groups.get(groupPosition)).get(childPosition);
  }

  @Override
  public long getGroupId(int groupPosition) {
    return groupPosition;
  }

  @Override
  public long getChildId(int groupPosition, int childPosition) {
    return childPosition;
  }

  @Override
  public boolean hasStableIds() {
    return false;
  }

  @Override
  public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
    Log.w(TAG, countsByGroup.size() + ", " + groupPosition);
    FilterItem filterGroup = (FilterItem) getGroup(groupPosition);

    if (convertView == null) {
      LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      convertView = inflater.inflate(R.layout.row_filter_header_layout, null);
    }
    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

    TextView text = (TextView) convertView.findViewById(R.id.tv_filter_header);

    TextView count = (TextView) convertView.findViewById(R.id.tv_filter_header_count);
    View divider = convertView.findViewById(R.id.dvdheader);

    text.setText(context.getResources().getString(filterGroup.getLabelId()));
    text.setLayoutParams(layoutParams);
    // A header looks selected if the group is selected or just expanded, but it turns bold and
    // drops its divider only when both hold.
    text.setSelected(filterGroup.isSelected() || isExpanded);
    if (filterGroup.isSelected() && isExpanded) {
      text.setTypeface(null, Typeface.BOLD);
      divider.setVisibility(View.GONE);
    }
    else {
      text.setTypeface(null, Typeface.NORMAL);
      divider.setVisibility(View.VISIBLE);
    }

    // A group's own count sits in its inner table under its own label id. Example: for a group
    // with label G and inner table {G: 12}, the header shows formatCompactNumber(12), a stored 0
    // becomes a blank, and a missing entry leaves the text as it was.
    if (countsByGroup.size() > 0 && countsByGroup.get(filterGroup.getLabelId()) != null && countsByGroup.get(filterGroup.getLabelId()).get(filterGroup.getLabelId()) != null) {
      if (countsByGroup.get(filterGroup.getLabelId()).get(filterGroup.getLabelId()) > 0) {
        count.setText(UtilityFunctions.formatCompactNumber(countsByGroup.get(filterGroup.getLabelId()).get(filterGroup.getLabelId())));
      }
      else {
        count.setText(" ");
      }

    }

    return convertView;
  }

  @Override
  public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
    final FilterItem filterChild = (FilterItem) getChild(groupPosition, childPosition);

    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Inflates a fresh row on every call instead of reusing convertView.
    convertView = inflater.inflate(R.layout.row_filter_child_layout, null);
    TextView childText = (TextView) convertView.findViewById(R.id.tv_filter_child);
    childText.setText(context.getResources().getString(filterChild.getLabelId()));
    // A child is highlighted only while both it and its parent group are selected.
    childText.setSelected(((FilterItem) getGroup(groupPosition)).isSelected() && filterChild.isSelected());
    ImageView hierarchy = (ImageView) convertView.findViewById(R.id.iv_hierarchy);
    ImageView hierarchyLast = (ImageView) convertView.findViewById(R.id.iv_hierarchy_last);
    View divider = convertView.findViewById(R.id.dvdChild);

    if (((FilterItem) getGroup(groupPosition)).isSelected() && filterChild.isSelected()) {
      childText.setTypeface(null, Typeface.BOLD);
    }
    else {
      childText.setTypeface(null, Typeface.NORMAL);
    }

    // The last child shows the end connector and a closing divider, and other children show the
    // through connector with no divider.
    if (isLastChild) {
      hierarchyLast.setVisibility(View.VISIBLE);
      divider.setVisibility(View.VISIBLE);
      hierarchy.setVisibility(View.GONE);
    }
    else {
      hierarchyLast.setVisibility(View.GONE);
      hierarchy.setVisibility(View.VISIBLE);
      divider.setVisibility(View.GONE);
    }

    TextView count = (TextView) convertView.findViewById(R.id.tv_filter_header_count);

    // Child counts live in the parent group's inner table under the child's label id, and zero
    // again shows as a blank.
    if (countsByGroup.size() > 0 && countsByGroup.get(((FilterItem) getGroup(groupPosition)).getLabelId()) != null
        && countsByGroup.get(((FilterItem) getGroup(groupPosition)).getLabelId()).get(filterChild.getLabelId()) != null) {
      if (countsByGroup.get(((FilterItem) getGroup(groupPosition)).getLabelId()).get(filterChild.getLabelId()) > 0) {
        count.setText(UtilityFunctions.formatCompactNumber(countsByGroup.get(((FilterItem) getGroup(groupPosition)).getLabelId()).get(filterChild.getLabelId())));
      }
      else {
        count.setText(" ");
      }

    }
    return convertView;
  }

  @Override
  public boolean isChildSelectable(int groupPosition, int childPosition) {
    return true;
  }

  @Override
  public boolean areAllItemsEnabled() {
    return true;
  }

  @Override
  public boolean isEmpty() {
    return false;
  }

  @Override
  public void onGroupExpanded(int groupPosition) {

  }

  @Override
  public void onGroupCollapsed(int groupPosition) {
  }

  @Override
  public long getCombinedChildId(long groupId, long childId) {
    return 0;
  }

  @Override
  public long getCombinedGroupId(long groupId) {
    return 0;
  }

  /**
   * Marks the group and, when childPosition is zero or more and the group has children, that
   * child; passing -1 touches only the group. Other items keep their flags, so clearing an earlier
   * choice is up to the caller. Nothing happens when there are no groups.
   */
  public void setChecked(int groupPosition, int childPosition, boolean isChecked) {
    if (groups.size() > 0) {

      ((FilterItem) getGroup(groupPosition)).setSelected(isChecked);
      if (getChildrenCount(groupPosition) > 0 && childPosition > -1) {
        ((FilterItem) getChild(groupPosition, childPosition)).setSelected(isChecked);

      }
      notifyDataSetChanged();

    }

  }
}
