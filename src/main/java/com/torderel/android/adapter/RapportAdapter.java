/*
 * Shows a list of rapports from PersonPage.getItems2(), casting each item to Rapport. A ViewHolder
 * stored in each row's tag avoids repeated view lookups. The name shows as "First Last", as
 * whichever single name is present, or as empty. The designation falls back to extraInfo and is
 * hidden when both are empty, and the company line is hidden when empty. Inflation uses the
 * application context, while the constructor's context has to be an Activity for the
 * SnackbarHelper cast.
 */
package com.torderel.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.equiis.collaborator.R;
import com.torderel.android.WBApplication;
import com.torderel.android.model.PersonPage;
import com.torderel.android.model.Rapport;
import com.torderel.android.ui.view.SnackbarHelper;
import com.torderel.android.ui.view.ThumbnailImageView;
import com.torderel.android.util.StyledTextBuilder;

public class RapportAdapter extends BaseAdapter {

	private Context context;
	private final int viewTypeA = 0;
	private final int viewTypeB = 1;
	private PersonPage rapports;
	private com.android.volley.toolbox.ImageLoader imageLoader;

    private SnackbarHelper colorHelper;

	public RapportAdapter(Context context, PersonPage rapports) {
		this.rapports = rapports;
		// The Context passed in is not stored; the application context is used for inflation
		// instead.
		this.context = WBApplication.getInstance().getApplicationContext();
		imageLoader = WBApplication.getInstance().getImageLoader();
		// A ClassCastException is thrown here unless the passed context is an Activity.
		colorHelper=new SnackbarHelper((Activity) context);

    }

	@Override
	public int getCount() {
		return rapports.getItems2().size();
	}

	@Override
	public Object getItem(int position) {
		return rapports.getItems2().get(position);
	}

	public static class ViewHolder {

		TextView nameText, designationText, companyText;
		ThumbnailImageView profileImage;
        ImageView selectImage;

	}

	@Override
	public long getItemId(int position) {
		return rapports.getItems2().indexOf(getItem(position));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewHolder holder;


		if (convertView != null) {
			// The tag is the ViewHolder set below when the row was created, so convertView must be
			// a row this adapter built.
			holder = (ViewHolder) convertView.getTag();
		}
		else {
			convertView = inflater.inflate(R.layout.row_rapport_layout, null);

			holder = new ViewHolder();

			holder.nameText = (TextView) convertView.findViewById(R.id.wb_rapport_name);
			holder.designationText = (TextView) convertView.findViewById(R.id.wb_rapport_designation);
			holder.companyText = (TextView) convertView.findViewById(R.id.wb_rapport_company);
			holder.profileImage = (ThumbnailImageView) convertView.findViewById(R.id.wb_rapport_img_profile);
            holder.selectImage = (ImageView) convertView.findViewById(R.id.rapport_selectimg);
			convertView.setTag(holder);

        }

		// Each entry of getItems2() must be a Rapport for this cast to succeed.
		final Rapport rapport = (Rapport) getItem(position);

		// the name is drawn in the open-task colour (0xFF2875A7)
		if (!TextUtils.isEmpty(rapport.getFirstName()) && !TextUtils.isEmpty(rapport.getLastName()))
		{


			StyledTextBuilder stb = new StyledTextBuilder();
			stb.appendSpans(rapport.getFirstName() +" "+rapport.getLastName(), new ForegroundColorSpan(-14125657));
			holder.nameText.setText(stb);

		}
		else if (!TextUtils.isEmpty(rapport.getFirstName()) || !TextUtils.isEmpty(rapport.getLastName()))
		{

			StyledTextBuilder stb = new StyledTextBuilder();
		// Only one of the names is set here, so show whichever one is not empty.
		String displayName= !TextUtils.isEmpty(rapport.getFirstName())? rapport.getFirstName(): rapport.getLastName();

			stb.appendSpans(displayName, new ForegroundColorSpan(-14125657));
			holder.nameText.setText(stb);

		}
		else
		{
			// Cleared explicitly so that a recycled row does not keep the previous person's name.
			holder.nameText.setText("");
		}

		if (!TextUtils.isEmpty(rapport.getDesignation()))
		{
			holder.designationText.setVisibility(View.VISIBLE);
			holder.designationText.setText(rapport.getDesignation());
		}
		else if (!TextUtils.isEmpty(rapport.getExtraInfo()))
		{
			holder.designationText.setVisibility(View.VISIBLE);
			holder.designationText.setText(rapport.getExtraInfo());
		}
		else
		{
			// Every branch sets visibility, because a recycled row may have had this view hidden
			// or shown.
			holder.designationText.setVisibility(View.GONE);
		}

		if (!TextUtils.isEmpty(rapport.getCompanyName()))
		{
			holder.companyText.setVisibility(View.VISIBLE);
			holder.companyText.setText(rapport.getCompanyName());
        }
		else
		{
			holder.companyText.setVisibility(View.GONE);
		}




		// The Rapport itself is passed as the user whose thumbnail is shown.
		holder.profileImage.setThumbnailImageForUser(rapport);


		return convertView;

	}

}
