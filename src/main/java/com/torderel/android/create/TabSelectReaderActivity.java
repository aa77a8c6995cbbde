package com.torderel.android.create;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;

import com.equiis.collaborator.R;
import com.torderel.android.ui.activity.ToolbarActivity;

import java.util.ArrayList;

/**
 * Hosts TabSelectReaderFragment, the contacts and teams picker. It is also the target of the
 * manifest alias TabSelectReaderActivityAlias, which receives text and files shared from other
 * apps: the shared text and file URIs are kept in the static fields below until the task form
 * (sharedText, sharedStreams) or the chat screen (pendingMessageText, pendingAttachments) that the
 * user opens from the picker takes them, each clearing what it used.
 */
public class TabSelectReaderActivity extends ToolbarActivity {

    public static String sharedText;
    public static ArrayList<String> sharedStreams;
    public static String pendingMessageText;
    public static ArrayList<String> pendingAttachments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab_select_reader);
        readSharedContent(getIntent());

        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            TabSelectReaderFragment fragment = new TabSelectReaderFragment();
            fragment.setArguments(getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle());
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, fragment, TabSelectReaderFragment.TAG)
                    .commit();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        readSharedContent(intent);
    }

    /**
     * ACTION_SEND brings text (EXTRA_TEXT) and/or one file (EXTRA_STREAM), ACTION_SEND_MULTIPLE a
     * list of files. Any other start clears what an earlier share left behind.
     */
    private void readSharedContent(Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
            ArrayList<String> streams = new ArrayList<>();
            if (Intent.ACTION_SEND.equals(action)) {
                Parcelable stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (stream instanceof Uri) {
                    streams.add(stream.toString());
                }
            } else {
                ArrayList<Parcelable> list = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (list != null) {
                    for (Parcelable stream : list) {
                        if (stream instanceof Uri) {
                            streams.add(stream.toString());
                        }
                    }
                }
            }
            sharedStreams = streams.isEmpty() ? null : streams;
            pendingMessageText = sharedText;
            pendingAttachments = sharedStreams == null ? null : new ArrayList<>(sharedStreams);
        } else {
            sharedText = null;
            sharedStreams = null;
            pendingMessageText = null;
            pendingAttachments = null;
        }
    }
}
