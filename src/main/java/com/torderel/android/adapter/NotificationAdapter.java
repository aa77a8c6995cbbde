/*
 * Binds notification list rows: the background shows whether the item is read, the message is
 * rendered from HTML, and tapping the time label pops up a tooltip with the full formatted date. A
 * row tap is routed by objectType, either to the first user's profile or to a work detail screen,
 * and some taps first send a read request with a ReadCallback. On success that callback finds the
 * matching item in the shared notifications list and sets isRead. It then calls
 * notifyDataSetChanged, so getView runs bindView again and the row is redrawn with the read
 * background.
 */
package com.torderel.android.adapter;

import android.content.Context;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.equiis.collaborator.R;
import com.torderel.android.ServerTime;
import com.torderel.android.WBApplication;
import com.torderel.android.api.ApiRequests;
import com.torderel.android.api.ResponseCallback;
import com.torderel.android.model.ApiError;
import com.torderel.android.model.NotificationItem;
import com.torderel.android.model.UserProfile;
import com.torderel.android.ui.helper.ActivityLauncher;
import com.torderel.android.ui.view.ThumbnailImageView;
import com.torderel.android.ui.view.ViewUtils;
import com.torderel.android.util.DateUtils;
import com.torderel.android.util.Tooltips;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONObject;

public class NotificationAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater = null;
    private com.android.volley.toolbox.ImageLoader imageLoader;
    private ArrayList<NotificationItem> notifications;


	public NotificationAdapter(Context context, ArrayList<NotificationItem> notifications) {
		this.context = context;
        this.notifications =notifications;
		inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = WBApplication.getInstance().getImageLoader();
	}

    public View bindView(View view, boolean isPositive, final NotificationItem item, com.android.volley.toolbox.ImageLoader imageLoader) {

        // Takes the first user only when userCount is positive, so with userCount 0 the user is
        // null. The thumbnail is then set for null, and the profile branch of the row click opens
        // nothing.
        final UserProfile user=item.userCount>0? item.users.get(0):null;


        // Both branches set a background because rows are recycled; without the read branch, a
        // reused unread row would keep the unread colour.
        if (item.isRead) {
            view.setBackgroundResource(R.color.white);
        } else {
            view.setBackgroundResource(R.color.wb_message_unread_background);
        }

        TextView notificationsText = (TextView) ViewUtils.findCachedView(view, R.id.notifications_text);
        final TextView timeOfNotificationText = (TextView) ViewUtils.findCachedView(view, R.id.tv_time_of_notification);
        // The listener is replaced on every bind so that it captures the current item; a recycled
        // row would otherwise show the previous item's date.
        timeOfNotificationText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Parses the server timestamp with ServerTime, then formats it with
                // DateUtils.DISPLAY_DATE_FORMAT. Any "AM" or "PM" in the result is lower-cased, so
                // a text ending in "PM" ends in "pm" instead.
                String sentTime = item.lastReceivedDate;
                String date = new SimpleDateFormat(DateUtils.DISPLAY_DATE_FORMAT).
                        format(ServerTime.parseDateTime(sentTime).getTime());
                // build() always gives the tooltip its arrow corner.
                Tooltips.newBuilder(context)
                        .setText(date.replace("AM","am").replace("PM","pm")).setTextSize(14.0F)
                        .build()
                        .setSpacing(10)
                        .show(v);
            }
        });
        ThumbnailImageView notificationsImage = (ThumbnailImageView) view.findViewById(R.id.notifications_image);

            // Both views are made visible on every bind, whatever state a recycled row was left
            // in.
            notificationsText.setVisibility(View.VISIBLE);
            notificationsImage.setVisibility(View.VISIBLE);

        // The message is treated as HTML, so tags in it become styling rather than literal text.
        notificationsText.setText(Html.fromHtml(item.message));
        timeOfNotificationText.setText(item.getFormattedDate());


        notificationsImage.setThumbnailImageForUser(user);


        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // For "rapport" and "profile" items, a read request is sent only when
                // notificationType is "recommendation" and the item is unread. The profile opens
                // whenever a user exists, whether or not a request was sent.
                if(item.objectType.equals("rapport") || item.objectType.equals("profile")){
                    if (item.notificationType.equals("recommendation"))
                            if (!item.isRead) {
                                // The index goes to the API as a string. The same index, kept as a
                                // long, lets ReadCallback find the item again when the request
                                // succeeds.
                                ApiRequests.setNotificationsRead(item.index + "", context, new ReadCallback(item.index));
                            }
                    if (user != null) {
                        ActivityLauncher.openUserProfile(user.getAlias(), true, context);
                    }
                }
                else if(item.objectType.equals("work")){
                    // Work items are always marked read when unread, whatever their
                    // notificationType, and then open the detail screen for objectId.
                    if (!item.isRead) {
                        ApiRequests.setNotificationsRead(item.index + "", context, new ReadCallback(item.index));
                    }
                    ActivityLauncher.openActionDetail(item.objectId, context);
                }
                Log.e("wbdev_not", item.objectType);
            }
        });

		return view;
	}

	/**
	 * onSuccess flags the local item as read; onError only forwards the ApiError to onResponse.
	 */
	private class ReadCallback implements ResponseCallback
	{

		/**
		 * Matched against NotificationItem.index, not against a list position.
		 */
		long notificationId = 0;

		public ReadCallback(long notificationId)
		{
			this.notificationId = notificationId;
		}

        @Override
        public void onSuccess(Object myObj) {
            // The success payload is cast to JSONObject, so the request must deliver a JSON
            // object.
            markAsRead((JSONObject) myObj);
        }

        public void onResponse(ApiError error)
        {
        }

        @Override
        public void onError(Object myObj) {
            ApiError apiError = (ApiError) myObj;
            onResponse(apiError);
        }

		public void markAsRead(JSONObject response)
			{
				// Linear scan that stops at the first item whose index matches; later items with
				// the same index stay unchanged.
				for (int i = 0; i < notifications.size(); i++)
				{
					if (notifications.get(i).index == notificationId)
					{
						notifications.get(i).isRead = true;
						break;
					}
				}
				// Runs even when no item matched, so the list is redrawn on every successful
				// response.
				notifyDataSetChanged();

				// The "message" key only decides whether a debug line is logged; it does not
				// affect the read flag.
				if (response.has("message"))
				{
					Log.d("notification_set_read", " notification read successfully");
				}

			}
		}


	@Override
	public int getCount() {
		return notifications.size();
	}

	@Override
	public Object getItem(int position) {
		return notifications.get(position);
	}

	@Override
	public long getItemId(int position) {
		// indexOf returns the first equal element, so the id is the item's position unless an
		// earlier element is equal to it.
		return notifications.indexOf(getItem(position));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final NotificationItem item = notifications.get(position);
		// Reuses the recycled row when there is one. Otherwise it inflates against the parent
		// without attaching, so the row gets the list's layout params.
		View view = (convertView != null) ? convertView
				: inflater.inflate(R.layout.list_item_notifications, parent, false);
		return bindView(view, true, item, imageLoader);

	}
}
