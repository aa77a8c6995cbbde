/*
 * Shows a paged list of companies in a RecyclerView, leaving paging and the footer row to
 * LoadMoreAdapter. createItemViewHolder inflates a row, and its holder wires the tap.
 * onBindViewHolder fills the name, location, description and thumbnail from the same CompanyList
 * given to the superclass. A tap reports the item's index to the CompanyClickListener, first
 * passed through the optional PagingController when one was supplied.
 */
package com.torderel.android.search;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.equiis.collaborator.R;
import com.torderel.android.adapter.LoadMoreAdapter;
import com.torderel.android.adapter.FooterViewHolder;
import com.torderel.android.model.CompanyList;
import com.torderel.android.model.WBCompany;
import com.torderel.android.ui.view.ThumbnailImageView;

import sectioned.recycler.adapter.SectionManager;

public class CompanyAdapter extends LoadMoreAdapter {

    private Context context;
    /**
     * The same CompanyList handed to the superclass constructor. onBindViewHolder reads items from
     * it by the position it receives.
     */
    private CompanyList companies;
    private CompanyClickListener clickListener;
    /**
     * Null when the four-argument constructor is used, in which case tapped positions reach the
     * listener unchanged.
     */
    private SectionManager.PagingController positionMapper;

    /**
     * Receives the index of the tapped company. It differs from the holder's adapter position only
     * when a PagingController is set.
     */
    public interface CompanyClickListener {
        void onItemClick(int position);
    }

    public CompanyAdapter(Context context, CompanyList companies, View loadMoreView, CompanyClickListener listener) {
        super(companies,loadMoreView);
        this.context = context;
        this.companies = companies;
        this.clickListener = listener;
    }

    /**
     * Use this constructor when rows are laid out in sections, so that each tap goes through
     * PagingController.getItemPosition before reaching the listener.
     */
    public CompanyAdapter(Context context, CompanyList companies, View loadMoreView, CompanyClickListener listener, SectionManager.PagingController positionMapper) {
        this(context, companies, loadMoreView, listener);
        this.positionMapper = positionMapper;
    }

    public class CompanyViewHolder extends RecyclerView.ViewHolder
    {
        TextView name;
        TextView location;
        TextView description;

        ThumbnailImageView profileImage;

        public CompanyViewHolder (View v)
        {
            super(v);

            name = (TextView) v.findViewById(R.id.tv_company_name);
            location = (TextView) v.findViewById(R.id.tv_company_location);
            description = (TextView) v.findViewById(R.id.tv_company_desc);

            profileImage = (ThumbnailImageView)v.findViewById(R.id.img_company_profile);

            // One listener is created per holder. It reads getAdapterPosition at tap time, so it
            // still reports the right row after the holder has been rebound to another item.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Translate the list position into the data position when a mapper is set
                    int pos = getAdapterPosition();
                    if(positionMapper != null){
                        pos = positionMapper.getItemPosition(pos);
                    }
                    clickListener.onItemClick(pos);

                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.search_row_company_list,parent,false);
        return new CompanyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Footer holders from the superclass arrive here too. Any other holder type is left
        // untouched.
        if(holder instanceof CompanyViewHolder) {

            WBCompany company = companies.get(position);
            CompanyViewHolder companyVh = (CompanyViewHolder)holder;
            companyVh.name.setText(company.getName());

            // A location is shown only when it is non-empty, is not the text "null" in any letter
            // case, and is not blank once trimmed; for example, "  " or "NULL" hides the view.
            // Both branches set visibility because a recycled holder keeps the previous row's
            // state.
            if(!TextUtils.isEmpty(company.getLocation())
                    && !company.getLocation().equalsIgnoreCase("null")
                    && !TextUtils.isEmpty(company.getLocation().trim())) {
                companyVh.location.setVisibility(View.VISIBLE);
                companyVh.location.setText(company.getLocation());
            }else {
                companyVh.location.setVisibility(View.GONE);
            }

            // Same rule as the location, except that the "null" test is case-sensitive, so a
            // description of "NULL" is displayed.
            if(!TextUtils.isEmpty(company.getDescription())
                    && !company.getDescription().equals("null")
                    && !TextUtils.isEmpty(company.getDescription().trim())) {
                companyVh.description.setVisibility(View.VISIBLE);
                companyVh.description.setText(company.getDescription());
            }else{
                companyVh.description.setVisibility(View.GONE);
            }

            companyVh.profileImage.setThumbnailImageForCompany(company);

        } else if(holder instanceof FooterViewHolder){
            bindFooter((FooterViewHolder)holder, position);
        }

    }

    /**
     * Empty: this adapter starts no extra loading of its own.
     */
    @Override
    public void onLoadMore() {

    }

}
