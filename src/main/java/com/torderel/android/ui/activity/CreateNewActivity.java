/*
 * Menu screen with four buttons, each starting a creation screen for a result under its own
 * request code: 102 task, 103 event type list, 101 message, 100 team type list. onActivityResult
 * turns those results into this screen's own result. Task and event results get a "type" extra,
 * "t" or "e". A team result is rebuilt with action_type "team" and the success message, and a
 * message result only finishes. pendingIntent holds the latest launched intent.
 */
package com.torderel.android.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.equiis.collaborator.R;

public class CreateNewActivity extends ToolbarActivity {
    private Intent pendingIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_new);
        findViewById(R.id.b_task).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pendingIntent = new Intent(CreateNewActivity.this, CreateTaskActivity.class);
                // Only the task launch sets initReaders. CreateEventActivity.onModeChanged uses
                // the same pair of extras for tasks.
                pendingIntent.putExtra("initReaders", true).putExtra("create_view", CreateTaskActivity.CreateMode.CREATE_TASK);
                startActivityForResult(pendingIntent, 102);
            }
        });

        findViewById(R.id.b_event)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pendingIntent = new Intent(CreateNewActivity.this, CreateEventActivity.class);
                        pendingIntent.putExtra("create_option", CreateEventActivity.CreateOption.EDIT_TYPE);
                        pendingIntent.putExtra("listType", "EventType");
                        startActivityForResult(pendingIntent, 103);
                    }
                });

        findViewById(R.id.b_message)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pendingIntent = new Intent(CreateNewActivity.this, CreateTaskActivity.class);
                        pendingIntent.putExtra("create_view", CreateTaskActivity.CreateMode.CREATE_MESSAGE);
                        startActivityForResult(pendingIntent, 101);
                    }
                });

        findViewById(R.id.b_team)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pendingIntent = new Intent(CreateNewActivity.this, CreateEventActivity.class);
                        pendingIntent.putExtra("create_option", CreateEventActivity.CreateOption.EDIT_TYPE);
                        pendingIntent.putExtra("listType", "TeamType");
                        startActivityForResult(pendingIntent, 100);
                    }
                });
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Set in onResume, so the title is applied again each time this screen returns to the
        // front.
        setTitle("Create new");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any request or result not matched below, such as a cancelled task, event or message,
        // leaves the menu open with no result set.
        switch (requestCode) {
            case 103:
                if (resultCode == RESULT_OK) {
                    // The event screen's own result intent is reused and tagged "e"; a null data
                    // intent here would throw.
                    data.putExtra("type", "e");
                    setResult(RESULT_OK, data);
                    finish();
                }

                break;

            case 100:
                if (resultCode == RESULT_OK) {
                    Intent intent = new Intent();
                    intent.putExtra("action_type", "team");
                    // A new intent is built, so only the success message is kept from what the
                    // team flow returned.
                    intent.putExtra("success_message", data.getStringExtra("success_message"));
                    setResult(RESULT_OK, intent);
                    finish();
                } else if (resultCode == RESULT_CANCELED && data.getIntExtra("back_type", 0) == 1) {
                    setResult(RESULT_CANCELED, new Intent());
                    finish();
                }
                break;
            case 101:
                if (resultCode == RESULT_OK) {
                    // Finishes without setResult, so the caller gets the default result, which
                    // Android reports as RESULT_CANCELED.
                    finish();
                }

                break;

            case 102:

                if (resultCode == RESULT_OK) {
                    // The task screen's own result intent is reused and tagged "t" before being
                    // passed on.
                    data.putExtra("type", "t");
                    setResult(RESULT_OK, data);
                    finish();
                }


        }


    }

}
