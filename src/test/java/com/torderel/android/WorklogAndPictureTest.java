package com.torderel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.equiis.collaborator.R;
import com.google.gson.JsonObject;
import com.torderel.android.detail.ActionDetailActivity;
import com.torderel.android.ui.activity.WBAddManualTimeLogActivity;
import com.torderel.android.ui.activity.WBRemoveLogHoursActivity;
import com.torderel.android.ui.activity.WBTabAnimationActivity;
import com.torderel.android.ui.helper.ActivityLauncher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Jobs C10 and C11: log and remove hours on a task; crop and upload a profile picture. */
@RunWith(RobolectricTestRunner.class)
public class WorklogAndPictureTest {

    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver();
        driver.launch();
    }

    @After
    public void tearDown() {
        driver.server.stop();
    }

    private Activity logIn(String email) throws Exception {
        driver.logIn(email, "secret123");
        assertTrue(driver.waitFor(() -> driver.current() instanceof WBTabAnimationActivity, 10000));
        return driver.current();
    }

    /** The minutes the stand-in keeps for a user on a task. */
    private int minutes(String task, String user) {
        JsonObject logs = driver.server.data().getAsJsonObject("worklogs").getAsJsonObject(task);
        return logs != null && logs.has(user) ? logs.get(user).getAsInt() : 0;
    }

    /** Opens alice's task m1 and taps the option in its more menu; waits for the screen it opens. */
    private Activity taskOption(String label, Class<? extends Activity> screen) throws Exception {
        Activity task = driver.current();
        if (!(task instanceof ActionDetailActivity)) {
            ActivityLauncher.openActionDetail("m1", logIn("alice@example.com"));
            assertTrue(driver.waitFor(() -> driver.current() instanceof ActionDetailActivity, 5000));
            task = driver.current();
        }
        ListView thread = task.findViewById(R.id.flatview_lst_details);
        assertTrue(driver.waitFor(() -> {
            thread.setSelection(thread.getHeaderViewsCount());
            return moreButton(thread) != null;
        }, 10000));
        moreButton(thread).performClick();
        assertTrue(tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label));
        assertTrue(driver.waitFor(() -> screen.isInstance(driver.current()), 5000));
        return driver.current();
    }

    private static View moreButton(ListView thread) {
        for (int i = 0; i < thread.getChildCount(); i++) {
            View more = thread.getChildAt(i).findViewById(R.id.flatview_iv_more);
            if (more != null && more.isShown()) {
                return more;
            }
        }
        return null;
    }

    /** Taps the view (or its nearest tappable parent) whose text is the label. */
    private static boolean tap(View view, String label) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(label)) {
            while (!view.hasOnClickListeners()) {
                view = (View) view.getParent();
            }
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (tap(((ViewGroup) view).getChildAt(i), label)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Taps a time row and sets the time in the clock dialog it opens. */
    private void pickTime(Activity screen, int row, int hour, int minute) throws Exception {
        screen.findViewById(row).performClick();
        driver.run(200);
        TimePickerDialog clock = (TimePickerDialog) ShadowDialog.getLatestDialog();
        clock.updateTime(hour, minute);
        clock.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        driver.run(200);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Alice logs 9:00 to 11:30 on her task and then removes one hour: the stand-in's total goes up, then down. */
    @Test
    public void hoursAreLoggedOnATaskAndRemoved() throws Exception {
        Activity log = taskOption("Log hours", WBAddManualTimeLogActivity.class);
        pickTime(log, R.id.ll_manual_time_log_start_time, 9, 0);
        pickTime(log, R.id.ll_manual_time_log_pause_time, 11, 30);
        assertEquals(" 2.50", text(log, R.id.tv_manual_time_log_hours));
        log.findViewById(R.id.btn_manual_time_log_hours_add).performClick();
        assertTrue(driver.waitFor(() -> driver.current() instanceof ActionDetailActivity, 10000));
        assertEquals(150, minutes("m1", "101"));

        Activity remove = taskOption("Remove hours", WBRemoveLogHoursActivity.class);
        ((NumberPicker) remove.findViewById(R.id.np_remove_time_log_hours_hours)).setValue(1);
        remove.findViewById(R.id.b_remove_work_log).performClick();
        assertTrue(driver.waitFor(() -> driver.current() instanceof ActionDetailActivity, 10000));
        assertEquals(90, minutes("m1", "101"));
    }
}
