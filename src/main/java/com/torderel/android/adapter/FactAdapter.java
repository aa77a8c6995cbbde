/*
 * Lists Fact tag and value pairs, one row_fact row each, with the tag and its value in two text
 * views cached through a holder stored as the row's tag.
 */
package com.torderel.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.equiis.collaborator.R;
import com.torderel.android.model.Fact;
import com.torderel.android.ui.view.SnackbarHelper;

import java.util.List;

public class FactAdapter extends BaseAdapter
{
    private SnackbarHelper helper;
    private List<Fact> facts;
    private Context context;

    /**
     * context must be an Activity, since it is cast to one for the SnackbarHelper.
     */
    public FactAdapter(Context context, List<Fact> facts)
    {
        super();
        this.facts = facts;
        this.context = context;
        helper = new SnackbarHelper((Activity)context);
    }

    public int getCount()
    {
        return facts.size();
    }

    public Object getItem(int position)
    {
        return facts.get(position);
    }

    /**
     * The id is the first index holding an element equal to this one. With duplicate facts (by
     * equals), a later duplicate reports the earlier index; without duplicates the id equals
     * position.
     */
    public long getItemId(int position)
    {
        return facts.indexOf(getItem(position));
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        View v = convertView;
        FactViewHolder viewHolder;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService
                (Activity.LAYOUT_INFLATER_SERVICE);
        if(v != null)
        {
            viewHolder = (FactViewHolder) v.getTag();
        }
        else
        {
            // With no parent given, the layout_ attributes on the row's root element are not
            // applied.
            v = inflater.inflate(R.layout.row_fact, null);
            viewHolder = new FactViewHolder();
            viewHolder.name = (TextView) v.findViewById(R.id.txtTagName);
            viewHolder.value = (TextView) v.findViewById(R.id.txtTagValue);
            v.setTag(viewHolder);
        }
        Fact item = (Fact) getItem(position);
        viewHolder.name.setText(item.getTag());
        viewHolder.value.setText(item.getTagValue());
        return v;
    }
    public static class FactViewHolder
    {
        TextView name;
        TextView value;
    }
}
