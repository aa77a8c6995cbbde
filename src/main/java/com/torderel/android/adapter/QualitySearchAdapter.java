/*
 * Drives an expandable list whose group labels key into a map of child entries, each a key and a
 * display value. Every group header forces its group open while it is drawn. Each child picks a
 * layout: a trailing "is_more" entry gets a "more" row, children under the tasks or checklists
 * groups get plain text rows, and all others become checkboxes. The checkboxes read and write the
 * shared selectedItems list through toggleSelection, with a cap of 20, and are disabled when their
 * value is in disabledItems. updateData swaps in new groups and children but keeps both selection
 * lists.
 */
package com.torderel.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.equiis.collaborator.R;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class QualitySearchAdapter extends BaseExpandableListAdapter {

    private final String logTag="WBQualitySearchAdapter";
    private Context context;
    private HashMap<String,List<AbstractMap.SimpleEntry<String,String>>> children;
    private ArrayList<String> groups,selectedItems,disabledItems;


    public QualitySearchAdapter(Context context, ArrayList<String> groups, HashMap<String,List<AbstractMap.SimpleEntry<String,String>>> children,ArrayList<String> selectedItems,ArrayList<String> disabledItems){

        this.context = context;
        this.groups = groups;
        this.children = children;
        this.selectedItems = selectedItems;
        this.disabledItems = disabledItems;
    }
    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Returns 0 when either collection is null, there are no groups, or the group's label has
        // no entry in the map. For example, a group "X" missing from children shows no rows.
        if(children != null && groups != null && groups.size() != 0 && children.get(groups.get(groupPosition)) != null)
            return children.get(groups.get(groupPosition)).size();
        else
            return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Unlike getChildrenCount this has no guards; it relies on the list only asking for
        // positions below that count.
        return children.get(groups.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition)
    {
        // Ids are plain positions and hasStableIds is false, so ids change whenever the data is
        // replaced.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        return childPosition;
    }

    @Override
    public boolean hasStableIds()
    {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        ExpandableListView eLV = (ExpandableListView) parent;
        // Expands the group every time its header is drawn, so a collapse by the user is undone on
        // the next redraw.
        eLV.expandGroup(groupPosition);

        String headerTitle = (String) getGroup(groupPosition);
        if (convertView == null)
        {
            LayoutInflater infalInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.row_quality_search_header, null);
        }

        // The header layout's root must itself be a TextView for this cast to work.
        TextView lblListHeader = (TextView) convertView;
        lblListHeader.setText(headerTitle);

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
       // This local name hides the children map field for the rest of the method.
       final AbstractMap.SimpleEntry<String,String> children= (AbstractMap.SimpleEntry<String, String>) getChild(groupPosition,childPosition);
        String headerTitle = (String) getGroup(groupPosition);


        // convertView is ignored and a fresh row is inflated for every child, so no checked state
        // or listener carries over from another child.
        LayoutInflater infalInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // "is_more" is special only in the last position; anywhere else it is shown like any other
        // child of its group.
        if (isLastChild && children.getKey().equals("is_more")) {

            convertView= infalInflater.inflate(R.layout.row_quality_search_textview_more, null);
        }


        else if (headerTitle.equals(context.getString(R.string.tasks))) {
            convertView= infalInflater.inflate(R.layout.row_quality_search_textview_task, null);

            TextView tasksManager = (TextView) convertView.findViewById(R.id.txtTaskQuality);
            tasksManager.setText(children.getValue());
        }
        else if (headerTitle.equals(context.getString(R.string.checklists))) {
            convertView= infalInflater.inflate(R.layout.row_quality_search_textview_checklist, null);

            TextView checklistManager = (TextView) convertView.findViewById(R.id.txtChecklistQuality);
            checklistManager.setText(children.getValue());
        }
        else {
            convertView = infalInflater.inflate(R.layout.row_quality_search_checkbox, null);

            ((CheckBox) convertView).setText(children.getValue());
            // The box is checked before the listener is attached, so restoring the state does not
            // add the value to selectedItems a second time.
            if(selectedItems.contains(children.getValue()))
                ((CheckBox) convertView).setChecked(true);
            ((CheckBox) convertView).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {

                    // at most 20 items may be selected
                    if(isChecked && selectedItems.size()>=20)
                        buttonView.setChecked(false);
                    else
                        toggleSelection(children.getValue(),isChecked);

                }
            });
        }
        // Only checkbox rows are disabled; text and "more" rows stay enabled even when their value
        // is listed.
        if(disabledItems.contains(children.getValue()) && convertView instanceof CheckBox)
            convertView.setEnabled(false);
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        return true;
    }

    /**
     * Only group and child references are replaced; selectedItems and disabledItems keep their
     * current contents.
     */
    public void updateData(ArrayList<String> myLabels, HashMap<String, List<AbstractMap.SimpleEntry<String, String>>> stringListHashMap) {

        groups=myLabels;
        children=stringListHashMap;
        notifyDataSetChanged();

    }

   /**
    * Adds on check and removes the first equal value on uncheck; removing a value that is absent
    * changes nothing. The returned list is the same object that was passed to the constructor.
    */
   public ArrayList<String> toggleSelection(String value, boolean isChecked)
   {
       if (isChecked)
           selectedItems.add(value);
       else
           selectedItems.remove(value);

       return selectedItems;
   }
}
