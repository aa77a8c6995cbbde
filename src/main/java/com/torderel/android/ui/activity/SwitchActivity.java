/*
 * Replaces the toolbar title with a spinner of four creation modes and turns the user's picks into
 * mode changes for a subclass. onCreate fills the static switchTitles list, and onPostCreate
 * builds the spinner's own item list and adapter from the toolbar; until then setTitle does
 * nothing. setTitle selects a matching mode row, renames the selected row, or prepends a non-mode
 * title and locks the spinner. onItemSelected maps positions 0–3 to modes through setMode, which
 * records the previous mode and calls onModeChanged. A flag and a counter keep selections made by
 * code from being read as user choices.
 */
package com.torderel.android.ui.activity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.equiis.collaborator.R;

import java.util.ArrayList;

public abstract class SwitchActivity extends ToolbarActivity implements AdapterView.OnItemSelectedListener {
    private Spinner switchSpinner;
    /**
     * Set when setTitle moves the selection itself, so the callback that setSelection triggers is
     * skipped; onItemSelected clears it after one use.
     */
    private boolean ignoreNextSelection;
    /**
     * Counts the selection callbacks that can change the mode; the first one, fired once the
     * adapter is attached, changes nothing.
     */
    private int selectionCount = 0;
    private Drawable spinnerBackground;
    private ArrayList<String> spinnerItems;
    private SwitchAdapter spinnerAdapter;
    /**
     * -1 until a mode has been picked or matched; after that it is the spinner row that setTitle
     * renames in place.
     */
    private int selectedPosition = -1;
    private CreateTaskActivity.CreateMode previousMode;
    /**
     * Static, so the current mode is shared by every instance, while previousMode belongs to each
     * activity.
     */
    private static CreateTaskActivity.CreateMode currentMode;
    private static ArrayList<String> switchTitles;

    /**
     * Only the spinner carries the title here, so calls that set a subtitle are refused outright.
     */
    @Override
    public void setTitleAndSubtitle(String title, String subTitle){
        throw new IllegalStateException("this method is not supported");
    }
    @Override
    public void setSubtitle(CharSequence subtitle){
        throw new IllegalStateException("this method is not supported");
    }
    @Override
    public void setTitle(CharSequence title) {
        if (switchSpinner != null) {
            String newTitle = title.toString();
            int switchTitleIndex = switchTitles.indexOf(newTitle);
            // A title prepended by an earlier call makes the list one longer than switchTitles; it
            // is dropped first so the four mode rows are back at positions 0–3.
            if (spinnerItems.size() == switchTitles.size() + 1) {
                spinnerItems.remove(0);
                spinnerAdapter.notifyDataSetChanged();
            }
            if (switchTitleIndex != -1) {
                selectedPosition = switchTitleIndex;
                switchSpinner.setSelection(selectedPosition);
                enableSwitch();
            } else {
                // A trailing "•end" forces the prepend path even when a mode is selected; e.g.
                // "Edit•end" is shown as "Edit" at row 0.
                boolean isTitleEnd = newTitle.endsWith("•end");
                if (selectedPosition != -1 && !isTitleEnd) {
                    // Same position and id: this fires no selection callback, so no flag is set.
                    spinnerItems.remove(selectedPosition);
                    spinnerItems.add(selectedPosition, newTitle);
                    spinnerAdapter.notifyDataSetChanged();
                } else {
                    if (isTitleEnd) {
                        newTitle = newTitle.substring(0, newTitle.lastIndexOf("•"));
                    }
                    // setSelection(0) fires a callback only when the selection actually moves, so
                    // the skip flag is raised only in that case.
                    if (switchSpinner.getSelectedItemPosition() != 0) {
                        ignoreNextSelection = true;
                    }
                    spinnerItems.add(0, newTitle);
                    switchSpinner.setSelection(0);
                    spinnerAdapter.notifyDataSetChanged();
                    // The prepended title is a label, not a mode, so the spinner is made
                    // non-interactive and its background removed; enableSwitch restores the
                    // background saved in onPostCreate.
                    disableSwitch();
                }
            }
        }
    }

    private void enableSwitch() {
        switchSpinner.setEnabled(true);
        switchSpinner.setBackgroundDrawable(spinnerBackground);
    }

    private void disableSwitch() {
        switchSpinner.setEnabled(false);
        switchSpinner.setBackgroundResource(0);
    }

    @Override
    public void setTitle(int titleId) {
        setTitle(getText(titleId));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        switchTitles = new ArrayList<>();
        switchTitles.add("New task");
        switchTitles.add("New message");
        switchTitles.add("New event");
        switchTitles.add("New team");
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (toolbar != null) {
            switchSpinner = (Spinner) toolbar.findViewById(R.id.s_switch);
            if (switchSpinner != null) {
                // Kept so enableSwitch can put back the background that disableSwitch clears.
                spinnerBackground = switchSpinner.getBackground();


                spinnerItems = new ArrayList<>();
                spinnerItems.add("New task");
                spinnerItems.add("New message");
                spinnerItems.add("New event");
                spinnerItems.add("New team");
                spinnerAdapter = new SwitchAdapter(this, R.layout.switch_item, spinnerItems);
                spinnerAdapter.setDropDownViewResource(R.layout.switch_drop_down);
                switchSpinner.setAdapter(spinnerAdapter);
                switchSpinner.setOnItemSelectedListener(this);
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
    }

    @Override
    public void onItemSelected(AdapterView<?> adapter, View arg1, int position, long id) {
        spinnerAdapter.highlight(position);
        // When the flag is set, the short-circuit leaves selectionCount untouched, so only
        // callbacks not caused by setTitle are counted.
        if (!ignoreNextSelection && ++selectionCount > 1) {
            selectedPosition = position;
            switch (position) {
                case 0:
                    setMode(CreateTaskActivity.CreateMode.CREATE_TASK);
                    break;
                case 1:
                    setMode(CreateTaskActivity.CreateMode.CREATE_MESSAGE);
                    break;
                case 2:
                    setMode(CreateTaskActivity.CreateMode.CREATE_EVENT);
                    break;
                case 3:
                    setMode(CreateTaskActivity.CreateMode.CREATE_TEAM);
                    break;
            }

        }
        if(ignoreNextSelection){
            ignoreNextSelection=false;
        }
    }

    public CreateTaskActivity.CreateMode getCurrentMode() {
        return currentMode;
    }

    public CreateTaskActivity.CreateMode getPreviousMode() {
        return previousMode;
    }

    public void setMode(CreateTaskActivity.CreateMode mode) {
        // In effect previousMode always becomes the mode in force before this call, even when the
        // new mode equals it.
        if (previousMode != currentMode) {
            previousMode = currentMode;

        }
        currentMode = mode;

        onModeChanged(mode);
    }

    protected abstract void onModeChanged(CreateTaskActivity.CreateMode mode);

    private class SwitchAdapter extends ArrayAdapter<String> {
        private int highlightedPosition = -1;

        public SwitchAdapter(Context context, int resource, ArrayList<String> objects) {
            super(context, resource, objects);

        }

        public void highlight(int position) {
            highlightedPosition = position;
            notifyDataSetChanged();
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View view = super.getDropDownView(position, convertView, parent);
            if(position == highlightedPosition) {
                // Rows are recycled, so both branches set a color; highlight() changes the
                // position and triggers the redraw.
                view.setBackgroundColor(Color.rgb(56,184,226));
            } else {
                view.setBackgroundColor(Color.WHITE);
            }
            return view;
        }
    }
}
