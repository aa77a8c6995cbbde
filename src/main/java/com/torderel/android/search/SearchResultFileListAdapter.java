/*
 * Shows file search results as list rows and turns row taps into file selections. The adapter
 * keeps the same FileEntry list it hands to LoadMoreAdapter. It binds each entry's thumbnail or
 * type icon, name, size and team into a SearchResultFileHolder, and passes footer positions to
 * bindFooter. Each holder is an inner class, so its click handler reads the adapter's list, the
 * optional PagingController that maps list positions to entry indexes, and the ModelListener that
 * receives the chosen entry. Only fully uploaded entries are forwarded on tap, and only their
 * names use the normal colour.
 */
package com.torderel.android.search;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.equiis.collaborator.R;
import com.torderel.android.adapter.AttachmentsAdapter;
import com.torderel.android.adapter.LoadMoreAdapter;
import com.torderel.android.adapter.FooterViewHolder;
import com.torderel.android.ui.callbacks.ModelListener;
import com.torderel.android.ui.view.ThumbnailImageView;

import java.util.ArrayList;

import sectioned.recycler.adapter.SectionManager;

public class SearchResultFileListAdapter extends LoadMoreAdapter {
    private static final String logTag = SearchResultFileListAdapter.class.getSimpleName();
    private int highlightColor;
    private int normalColor;
    /**
     * Same list object passed to super, so entries the owner adds or clears are seen here and by
     * LoadMoreAdapter alike.
     */
    private ArrayList<FileEntry> items2;
    ModelListener clickListener;
    /**
     * Null when the three-argument constructor is used; tap positions are then used as list
     * indexes unchanged.
     */
    private SectionManager.PagingController selectionListener;

    public SearchResultFileListAdapter(ArrayList<FileEntry> items, View footerView, ModelListener listener) {
        super(items, footerView);
        items2 = items;
        clickListener = listener;
        // Colours are resolved once. Fully uploaded files get normalColor and the rest get
        // highlightColor.
        Context context = footerView.getContext();
        normalColor = context.getResources().getColor(R.color.black);
        highlightColor = context.getResources().getColor(R.color.red);
    }

    public SearchResultFileListAdapter(ArrayList<FileEntry> items, View footerView, ModelListener listener,
            SectionManager.PagingController selectionListener) {
        this(items, footerView, listener);
        this.selectionListener = selectionListener;
    }

    @Override
    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent) {
        // Inflating with a null parent means the layout_ attributes on the row's root view are not
        // applied against the RecyclerView.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_search_result_file, null);
        SearchResultFileHolder holder = new SearchResultFileHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int rawPosition) {
        if (holder instanceof SearchResultFileHolder) {
            SearchResultFileHolder fileHolder = (SearchResultFileHolder) holder;
            // rawPosition is read directly as an index into items2; any holder that is not a file
            // row is handled as the footer below.
            FileEntry commentEntry = items2.get(rawPosition);

            // With a thumbnail URL, the extension icon is only the fallback handed to
            // loadSizedImage.
            if(!TextUtils.isEmpty(commentEntry.getThumbnailUrl())) {
                Integer drawable = R.drawable.ic_unknown;
                if (!TextUtils.isEmpty(commentEntry.getFileType())) {
                    // Type keys are lower-cased and trimmed before lookup, so a type of " PDF "
                    // looks up "pdf"; an empty or unmatched type leaves ic_unknown as the
                    // fallback.
                    String popKey = commentEntry.getFileType().toLowerCase().trim();
                    if (AttachmentsAdapter.EXTENSION_ICONS.containsKey(popKey)) {
                        drawable = AttachmentsAdapter.EXTENSION_ICONS.get(popKey);
                    }
                }
                fileHolder.ivImage.loadSizedImage(commentEntry, drawable);
            } else if (!TextUtils.isEmpty(commentEntry.getFileType())) {
                String popKey = commentEntry.getFileType().toLowerCase().trim();
                if (AttachmentsAdapter.EXTENSION_ICONS.containsKey(popKey)) {
                    fileHolder.ivImage.setImageResource(AttachmentsAdapter.EXTENSION_ICONS.get(popKey));
                } else {
                    fileHolder.ivImage.setImageResource(R.drawable.ic_unknown);
                }
            } else {
                fileHolder.ivImage.setImageResource(R.drawable.ic_unknown);
            }

            fileHolder.tvName.setText(commentEntry.getName());
            fileHolder.tvSize.setText(commentEntry.getSizeLabel());
            // isFullyUploaded reports whether the file is fully uploaded, and that choice drives
            // the name colour.
            boolean isFullyUploaded = commentEntry.isFullyUploaded();
            fileHolder.tvName.setTextColor(isFullyUploaded ? normalColor: highlightColor);

            // Both branches set visibility, so a recycled holder never keeps the previous entry's
            // team row showing.
            if (commentEntry.getTeam() != null) {
                fileHolder.teamName.setVisibility(View.VISIBLE);
                fileHolder.teamName.setText(commentEntry.getTeam().getName());
            } else {
                fileHolder.teamName.setVisibility(View.GONE);
            }
        } else {
            // The cast assumes the only other holder type this adapter produces is a
            // FooterViewHolder.
            bindFooter((FooterViewHolder)holder, rawPosition);
        }
    }

    /**
     * Non-static so the click handler can reach items2, selectionListener and clickListener of the
     * enclosing adapter.
     */
    public class SearchResultFileHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.tv_attachment_name) TextView tvName;
        @BindView(R.id.tv_attachment_size) TextView tvSize;
        @BindView(R.id.tv_team_name) TextView teamName;
        @BindView(R.id.iv_attachment_img) ThumbnailImageView ivImage;

        public SearchResultFileHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick (View view) {
                    // getAdapterPosition returns -1 (RecyclerView.NO_POSITION) when the row is not
                    // bound to a position, such as during a pending layout; that case falls
                    // through to the warning.
                    int position = getAdapterPosition();
                    // Map the position in the sectioned list to the position in the file list
                    if(selectionListener != null) {
                        position = selectionListener.getItemPosition(position);
                    }
                    // -1 means no row was resolved. A resolved entry reaches clickListener only
                    // when isFullyUploaded returns true; otherwise the click does nothing.
                    if(position != -1) {
                        FileEntry selectedEntry = items2.get(position);
                        boolean isFullyUploaded = selectedEntry.isFullyUploaded();
                        if(isFullyUploaded) {
                            clickListener.onFileSelected(selectedEntry);
                        }
                    } else {
                        Log.w(logTag, "No position clicked!!");
                    }
                }
            });
        }
    }
}
