/*
 * Shows one row per holiday conflict, with the person's thumbnail, a sentence naming the holiday's
 * day, and two fields holding the chosen date and time. getView reuses row views through a tagged
 * holder, fills them from the DateConflict at that position, and stores the position on both edit
 * fields. A tap on either field is routed through onClick to the ConflictDateListener, with the
 * row index and the chosen date. The listener must be set with setListener before any row is
 * tapped.
 */
package com.torderel.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.equiis.collaborator.R;
import com.torderel.android.WBApplication;
import com.torderel.android.model.DateConflict;
import com.torderel.android.util.StyledTextBuilder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class DateConflictListAdapter extends BaseAdapter implements View.OnClickListener {

    private Context context;
    private List<DateConflict> conflicts;
    private com.android.volley.toolbox.ImageLoader imageLoader;
    private ConflictDateListener listener;
    private StyledTextBuilder formatter;
    /**
     * These patterns have no explicit locale or zone, so they format using the device defaults.
     */
    private SimpleDateFormat dayOfWeekFormat;
    private SimpleDateFormat monthFormat;
    private SimpleDateFormat isoDateFormat;
    private SimpleDateFormat timeFormat;
    private SimpleDateFormat dayFormat;
    private SimpleDateFormat yearFormat;

    public DateConflictListAdapter(Context context, List<DateConflict> conflicts) {
        super();
        this.context = context;
        this.conflicts = conflicts;
        imageLoader = WBApplication.getInstance().getImageLoader();
        dayOfWeekFormat = new SimpleDateFormat("E");
        monthFormat = new SimpleDateFormat("MMM");
        isoDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        timeFormat = new SimpleDateFormat("hh:mm a");
        dayFormat = new SimpleDateFormat("dd");
        yearFormat = new SimpleDateFormat("yyyy");
    }

    @Override
    public int getCount() {
        return conflicts.size();
    }

    @Override
    public Object getItem(int position) {
        return conflicts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports the same id of -1, so the list cannot tell rows apart by id.
        return -1;
    }

    public void setListener(ConflictDateListener listener) {
        this.listener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Recycled row views already carry their holder in the tag, so only a freshly inflated row
        // is bound with ButterKnife.
        ConflictUserHolder viewHolder = null;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.row_date_resolution, null);
            viewHolder = new ConflictUserHolder();
            ButterKnife.bind(viewHolder, convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ConflictUserHolder) convertView.getTag();
        }

        DateConflict dater = (DateConflict) getItem(position);
        // Timestamps are shifted by the default time zone offset before formatting
        Date originalDate = new Date(dater.getDates().getDueDate().getTime() + TimeZone.getDefault().getOffset(dater.getDates().getDueDate().getTime()));
        // The new date is the one chosen (reported date): the asked date until the user picks
        // another or auto-resolves to the suggested (release) date; saving sends this one.
        Date newDate = new Date(dater.getDates().getReportedDate().getTime() + TimeZone.getDefault().getOffset(dater.getDates().getReportedDate().getTime()));

        // The greyed logo serves as both the loading placeholder and the error image when the
        // thumbnail cannot be fetched.
        imageLoader.get(dater.getThumbnailUrl(), com.android.volley.toolbox.ImageLoader.getImageListener(viewHolder.imgConflictUser, R.drawable.wb_logo_greyed, R.drawable.wb_logo_greyed));
        // The text is cleared before appending because a recycled row still holds the previous
        // person's sentence.
        viewHolder.tvConflict.setText("");
        formatter = new StyledTextBuilder();
        viewHolder.tvConflict.append(formatter.appendHighlight(dater.getFirstName()) + " " + dater.getLastName());
        // The holiday reads in the form "<weekday> <short month> <two-digit day> <year>", joined
        // from four separate formats.
        viewHolder.tvConflict.append(" has a holiday on " + dayOfWeekFormat.format(originalDate) + " " + monthFormat.format(originalDate) + " " + dayFormat.format(originalDate) + " " + yearFormat.format(originalDate));
        viewHolder.edtNewDate.setText(isoDateFormat.format(newDate));
        viewHolder.edtNewTime.setText(timeFormat.format(newDate));

        // The tag is rewritten on every bind because a recycled row may now stand for a different
        // position, and onClick reads the index from this tag.
        viewHolder.edtNewDate.setTag(R.integer.conflict_user_index, position);
        viewHolder.edtNewDate.setOnClickListener(this);
        viewHolder.edtNewTime.setTag(R.integer.conflict_user_index, position);
        viewHolder.edtNewTime.setOnClickListener(this);

        return convertView;
    }

    /**
     * Both branches look up the conflict by the tagged index and pass the reported date with the
     * same zone shift as getView uses, so the listener starts from the value shown. The listener
     * is used without a null check.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.edtNewDate: {
                int index = (int) v.getTag(R.integer.conflict_user_index);
                DateConflict dc = conflicts.get(index);
                listener.onDateChanged(index, new Date(dc.getDates().getReportedDate().getTime() + TimeZone.getDefault().getOffset(dc.getDates().getReportedDate().getTime())));
            }
            break;
            case R.id.edtNewTime: {
                int index = (int) v.getTag(R.integer.conflict_user_index);
                DateConflict dc = conflicts.get(index);
                listener.onTimeChanged(index, new Date(dc.getDates().getReportedDate().getTime() + TimeZone.getDefault().getOffset(dc.getDates().getReportedDate().getTime())));
            }
            break;
        }
    }

    /**
     * Receives taps on a row's date or time field, with the row index and that row's current
     * reported date.
     */
    public interface ConflictDateListener {
        void onDateChanged(int pos, Date date);

        void onTimeChanged(int pos, Date date);
    }

    /**
     * The fields are filled by the generated ViewBinding when getView binds a newly inflated row.
     */
    public static class ConflictUserHolder {
        @BindView(R.id.imgconflictuser)
        ImageView imgConflictUser;
        @BindView(R.id.tvConflict)
        TextView tvConflict;
        @BindView(R.id.edtNewDate)
        EditText edtNewDate;
        @BindView(R.id.edtNewTime)
        EditText edtNewTime;
    }
}
