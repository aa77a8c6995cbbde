/*
 * Shows a dimmed, top-anchored popup listing five importance levels, bolds the level passed in,
 * and sends the tapped level's index back to the hosting CreateTaskActivity before closing. The
 * arguments must contain "y" for the vertical offset and "importance" for the current level.
 */
package com.torderel.android.ui.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.equiis.collaborator.R;
import com.torderel.android.ui.activity.CreateTaskActivity;

/**
 * The host activity must be a CreateTaskActivity, because every row tap casts getActivity() to it.
 */
public class ImportanceFragment extends DialogFragment implements View.OnClickListener {

    private TextView importantText, normalText, qImportantText, vImportantText, vvImportantText;

    private final String TAG = "WBImportanceFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int style = 2; // DialogFragment.STYLE_NO_FRAME
        int theme = 0;
        setStyle(style, theme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // A touch outside the popup cancels it without reporting any level.
        getDialog().setCanceledOnTouchOutside(true);
        Window window = getDialog().getWindow();
        window.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        WindowManager.LayoutParams params = window.getAttributes();
        params.dimAmount = 0.5f;
        params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        Bundle bundle = getArguments();
        // With top gravity, this value moves the popup down from the top of the screen by that
        // many pixels.
        int y = bundle.getInt("y");
        params.y = y;
        window.setAttributes(params);

        View view = inflater.inflate(R.layout.importance_popup_layout, null);

        View normalView = (View) view.findViewById(R.id.importance_tr_normal);
        View importantView = (View) view.findViewById(R.id.importance_tr_important);
        View qImportantView = (View) view.findViewById(R.id.importance_tr_q_important);
        View vImportantView = (View) view.findViewById(R.id.importance_tr_v_important);
        View vvImportantView = (View) view.findViewById(R.id.importance_tr_vv_important);

        importantText = (TextView) view.findViewById(R.id.importance_tv_important);
        normalText = (TextView) view.findViewById(R.id.importance_tv_normal);
        qImportantText = (TextView) view.findViewById(R.id.importance_tv_q_important);
        vImportantText = (TextView) view.findViewById(R.id.importance_tv_v_important);
        vvImportantText = (TextView) view.findViewById(R.id.importance_tv_vv_important);

        normalView.setOnClickListener(this);
        importantView.setOnClickListener(this);
        qImportantView.setOnClickListener(this);
        vImportantView.setOnClickListener(this);
        vvImportantView.setOnClickListener(this);
        // If "importance" is absent, getInt returns 0, so the first level is bolded.
        int importance = bundle.getInt("importance");

        highlightImportance(importance);

        return view;
    }

    /**
     * Indices 0 to 4 match the order of the rows and the values sent back in onClick; any other
     * value bolds nothing.
     */
    private void highlightImportance(int importance) {
        switch (importance){
            case 0:
                normalText.setTypeface(null, Typeface.BOLD);
                break;
            case 1:
                importantText.setTypeface(null, Typeface.BOLD);
                break;
            case 2:
                qImportantText.setTypeface(null, Typeface.BOLD);
                break;
            case 3:
                vImportantText.setTypeface(null, Typeface.BOLD);
                break;
            case 4:
                vvImportantText.setTypeface(null, Typeface.BOLD);
                break;
        }
    }

    @Override
    public void onClick(View view) {
        // Each row reports its index, from 0 to 4, to updateSelectedPosition and then closes the
        // popup.
        switch (view.getId()) {
            case R.id.importance_tr_normal:
                ((CreateTaskActivity) getActivity()).updateSelectedPosition(0);
                dismiss();
                break;

            case R.id.importance_tr_important:
                ((CreateTaskActivity) getActivity()).updateSelectedPosition(1);
                dismiss();
                break;

            case R.id.importance_tr_q_important:
                ((CreateTaskActivity) getActivity()).updateSelectedPosition(2);
                dismiss();
                break;

            case R.id.importance_tr_v_important:
                ((CreateTaskActivity) getActivity()).updateSelectedPosition(3);
                dismiss();
                break;

            case R.id.importance_tr_vv_important:
                ((CreateTaskActivity) getActivity()).updateSelectedPosition(4);
                dismiss();
                break;

            default:
                break;
        }
    }
}
