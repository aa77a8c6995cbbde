/*
 * Shows a full-screen update prompt whose wording, "later" option and back-key behaviour depend on
 * a critical flag passed through the fragment arguments. newInstance stores the flag, onCreate
 * reads it back, and onViewCreated binds the views and picks the message, so the flag is set
 * before any view uses it. The update button opens this app's store listing, using a web address
 * if no app handles market links, and then finishes the host activity. The later button records
 * the current server time as the reminder start.
 */
package com.torderel.android.ui.dialog;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.equiis.collaborator.R;
import com.torderel.android.AppSettings;
import com.torderel.android.ServerTime;

public class Forceful_Update_DialogFragment extends DialogFragment {

    @BindView(R.id.tv_welcome_name)
    TextView tvWelcomeName;

    @BindView(R.id.tv_welcome_Desc)
    TextView tvWelcomeDesc;

    @BindView(R.id.btn_update)
    Button btnUpdate;

    @BindView(R.id.btn_later)
    TextView btnLater;

    private Unbinder unbinder;

    private View rootView;

    /**
     * Read once in onCreate from the arguments. It decides the message, whether the later button
     * is shown, and whether back finishes the activity.
     */
    private boolean isCritical;

    public Forceful_Update_DialogFragment() {
    }

    /**
     * The flag travels in the argument bundle rather than a constructor parameter, because the
     * framework restores arguments when it recreates the fragment.
     */
    public static Forceful_Update_DialogFragment newInstance(boolean isCritical) {
        Forceful_Update_DialogFragment frag = new Forceful_Update_DialogFragment();
        Bundle args = new Bundle();
        // This key must match the one read back in onCreate.
        args.putBoolean("isCritical",isCritical);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires creation through newInstance: with no arguments set, getArguments() returns
        // null and this line throws.
        isCritical = getArguments().getBoolean("isCritical");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Back closes the whole activity when the update is critical
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(final DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // The finish is posted so it runs after this key event has been handled. For a
                    // non-critical prompt the runnable does nothing and back only closes the
                    // dialog.
                    Handler h =  new Handler();
                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            if(isCritical) {
                                getActivity().finish();
                            }
                        }
                    });
                }
                // Returning false leaves the event to the dialog's default handling, so back still
                // cancels the dialog in both modes.
                return false;
            }
        });
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.forceful_update_popup, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        unbinder = ButterKnife.bind(this, view);
        // Drops the window title and paints the background white so only the inflated layout is
        // visible.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.white)));

        updateMessage();

    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        // getDialog() can be null when the fragment is not shown as a dialog, so sizing is skipped
        // then.
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            // Applied in onStart, once the dialog window exists, so the prompt fills the whole
            // screen in both directions.
            dialog.getWindow().setLayout(width, height);
        }
    }

    private void updateMessage() {
        // A critical update hides the later button, which leaves update or back (which finishes
        // the activity) as the only ways out.
        if(isCritical) {
            tvWelcomeDesc.setText(getString(R.string.update_force_desc));
            btnLater.setVisibility(View.GONE);
        }
        else {
            tvWelcomeDesc.setText(getString(R.string.update_simple_desc));
            btnLater.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the view fields set by ButterKnife.bind in onViewCreated.
        unbinder.unbind();

    }

    @OnClick(R.id.btn_later)
    void OK() {
        getDialog().dismiss();

        // Stores the moment of deferral using the server clock, not the device clock.
        AppSettings.setUpdateRemindStartTime(ServerTime.getServerTimeMillis());

    }

    @OnClick(R.id.btn_update)
    void Update() {
        getDialog().dismiss();
        final String appPackageName = getActivity().getPackageName();
        try {
            // A market link is handled by an installed store app. If none can take it,
            // startActivity throws ActivityNotFoundException and the catch opens the same listing
            // over HTTP. The host activity is finished on either path.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            getActivity().finish();
        }
        catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
            getActivity().finish();
        }
    }
}
