package com.torderel.android.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.equiis.collaborator.R;

/**
 * Holder of the load-more footer row (R.layout.progress_bar_footer): a retry button, a progress
 * bar and the container whose padding LoadMoreAdapter adjusts.
 */
public class FooterViewHolder extends RecyclerView.ViewHolder {
    public Button retryButton;
    public ProgressBar progressBar;
    public View footerContainer;

    public FooterViewHolder(View itemView) {
        super(itemView);
        retryButton = (Button) itemView.findViewById(R.id.btn_list_retry);
        progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
        // The footer layout's root holds the button and the progress bar.
        footerContainer = itemView;
    }
}
