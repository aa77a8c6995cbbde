package com.torderel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.equiis.collaborator.R;
import com.google.gson.JsonObject;
import com.torderel.android.detail.ActionDetailActivity;
import com.torderel.android.ui.activity.MoreTabActivity;
import com.torderel.android.ui.activity.TeamProfileActivity;
import com.torderel.android.ui.activity.UserProfileActivity;
import com.torderel.android.ui.activity.WBAddManualTimeLogActivity;
import com.torderel.android.ui.activity.WBRemoveLogHoursActivity;
import com.torderel.android.ui.activity.WBTabAnimationActivity;
import com.torderel.android.ui.helper.ActivityLauncher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.imageio.ImageIO;

import static org.robolectric.Shadows.shadowOf;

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
        assertTrue("opened " + driver.current(), driver.waitFor(() -> screen.isInstance(driver.current()), 5000));
        return driver.current();
    }

    /** The more button of the task's own row (the first after the thread's header), once shown. */
    private static View moreButton(ListView thread) {
        View row = thread.getChildAt(thread.getHeaderViewsCount() - thread.getFirstVisiblePosition());
        View more = row == null ? null : row.findViewById(R.id.flatview_iv_more);
        return more != null && more.isShown() ? more : null;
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

    /** Alice logs from 9:00 the day before to 11:30: the stand-in gets a day and two and a half hours. */
    @Test
    public void hoursFromAStartOnAnEarlierDayAreLogged() throws Exception {
        Activity log = taskOption("Log hours", WBAddManualTimeLogActivity.class);
        pickTime(log, R.id.ll_manual_time_log_start_time, 9, 0);
        pickTime(log, R.id.ll_manual_time_log_pause_time, 11, 30);
        log.findViewById(R.id.ll_manual_time_log_start_date).performClick();
        driver.run(200);
        DatePickerDialog calendar = (DatePickerDialog) ShadowDialog.getLatestDialog();
        DatePicker picker = calendar.getDatePicker();
        Calendar dayBefore = new GregorianCalendar(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
        dayBefore.add(Calendar.DAY_OF_MONTH, -1);
        calendar.updateDate(dayBefore.get(Calendar.YEAR), dayBefore.get(Calendar.MONTH), dayBefore.get(Calendar.DAY_OF_MONTH));
        calendar.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        driver.run(200);
        assertEquals(dayBefore.get(Calendar.DAY_OF_MONTH) + "/" + (dayBefore.get(Calendar.MONTH) + 1) + "/"
                + dayBefore.get(Calendar.YEAR), text(log, R.id.tv_manual_time_log_selected_start_date));
        assertEquals(" 26.50", text(log, R.id.tv_manual_time_log_hours));
        log.findViewById(R.id.btn_manual_time_log_hours_add).performClick();
        assertTrue(driver.waitFor(() -> driver.current() instanceof ActionDetailActivity, 10000));
        assertEquals(26 * 60 + 30, minutes("m1", "101"));
    }

    /** A JPEG of the size in the app's files, as a picture the user has on the device. */
    private File photo(int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, new Color(x * 255 / width, y * 255 / height, 128).getRGB());
            }
        }
        File file = new File(driver.app.getFilesDir(), "photo" + width + "x" + height + ".jpg");
        ImageIO.write(image, "jpg", file);
        return file;
    }

    /** Opens alice's own profile from the More tab. */
    private Activity ownProfile() throws Exception {
        Activity main = logIn("alice@example.com");
        ((ViewPager) main.findViewById(R.id.tabanim_viewpager)).setCurrentItem(2, false);
        driver.run(500);
        main.findViewById(R.id.rlCurrentUser).performClick();
        assertTrue(driver.waitFor(() -> driver.current() instanceof UserProfileActivity
                && driver.current().findViewById(R.id.txtRapportName) != null
                && "Alice Archer".equals(text(driver.current(), R.id.txtRapportName)), 5000));
        return driver.current();
    }

    /**
     * Taps the picture's change button on a profile: the crop screen opens with the source menu,
     * where the user chooses the gallery and picks the photo (having let the app read storage).
     */
    private Activity pickPicture(Activity profile, File photo) throws Exception {
        shadowOf(driver.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        profile.findViewById(R.id.iv_edit_profile_pic).performClick();
        assertTrue(driver.waitFor(() -> profile.findViewById(R.id.btnDone) != null, 5000));
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView sources = menu.getListView();
        sources.performItemClick(sources.getChildAt(1), 1, 1);
        driver.run(200);
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        driver.run(500);
        return profile;
    }

    /**
     * Alice crops a photo to a square and uploads it: the stand-in keeps the square as her picture
     * and her profile, shown again, loads it from there.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void croppedPictureIsUploadedAndShownOnTheProfile() throws Exception {
        Activity profile = pickPicture(ownProfile(), photo(800, 600));
        View done = profile.findViewById(R.id.btnDone);
        assertTrue(done.isEnabled());
        done.performClick();
        assertTrue(driver.waitFor(() -> profile.findViewById(R.id.btnDone) == null, 10000));
        JsonObject alice = driver.server.data().getAsJsonArray("users").get(0).getAsJsonObject();
        String url = alice.get("thumbnail_url").getAsString();
        String uid = url.substring(url.lastIndexOf('/') + 1).replace(".jpg", "");
        JsonObject picture = driver.server.data().getAsJsonObject("pictures").getAsJsonObject(uid);
        int width = picture.get("width").getAsInt();
        assertEquals(width, picture.get("height").getAsInt());
        // The photo covers the crop area, so the picture's corner is the photo's, not the empty view's.
        BufferedImage uploaded = ImageIO.read(new java.net.URL(url));
        assertTrue(new Color(uploaded.getRGB(0, 0)).getBlue() > 64);
        assertTrue(driver.waitFor(() -> {
            ImageView shown = profile.findViewById(R.id.iv_profile_pic_center);
            return shown.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth() == width;
        }, 10000));
    }

    /**
     * Alice, the creator of the team Platform, crops a photo to the team's wide frame and uploads it:
     * the stand-in keeps it as the team's picture and the team profile, shown again, loads it.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void croppedTeamPictureIsUploadedAndShownOnTheTeamProfile() throws Exception {
        Activity main = logIn("alice@example.com");
        ((ViewPager) main.findViewById(R.id.tabanim_viewpager)).setCurrentItem(2, false);
        driver.run(500);
        main.findViewById(R.id.rlTeams).performClick();
        assertTrue(driver.waitFor(() -> driver.current() instanceof MoreTabActivity, 5000));
        RecyclerView rows = driver.current().findViewById(R.id.rv_nav_filter_team_list_frag);
        assertTrue(driver.waitFor(() -> rows.getChildCount() > 0 && tap(rows, "Platform"), 5000));
        assertTrue(driver.waitFor(() -> driver.current() instanceof TeamProfileActivity
                && "Platform".equals(text(driver.current(), R.id.txtTeamName)), 5000));
        Activity profile = pickPicture(driver.current(), photo(900, 500));
        profile.findViewById(R.id.btnDone).performClick();
        assertTrue(driver.waitFor(() -> profile.findViewById(R.id.btnDone) == null, 10000));
        String url = driver.server.data().getAsJsonArray("teams").get(0).getAsJsonObject().get("thumbnail_url").getAsString();
        String uid = url.substring(url.lastIndexOf('/') + 1).replace(".jpg", "");
        JsonObject picture = driver.server.data().getAsJsonObject("pictures").getAsJsonObject(uid);
        int width = picture.get("width").getAsInt();
        assertEquals(1.65, width / picture.get("height").getAsDouble(), 0.02);
        BufferedImage uploaded = ImageIO.read(new java.net.URL(url));
        assertTrue(new Color(uploaded.getRGB(0, 0)).getBlue() > 64);
        assertTrue(driver.waitFor(() -> {
            ImageView shown = profile.findViewById(R.id.iv_team_pic_center);
            return shown.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth() == width;
        }, 10000));
    }

    /**
     * A pause that is not after the start is refused on the screen (nothing is sent), and the
     * stand-in refuses to remove more hours than are logged; the screen stays with its message.
     */
    @Test
    public void hoursThatCannotBeCountedAreRefused() throws Exception {
        Activity log = taskOption("Log hours", WBAddManualTimeLogActivity.class);
        log.findViewById(R.id.btn_manual_time_log_hours_add).performClick();
        driver.run(500);
        assertTrue(driver.current() == log && !log.isFinishing());
        assertTrue(AppDriver.texts(log).contains("Pause time should not be greater than current date and lesser than start time"));
        assertFalse(driver.server.data().getAsJsonObject("worklogs").has("m1"));
        log.findViewById(R.id.btn_manual_time_log_hours_cancel).performClick();
        assertTrue(driver.waitFor(() -> driver.current() instanceof ActionDetailActivity, 5000));

        Activity remove = taskOption("Remove hours", WBRemoveLogHoursActivity.class);
        ((NumberPicker) remove.findViewById(R.id.np_remove_time_log_hours_hours)).setValue(2);
        remove.findViewById(R.id.b_remove_work_log).performClick();
        assertTrue(driver.waitFor(() -> AppDriver.texts(remove).contains("Only 0.00 hours are logged."), 10000));
        assertTrue(driver.current() == remove && !remove.isFinishing());
        assertEquals(0, minutes("m1", "101"));
    }

    /** A photo narrower than a profile picture's 268 pixels is not taken: Done stays off, with the reason. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pictureSmallerThanTheMinimumIsRefused() throws Exception {
        Activity profile = pickPicture(ownProfile(), photo(260, 400));
        assertFalse(profile.findViewById(R.id.btnDone).isEnabled());
        assertTrue(AppDriver.texts(profile).contains("The picture must be at least 268 × 268 pixels."));
        assertEquals(0, driver.server.data().getAsJsonObject("pictures").size());
    }
}
