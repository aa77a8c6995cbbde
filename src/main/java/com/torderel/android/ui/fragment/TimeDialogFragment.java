/*
 * Dialog for choosing either a single time or a "start to end" range for the date given in its
 * arguments, reporting to a host activity that must implement TimeDialogListener. onCreateDialog
 * reads day, month, year, time, isTimeRange and isfirst, fills one or two TimePickers through
 * showSingleTime or showTimeRange, and routes every clickable view to onClick. Times are parsed
 * from text with DateUtils.setTimeOfDay on a ServerTime calendar and written back with
 * DateUtils.formatHour. On OK, "newtime" is added to the fragment's own argument bundle only when
 * the text differs from the original, and that bundle then goes to onTimeSaved; cancel and remove
 * pass the bundle to their own callbacks.
 */
package com.torderel.android.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;

import com.equiis.collaborator.R;
import com.torderel.android.ServerTime;
import com.torderel.android.util.DateUtils;

import java.util.Calendar;

public class TimeDialogFragment extends DialogFragment implements
		View.OnClickListener {

	public interface TimeDialogListener {
		public void onTimeSaved(Bundle args);
		public void onTimeCancelled(Bundle args);
		public void onTimeRemoved(Bundle args);
	}

	private final String TAG = "WBTimeDialogFragment";
	/**
	 * The bundle from getArguments(), not a copy, so values put into it in onClick also stay in
	 * the fragment's arguments.
	 */
	private Bundle arguments;
	private TextView mentionView;
	/**
	 * Compared with the formatted picker value on OK, so an unchanged time adds no "newtime" key.
	 */
	private String originalTime;
	private boolean isTimeRange;
	private TimePicker startTimePicker;
	private TimePicker endTimePicker;
	private TimeDialogListener listener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// getActivity() is the same activity passed in; a host that does not implement the
			// interface fails here, at attach time, rather than at the first click.
			listener = (TimeDialogListener) getActivity();
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement cancelTimeHandler");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A null root is fine here because AlertDialog.Builder.setView supplies the parent.
		View dialogView = inflater.inflate(R.layout.fragment_time_dialog, null);

		Button cancelButton = (Button) dialogView.findViewById(R.id.btncancel);
		Button okButton = (Button) dialogView.findViewById(R.id.btnok);
		startTimePicker = (TimePicker) dialogView
				.findViewById(R.id.starttime);
		endTimePicker = (TimePicker) dialogView
				.findViewById(R.id.endtime);
		mentionView = (TextView) dialogView.findViewById(R.id.mentiontime);
		TextView title = (TextView) dialogView.findViewById(R.id.title);
		TextView removeText = (TextView) dialogView.findViewById(R.id.remove);

		// keep the time pickers from being edited through their text fields
		startTimePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
		endTimePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);

		arguments = getArguments();

		// show the date in the title
		String dateString = arguments.getInt("day") + " "
				+ arguments.getString("month") + " "
				+ arguments.getInt("year");
		title.setText(dateString);

		originalTime = arguments.getString("time");

		isTimeRange = arguments.getBoolean("isTimeRange", false);

		// Only the presence of isfirst matters; its value is never read. With it, the layout
		// follows isTimeRange alone. Without it and without a time, a single picker is shown even
		// when isTimeRange is true, and the make-time-range text stays visible so the user can
		// open the end picker.
		if (arguments.containsKey("isfirst")) {
			if (!isTimeRange) {
				// hide the "make time range" text
				mentionView.setVisibility(View.GONE);
				showSingleTime(arguments);
			} else {
				mentionView.setVisibility(View.VISIBLE);
				showTimeRange(arguments);
			}
		}

		else {
			if (arguments.containsKey("time")) {
				if (isTimeRange) {
					showTimeRange(arguments);
				} else {
					showSingleTime(arguments);
					// hide the "make time range" text
					if (!isTimeRange)
						mentionView.setVisibility(View.GONE);
				}
			} else {
				showSingleTime(arguments);
				// hide the "make time range" text
				if (!isTimeRange)
					mentionView.setVisibility(View.GONE);
			}

		}

		cancelButton.setOnClickListener(this);
		okButton.setOnClickListener(this);
		removeText.setOnClickListener(this);
		mentionView.setOnClickListener(this);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(dialogView);
		AlertDialog dialog = builder.create();

		return dialog;
	}

	/**
	 * Hides the end picker and sets the mention text to make_time_range; callers hide that text
	 * again when ranges are not allowed. An empty or missing time falls back to 11:59 pm in
	 * setPickerTime.
	 */
	private void showSingleTime(Bundle arguments) {

		// hide the end time picker
		endTimePicker.setVisibility(View.GONE);

		// display the "Make time range" text
		mentionView.setText(R.string.make_time_range);

		String startTime = arguments.getString("time");
		setPickerTime(startTimePicker, startTime);
	}

	private void showTimeRange(Bundle arguments) {

		// display the "to" text
		mentionView.setText(R.string.to);

		// show the end time picker
		endTimePicker.setVisibility(View.VISIBLE);

		// Three cases. Empty text gives 10:00 am to 11:00 am. A single time T gives T to T plus
		// one hour. Text such as "9:30 am to 11:00 am" is split on "to" into "9:30 am" and "11:00
		// am", and each half is parsed separately.
		String time = arguments.getString("time");
		// no time yet
		if (TextUtils.isEmpty(time)) {
			setPickerTimeOrDefault(startTimePicker, null, true);
			setPickerTimeOrDefault(endTimePicker, null, false);
		} else {
			// single time
			if (!time.contains("to")) {
				setPickerTimeOrDefault(startTimePicker, time, true);
				setPickerTimeOrDefault(endTimePicker, time, false);
			} else { // time range
				String[] times = time.split("to");
				String startTime = times[0].trim();
				String endTime = times[1].trim();
				setPickerTime(startTimePicker, startTime);
				setPickerTime(endTimePicker, endTime);
			}
		}
	}

	private void setPickerTime(TimePicker picker, String timeText) {
		// The calendar only carries the parse; just hour and minute reach the picker, as 0-23
		// hours from HOUR_OF_DAY.
		Calendar calendar = ServerTime.getServerCalendar();
		if (TextUtils.isEmpty(timeText)) {
			// Empty text sets the picker to 23:59.
			DateUtils.setTimeOfDay(calendar, "11:59 pm");
		} else {
			DateUtils.setTimeOfDay(calendar, timeText);
		}
		picker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		picker.setCurrentMinute(calendar.get(Calendar.MINUTE));
	}

	private void setPickerTimeOrDefault(TimePicker picker, String timeText,
			boolean isStart) {
		Calendar calendar = ServerTime.getServerCalendar();

		// no time given, default to a range from 10:00 am to 11:00 am
		if (timeText == null) {
			if (isStart)
				DateUtils.setTimeOfDay(calendar, "10:00 am");
			else
				DateUtils.setTimeOfDay(calendar, "11:00 am");

			picker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
			picker.setCurrentMinute(calendar.get(Calendar.MINUTE));
			return;
		}
		// Text containing "to" leaves the end picker untouched, but showTimeRange only passes text
		// without "to" to this method.
		if (isStart) {
			DateUtils.setTimeOfDay(calendar, timeText);

			picker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
			picker.setCurrentMinute(calendar.get(Calendar.MINUTE));

		} else { // the end time
			if (!timeText.contains("to") && !isStart) {
				DateUtils.setTimeOfDay(calendar, timeText);
				// The end time is one hour after the start and wraps by % 24: for "11:15 pm",
				// HOUR_OF_DAY 23 becomes (23 + 1) % 24 = 0, so the picker shows 00:15.
				picker.setCurrentHour((calendar.get(Calendar.HOUR_OF_DAY) + 1) % 24);
				picker.setCurrentMinute(calendar.get(Calendar.MINUTE));
			}

		}
	}

	private String formatPickerTime(TimePicker picker) {
		int hour;
		int minute;

		// getHour and getMinute exist from API 23; older releases use getCurrentHour and
		// getCurrentMinute, and both pairs give a 0-23 hour.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			hour = picker.getHour();
			minute = picker.getMinute();
		} else {
			hour = picker.getCurrentHour();
			minute = picker.getCurrentMinute();
		}
		// The result must have the same form as the incoming time text, or the equality check in
		// onClick will treat an unchanged time as a new one.
		return DateUtils.formatHour(hour, minute);
	}

	@Override
	public void onClick(View clickedView) {
		switch (clickedView.getId()) {
		case R.id.btncancel:
			listener.onTimeCancelled(arguments);
			this.dismiss();
			break;
		case R.id.btnok:
			// isShown needs the picker and all its ancestors to be visible, so the range format is
			// used whenever the end picker was revealed, either by showTimeRange or by the
			// make-time-range text.
			if (endTimePicker.isShown()) {
				String start = formatPickerTime(startTimePicker);
				String end = formatPickerTime(endTimePicker);

				String newTime = start + " to " + end;

				// If the texts match nothing is written, so the listener can read a missing
				// "newtime" as "no change".
				if (!newTime.equals(originalTime)) {
					arguments.putString("newtime", newTime);
				}
			} else if (startTimePicker.isShown()) {
				String newTime = formatPickerTime(startTimePicker);
				if (!newTime.equals(originalTime)) {
					arguments.putString("newtime", newTime);
				}
			}
			// update the task UI
			listener.onTimeSaved(arguments);
			this.dismiss();

			break;
		case R.id.mentiontime:
			// The text acts as the state: mention_time reveals the start picker, and
			// make_time_range reveals the end picker and changes the text to "to", after which a
			// further click matches neither branch.
			String buttonText = mentionView.getText().toString();
			if (buttonText.equals(getString(R.string.mention_time))) {
				startTimePicker.setVisibility(View.VISIBLE);
				if (!isTimeRange) {
					mentionView.setVisibility(View.GONE);
				} else {
					SpannableString content = new SpannableString(
							getString(R.string.make_time_range));
					content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
					mentionView.setText(content);
				}
			} else if (buttonText.equals(getString(R.string.make_time_range))) {
				endTimePicker.setVisibility(View.VISIBLE);
				mentionView.setText(getString(R.string.to));
			}

			break;
		case R.id.remove:
			// Remove and cancel both notify the listener before dismissing and leave it to act on
			// the bundle.
			listener.onTimeRemoved(arguments);
			this.dismiss();
			break;
		default:
			break;
		}
	}

}
