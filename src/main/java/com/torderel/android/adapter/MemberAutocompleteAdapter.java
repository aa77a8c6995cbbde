/*
 * Backs a token autocomplete field whose suggestions mix Contact and HashTag items, both drawn in
 * the same person_layout row. getView picks the look from the item's runtime type: a contact shows
 * a name or an email and a user or team thumbnail, while a hashtag shows only its text. Which
 * items stay among the suggestions is left to subclasses through keepObject.
 */
package com.torderel.android.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.equiis.collaborator.R;
import com.tokenautocomplete.FilteredArrayAdapter;
import com.torderel.android.WBApplication;
import com.torderel.android.model.Contact;
import com.torderel.android.model.HashTag;
import com.torderel.android.model.WBTeam;
import com.torderel.android.ui.view.ThumbnailImageView;
import com.torderel.android.ui.view.ViewUtils;

import java.util.List;

public abstract class MemberAutocompleteAdapter extends FilteredArrayAdapter
{

	private LayoutInflater inflater;
	private com.android.volley.toolbox.ImageLoader imageLoader;
	private com.android.volley.toolbox.ImageLoader.ImageListener thumbnailRequest;
	/**
	 * Only logged and reset to false in getView; nothing in this class sets it to true.
	 */
	private boolean needsInflate = false;

	public MemberAutocompleteAdapter(Context context, int resource, List objects)
	{
		super(context, resource, objects);
		imageLoader = WBApplication.getInstance().getImageLoader();
		thumbnailRequest = com.android.volley.toolbox.ImageLoader.getImageListener(new ImageView(context), 0, 0);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public void notifyDataSetChanged()
	{
		super.notifyDataSetChanged();
	}

	/**
	 * The row position doubles as the id.
	 */
	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView;
		Log.d("autocomplete", "getView call : " + position + ", isNeedToInflateAgain : " + needsInflate);
		final Object item = getItem(position);

		// Both item kinds share one layout, so a recycled row may have been drawn for the other
		// kind. Each branch therefore sets the visibility of the thumbnail and the email view
		// itself.
		if (item instanceof Contact)
		{
			if (view == null)
			{
				view = inflater.inflate(R.layout.person_layout, parent, false);
			}

			TextView displayName = (TextView) ViewUtils.findCachedView(view, R.id.autocomplete_tv_member_name);
			TextView email = (TextView) ViewUtils.findCachedView(view, R.id.autocomplete_tv_member_email);

			// The name takes precedence, and the email is shown only when the name is empty. The
			// check uses getFirstName, but the text shown comes from getDisplayName.
			if (TextUtils.isEmpty(((Contact) item).getFirstName()))
			{
				displayName.setVisibility(View.GONE);
				if (TextUtils.isEmpty(((Contact) item).getEmail()))
				{
					email.setVisibility(View.GONE);
				}
				else
				{
					email.setVisibility(View.VISIBLE);
					email.setText(((Contact) item).getEmail());
				}
			}
			else
			{
				email.setVisibility(View.GONE);
				displayName.setVisibility(View.VISIBLE);
				displayName.setText(((Contact) item).getDisplayName());
			}

			ThumbnailImageView mainImage = (ThumbnailImageView) ViewUtils.findCachedView(view,
					R.id.autocomplete_iv_member_thumb);
			mainImage.setVisibility(View.VISIBLE);
			// A contact with an empty getAlias2 loads as a user image with the "_6a" argument.
			// Otherwise a temporary WBTeam carrying only the contact's thumbnail URL is loaded as
			// a team image.
			if (TextUtils.isEmpty(((Contact) item).getAlias2()))
				mainImage.loadUserImage((Contact) item, "_6a");
			else
			{
				WBTeam team = new WBTeam();
				team.setThumbnailUrl(((Contact) item).getThumbnailUrl());
				mainImage.loadTeamImage(team, WBApplication.getInstance(), null);
			}
		}
		else if (item instanceof HashTag)
		{

			if (view == null)
				view = inflater.inflate(R.layout.person_layout, parent, false);

			View mainImage = ViewUtils.findCachedView(view, R.id.autocomplete_iv_member_thumb);
			mainImage.setVisibility(View.GONE);

			View email = ViewUtils.findCachedView(view, R.id.autocomplete_tv_member_email);
			email.setVisibility(View.GONE);

			TextView displayName = (TextView) ViewUtils.findCachedView(view, R.id.autocomplete_tv_member_name);
			displayName.setVisibility(View.VISIBLE);
			// Setting an empty string when the text is empty clears any name left over from the
			// recycled row.
			if (!TextUtils.isEmpty(((HashTag) item).getText()))
				displayName.setText(((HashTag) item).getText());
			else
				displayName.setText("");
		}

		needsInflate = false;

		// An item that is neither a Contact nor a HashTag falls through with convertView returned
		// unchanged, which is null when no view is being recycled.
		return view;
	}

	/**
	 * Subclasses decide whether item stays among the suggestions for the typed keyword.
	 */
	@Override
	protected abstract boolean keepObject(Object item, String keyword);
}
