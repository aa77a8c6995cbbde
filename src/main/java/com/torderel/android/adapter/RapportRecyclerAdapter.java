/*
 * Shows rapports in a RecyclerView on top of LoadMoreAdapter, which receives the same list and a
 * view at construction. onBindViewHolder binds rapport rows with the same name, designation and
 * company rules as the list-view adapter, and hands footer holders to bindFooter. Each row's click
 * opens UserProfileActivity for that person's alias as a friend profile. It starts the activity
 * for a result with request code 2003, so the context must be an Activity.
 */
package com.torderel.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.equiis.collaborator.R;
import com.torderel.android.WBApplication;
import com.torderel.android.model.Rapport;
import com.torderel.android.ui.activity.UserProfileActivity;
import com.torderel.android.ui.view.ThumbnailImageView;
import com.torderel.android.util.StyledTextBuilder;

import java.util.List;

public class RapportRecyclerAdapter extends LoadMoreAdapter{

    private Context context;
    private  List<Rapport> rapports;
    private com.android.volley.toolbox.ImageLoader imageLoader;


    public RapportRecyclerAdapter(Context context, List<Rapport> rapports, View v) {
        // The same list reference is kept here, so positions bound below index into the list
        // LoadMoreAdapter was given.
        super(rapports,v);
        this.context = context;
        this.rapports=rapports;
        imageLoader = WBApplication.getInstance().getImageLoader();
    }





    @Override
    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent) {

        // Inflated with the parent but not attached, so RecyclerView can add it with the right
        // layout params.
        View v = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.row_rapport_layout, parent, false);
        return  new RapportViewHolder(v);

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(holder instanceof RapportViewHolder){
            // Only item holders index into rapports; footer positions take the other branch and
            // are never looked up in the list.
            final Rapport rapport=rapports.get(position);
            RapportViewHolder viewHolder=(RapportViewHolder)holder;

            // the name is drawn in the open-task colour (0xFF2875A7)
            if (!TextUtils.isEmpty(rapport.getFirstName()) && !TextUtils.isEmpty(rapport.getLastName()))
            {

                StyledTextBuilder stb = new StyledTextBuilder();
                stb.appendSpans(rapport.getFirstName() +" "+rapport.getLastName(), new ForegroundColorSpan(-14125657));
                viewHolder.nameText.setText(stb);

            }
            else if (!TextUtils.isEmpty(rapport.getFirstName()) || !TextUtils.isEmpty(rapport.getLastName()))
            {

                StyledTextBuilder stb = new StyledTextBuilder();
                // Only one of the names is non-empty here. An empty first name therefore gives
                // the last name alone.
                String displayName= !TextUtils.isEmpty(rapport.getFirstName())? rapport.getFirstName(): rapport.getLastName();

                stb.appendSpans(displayName, new ForegroundColorSpan(-14125657));
                viewHolder.nameText.setText(stb);

            }
            else
            {
                // Cleared so that a recycled holder does not keep another person's name.
                viewHolder.nameText.setText("");
            }

            if (!TextUtils.isEmpty(rapport.getDesignation()))
            {
                viewHolder.designationText.setVisibility(View.VISIBLE);
                viewHolder.designationText.setText(rapport.getDesignation());
            }
            else if (!TextUtils.isEmpty(rapport.getExtraInfo()))
            {
                viewHolder.designationText.setVisibility(View.VISIBLE);
                viewHolder.designationText.setText(rapport.getExtraInfo());
            }
            else
            {
                // Both outcomes set visibility, because holders are reused across positions.
                viewHolder.designationText.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(rapport.getCompanyName()))
            {
                viewHolder.companyText.setVisibility(View.VISIBLE);
                viewHolder.companyText.setText(rapport.getCompanyName());
            }
            else
            {
                viewHolder.companyText.setVisibility(View.GONE);
            }
            viewHolder.profileImage.setThumbnailImageForUser(rapport);

        }
        else if(holder instanceof FooterViewHolder){
            FooterViewHolder viewHolder=(FooterViewHolder)holder;
            bindFooter(viewHolder, position);
        }

    }


    public class RapportViewHolder extends RecyclerView.ViewHolder {

        TextView nameText, designationText, companyText;
        ThumbnailImageView profileImage;
        ImageView selectImage;

        /**
         * The click listener is attached once per holder, not on every bind.
         */
        public RapportViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.wb_rapport_name);
            designationText = (TextView) itemView.findViewById(R.id.wb_rapport_designation);
            companyText = (TextView) itemView.findViewById(R.id.wb_rapport_company);
            profileImage = (ThumbnailImageView) itemView.findViewById(R.id.wb_rapport_img_profile);
            selectImage = (ImageView) itemView.findViewById(R.id.rapport_selectimg);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the holder's current position at click time, so a recycled holder
                    // opens the profile now bound to it. The caller's onActivityResult receives
                    // the result under request code 2003.
                    Intent intent=new Intent(context, UserProfileActivity.class);
                    intent.putExtra("isFriendProfile", true);
                    intent.putExtra("profile_option", UserProfileActivity.UserProfileOption.VIEW_PROFILE);
                    intent.putExtra("user_alias",rapports.get(getAdapterPosition()).getAlias());
                    ((Activity)context).startActivityForResult(intent, 2003);


                }
            });


        }

    }

}
