/*
 * Screen that shows the "GCM_Data" extra of the intent that started or reused it and hides a
 * progress bar once registration finishes. The receiver reacts to the local "registrationComplete"
 * broadcast, which RegistrationIntentService sends after both success and failure. It is
 * registered only while the screen is resumed, so a broadcast sent while it is paused is not seen.
 */
package com.torderel.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.equiis.collaborator.R;

public class MainActivity extends AppCompatActivity {

    private BroadcastReceiver registrationReceiver;
    private ProgressBar registrationProgressBar;
    private TextView informationTextView;
    private TextView gcmDataTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gcm);

        registrationProgressBar = (ProgressBar) findViewById(R.id.registrationProgressBar);
        informationTextView = (TextView) findViewById(R.id.informationTextView);
        gcmDataTextView = (TextView) findViewById(R.id.txtGcmdata);

        registrationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                registrationProgressBar.setVisibility(ProgressBar.GONE);
            }
        };

        gcmDataTextView.setText(getIntent().getStringExtra("GCM_Data")!=null ? getIntent().getStringExtra("GCM_Data"):"");
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(registrationReceiver,
                new IntentFilter("registrationComplete"));
    }

    @Override
    protected void onPause() {
        // Unregistering here balances the registration in onResume, so the manager does not keep
        // the receiver and the views it touches after the screen leaves the foreground.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(registrationReceiver);
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Updates the text when the screen is reused for a newer intent; getIntent() still returns
        // the old intent because setIntent is not called.
        gcmDataTextView.setText(intent.getStringExtra("GCM_Data"));
    }
}
