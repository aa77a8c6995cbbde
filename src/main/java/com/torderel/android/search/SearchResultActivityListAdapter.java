/*
 * Adapts a MessageList of activity search results to a RecyclerView that has a load-more footer
 * from LoadMoreAdapter. createItemViewHolder inflates one result row, and onBindViewHolder fills
 * it from the MessageItem at the bound position or passes any other holder to the footer binding.
 * A row click reads the holder position, remaps it through a SectionManager paging controller when
 * one is set, and reports the matching MessageItem to the ListingListener.
 */
package com.torderel.android.search;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import sectioned.recycler.adapter.SectionManager;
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
import com.android.volley.toolbox.ImageLoader;
import com.torderel.android.WBApplication;
import com.torderel.android.adapter.LoadMoreAdapter;
import com.torderel.android.adapter.FooterViewHolder;
import com.torderel.android.listings.MessageItem;
import com.torderel.android.model.ContactMember;
import com.torderel.android.model.MessageList;
import com.torderel.android.ui.callbacks.ListingListener;
import com.torderel.android.ui.view.ThumbnailImageView;
import com.torderel.android.util.StyledTextBuilder;

public class SearchResultActivityListAdapter extends LoadMoreAdapter {
  private static final String TAG = ResultActivitiesViewHolder.class.getSimpleName();
  private MessageList results;
  private Context context;
  private ListingListener clickListener;
  private ImageLoader imageCache;
  private SectionManager.PagingController pagingController;

  public SearchResultActivityListAdapter(Context context, MessageList results, ListingListener listener, View loadMoreView) {
    // The message list from results goes to LoadMoreAdapter, while results itself is kept so that
    // bind and click lookups call results.getMessages() each time.
    super(results.getMessages(), loadMoreView);
    this.results = results;
    this.context = context;
    clickListener = listener;
    this.imageCache = WBApplication.getInstance().getImageLoader();
  }

  public SearchResultActivityListAdapter(FragmentActivity activity, MessageList resultList,
                                         ListingListener clickListener,
                                         View mSwipeRefreshLayout,
                                         SectionManager.PagingController pagingController) {
    // With the four-argument constructor pagingController stays null, and clicks use the raw
    // adapter position.
    this(activity, resultList, clickListener, mSwipeRefreshLayout);
    this.pagingController = pagingController;
  }

  @Override
  public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent) {
    Context context = parent.getContext();
    LayoutInflater inflater = LayoutInflater.from(context);
    View contactView = inflater.inflate(R.layout.row_result_activities, parent, false);
    return new ResultActivitiesViewHolder(contactView);
  }

  public class ResultActivitiesViewHolder extends RecyclerView.ViewHolder {
    @BindView(R.id.tv_result_activities_by_title)
    TextView byTitle;
    @BindView(R.id.tv_result_activities_reader)
    TextView reader;
    @BindView(R.id.tv_result_activities_date)
    TextView date;
    @BindView(R.id.tv_result_activities_message_body)
    TextView messageBody;
    @BindView(R.id.tv_result_activities_description)
    TextView description;
    @BindView(R.id.iv_thumbnail)
    ThumbnailImageView thumbnail;

    public ResultActivitiesViewHolder(View itemView) {
      super(itemView);
      ButterKnife.bind(this, itemView);

      itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // getAdapterPosition returns -1 (RecyclerView.NO_POSITION) while the holder has no bound
          // position, for example during a pending layout after a removal.
          int clickedPosition = getAdapterPosition();
          // Map the holder position through the paging controller when one is set
          if(pagingController != null) clickedPosition = pagingController.getItemPosition(clickedPosition);
          // The check runs after remapping, so it catches -1 from the holder as well as any -1 the
          // controller returns.
          if (clickedPosition != -1) {
            MessageItem clickedItem = results.getMessages().get(clickedPosition);
            clickListener.onItemClick(clickedItem);
          } else {
            Log.w(TAG, "No position clicked!!");
          }
        }
      });
    }
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    if (holder instanceof ResultActivitiesViewHolder) {
      ResultActivitiesViewHolder viewHolder = (ResultActivitiesViewHolder) holder;
      MessageItem item = results.getMessages().get(position);
      ContactMember user = item.getPoster();
      String title;

      // Type codes "ch" and "m" give the title "Comment". Other types use the alias text when an
      // alias exists, otherwise "Event" for "e" and "Task" for every other code. For example, an
      // item of type "e" with no alias shows "Event by " followed by the poster's full name.
      // getTypeCode must not be null, because equals is called on it.
      if (item.getTypeCode().equals("ch") || item.getTypeCode().equals("m")) {
        title = "Comment";
      } else {
        if (item.getAlias() != null) {
          title = item.getAlias().getMessageText();
        } else {
          title = item.getTypeCode().equals("e") ? "Event" : "Task";
        }
      }

      StyledTextBuilder builder = new StyledTextBuilder();
      builder.append(title);

      // An item without a poster shows the title alone.
      if (user != null) {
        builder.append(" by ");
        builder.append(user.getFullName());
      }

      viewHolder.byTitle.setText(builder);
      viewHolder.reader.setText(item.getTeamSpan());
      viewHolder.date.setText(item.getFormattedDate());

      String messageBody = null;

      // The headline prefers the trimmed display title and falls back to the parent subject. When
      // both are empty the view is set to GONE so it takes no space. getDisplayTitle must not
      // return null, because toString is called on it.
      if(!TextUtils.isEmpty(item.getDisplayTitle().toString())) {
        messageBody = item.getDisplayTitle().toString().trim();
      } else if (!TextUtils.isEmpty(item.getParentSubject())) {
        messageBody = item.getParentSubject();
      }

      // Visibility is set on both branches because a recycled holder keeps the visibility left by
      // its previous item.
      if(!TextUtils.isEmpty(messageBody)) {
        String span = net.nightwhistler.htmlspanner.TextUtil.replaceHtmlEntities(messageBody, true);
        viewHolder.messageBody.setText(span);
        viewHolder.messageBody.setVisibility(View.VISIBLE);
      } else {
        viewHolder.messageBody.setVisibility(View.GONE);
      }

      // The same variable is reused for the description, which follows the same entity replacement
      // and the same rule of hiding the view when empty.
      messageBody = item.getMessageBody();

      if(!TextUtils.isEmpty(messageBody)) {
        String span = net.nightwhistler.htmlspanner.TextUtil.replaceHtmlEntities(messageBody, true);
        viewHolder.description.setText(span);
        viewHolder.description.setVisibility(View.VISIBLE);
      } else {
        viewHolder.description.setVisibility(View.GONE);
      }

      viewHolder.thumbnail.setThumbnailImageForUser(user);

    } else {
      // Every holder that is not a result row is cast to FooterViewHolder, so a holder of any
      // third type would fail here with a ClassCastException.
      bindFooter((FooterViewHolder) holder, position);
    }
  }
}
