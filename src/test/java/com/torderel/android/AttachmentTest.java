/*
 * Robolectric tests that log alice in, open the detail thread of task m1 and check the attachment
 * path from end to end. The path covers picking a file from the public Downloads folder through a
 * simulated chooser and permission grant, uploading it, posting it with a comment, opening the
 * local copy or downloading another user's file, and rendering a rich HTML reply. Another user's
 * actions go to the server as raw JSON-RPC and multipart requests through call and bobReplies.
 * Results are then read from the server's data store and by walking the activity's view tree. Each
 * test gets a new AppDriver, and tearDown stops that driver's server.
 */
package com.torderel.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.equiis.collaborator.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torderel.android.detail.ActionDetailActivity;
import com.torderel.android.model.ApiError;
import com.torderel.android.ui.activity.WBTabAnimationActivity;
import com.torderel.android.ui.activity.WebViewActivity;
import com.torderel.android.ui.helper.ActivityLauncher;
import com.torderel.android.util.MultipartUploader;

import net.nightwhistler.htmlspanner.spans.ListItemSpan;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.server.StubServer;

/** Job C4: attach, upload, post, open or download an attachment; a rich message body. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class AttachmentTest {

    /**
     * A new driver for every test, since JUnit creates a fresh instance of the class per test
     * method.
     */
    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver();
        driver.launch();
    }

    @After
    public void tearDown() {
        // @After runs even when a test fails, so the server is stopped either way.
        driver.server.stop();
    }

    /**
     * A substring match over every text AppDriver.texts collects, so a short fragment such as "50
     * MB" matches a longer message.
     */
    private static boolean shows(Activity activity, String text) {
        return AppDriver.texts(activity).stream().anyMatch(t -> t.contains(text));
    }

    /**
     * Logs alice in, opens the task's detail screen directly and waits until the seeded reply text
     * shows, which is the sign that the thread has loaded and rendered.
     */
    private ActionDetailActivity openTask(String uid) throws Exception {
        driver.logIn("alice@example.com", "secret123");
        assertTrue(driver.waitFor(() -> driver.current() instanceof WBTabAnimationActivity, 10000));
        ActivityLauncher.openActionDetail(uid, driver.current());
        assertTrue(driver.waitFor(() -> driver.current() instanceof ActionDetailActivity, 5000));
        ActionDetailActivity screen = (ActionDetailActivity) driver.current();
        // On timeout the error dumps the screen texts and the thread list's item count, child
        // count, first visible position and height. This tells apart a list that never got data
        // from one whose rows were not laid out.
        if (!driver.waitFor(() -> shows(screen, "Thanks, I will read it today."), 10000)) {
            ListView l = screen.findViewById(R.id.flatview_lst_details);
            throw new AssertionError("DIAG " + AppDriver.texts(screen) + " count " + l.getCount() + " children " + l.getChildCount() + " first " + l.getFirstVisiblePosition() + " h " + l.getHeight() + " current " + driver.current());
        }
        return screen;
    }

    /** A file in the device's Downloads folder, outside the app's own storage. */
    private static File downloadsFile(String name, byte[] bytes) throws Exception {
        // The public Downloads folder is used so the app must copy the file into its own storage
        // rather than find it already there.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The folder may not exist yet in the test file system. The return value is ignored
        // because an existing folder is fine.
        dir.mkdirs();
        File file = new File(dir, name);
        // Files.write replaces any earlier file with the same name.
        Files.write(file.toPath(), bytes);
        return file;
    }

    /** Taps attach, "Choose file", allows storage access and picks the file in the system chooser. */
    private void attach(ActionDetailActivity screen, File file) throws Exception {
        // The attach icon opens a menu dialog, and the short run gives it time to appear before
        // the latest dialog is read.
        screen.findViewById(R.id.messagebox_iv_attachemnt).performClick();
        driver.run(300);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(menu);
        // The item is looked up by its label, so the test does not depend on where "Choose file"
        // sits in the menu.
        shadowOf(menu).clickOnItem(java.util.Arrays.asList(shadowOf(menu).getItems()).indexOf("Choose file"));
        // The app asks for read access before it starts the chooser, so the grant has to come
        // first. Only after it is the for-result intent available.
        allowPermission(screen, Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowActivity.IntentForResult chooser = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getAction());
        shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** The system's permission dialog: the user taps Allow. */
    private void allowPermission(Activity screen, String permission) {
        // Only the first permission of the last request is checked.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(permission, request.requestedPermissions[0]);
        // The grant is made on the application first, so later permission checks pass. Then the
        // activity's callback is run as the system would run it.
        shadowOf(driver.app).grantPermissions(permission);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
    }

    /** The stand-in's record of the comment whose body holds the text. */
    private JsonObject comment(String text) {
        // Returns the first comment whose body contains the text, or null, so it can be polled
        // inside waitFor.
        for (JsonElement e : driver.server.data().getAsJsonArray("comments")) {
            if (e.getAsJsonObject().get("body").getAsString().contains(text)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** The attachment list of the thread row that shows this file name. */
    private static ListView attachmentList(View view, String name) {
        // A depth-first search that matches only a shown attachments list with a laid-out row
        // whose name label equals the name exactly. Items not yet laid out as children are not
        // seen.
        if (view instanceof ListView && view.getId() == R.id.flatview_lv_attachments && view.isShown()) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView label = list.getChildAt(i).findViewById(R.id.tv_attachment_name);
                if (label != null && name.contentEquals(label.getText())) {
                    return list;
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = attachmentList(((ViewGroup) view).getChildAt(i), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Has the device's viewer app for this file take ACTION_VIEW of it. */
    private void installViewer(Uri uri, String type) {
        // Registers a resolvable activity for ACTION_VIEW with exactly this Uri and MIME type. A
        // lookup for a viewer of that file then finds one, and the started intent can be captured.
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "org.example.viewer";
        viewer.activityInfo.name = "org.example.viewer.ViewActivity";
        shadowOf(driver.app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW).setDataAndType(uri, type), viewer);
    }

    /** A JSON-RPC call to the stand-in from another user's device. */
    private JsonObject call(String method, JsonObject params) throws Exception {
        // A JSON-RPC 2.0 request with a fixed id of 1, sent to the server's root URL. setDoOutput
        // makes HttpURLConnection send it as a POST.
        JsonObject request = new JsonObject();
        request.addProperty("jsonrpc", "2.0");
        request.addProperty("id", 1);
        request.addProperty("method", method);
        request.add("params", params);
        HttpURLConnection http = (HttpURLConnection) new URL(driver.server.url()).openConnection();
        http.setDoOutput(true);
        http.getOutputStream().write(request.toString().getBytes(StandardCharsets.UTF_8));
        // A non-2xx reply makes getInputStream throw an IOException, which fails the test.
        try (InputStream in = http.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** Bob, on his own device, posts a reply to m1 (with uploaded files when given); the files' uids. */
    private String[] bobReplies(String body, File... files) throws Exception {
        // Logs in as bob with the SHA-256 of the password, the same form the tests use for every
        // login sent to the server.
        JsonObject login = new JsonObject();
        login.addProperty("email", "bob@example.com");
        login.addProperty("password", StubServer.sha256("secret123"));
        String session = call("user_login", login).getAsJsonObject("result").get("session_id").getAsString();
        JsonObject reply = new JsonObject();
        reply.addProperty("session_id", session);
        reply.addProperty("parent_message_uid", "m1");
        // The message uid comes from the body's hashCode, so two replies with the same body get
        // the same uid.
        reply.addProperty("message_uid", "bob-" + body.hashCode());
        reply.addProperty("message_body", body);
        JsonObject entries = new JsonObject();
        String[] uids = new String[files.length];
        for (File file : files) {
            // A one-element array lets the anonymous listener hand the uid back. It is read right
            // after upload() returns, so the listener must have run by then.
            final String[] uid = new String[1];
            MultipartUploader upload = new MultipartUploader(driver.server.url() + "fileupload", "UTF-8",
                    new MultipartUploader.UploadListener() {
                        public void onProgress(int value, int index) {
                        }

                        public void onSuccess(JSONObject json) {
                            uid[0] = json.optString("uid");
                        }

                        public void onError(ApiError error, int index) {
                            // An upload error fails the test with the server's message.
                            throw new AssertionError(error.message);
                        }
                    }, file.length(), 1);
            // The form fields name user 102, the id the chat tests check for bob.
            upload.addField("magic_word", "102-magic");
            upload.addField("user_id", "102");
            upload.addField("is_draft", "1");
            upload.addField("json_id", "1");
            upload.addFile("file", file, file.getName());
            upload.upload();
            JsonObject entry = new JsonObject();
            entry.addProperty("uid", uid[0]);
            // is_inline is 1 only when the body text holds the uid, for example in an img src
            // built from it. In the inline image test the files are uploaded with the body
            // "Photos", so both are 0.
            entry.addProperty("is_inline", body.contains(uid[0]) ? 1 : 0);
            // entries.size() is read before the add, so the first file gets uids[0] and key "0",
            // and the second gets uids[1] and key "1", in upload order.
            uids[entries.size()] = uid[0];
            entries.add(Integer.toString(entries.size()), entry);
        }
        // The file_entry_list key is left out entirely when there are no files.
        if (files.length > 0) {
            reply.add("file_entry_list", entries);
        }
        // A reply holding "result" rather than "error" means the server accepted the message.
        assertTrue(call("message_add", reply).has("result"));
        return uids;
    }

    @Test
    public void attachedFileIsUploadedPostedAndOpensFromItsLocalCopy() throws Exception {
        ActionDetailActivity screen = openTask("m1");
        byte[] bytes = "Quarterly figures".getBytes(StandardCharsets.UTF_8);
        // The count of seeded file records. The new upload is expected to be appended at this
        // index.
        int seeded = driver.server.data().getAsJsonArray("files").size();
        attach(screen, downloadsFile("figures.pdf", bytes));
        // The post button turning enabled together with one more file record marks the upload as
        // finished.
        assertTrue(driver.waitFor(() -> driver.server.data().getAsJsonArray("files").size() == seeded + 1
                && screen.findViewById(R.id.messagebox_btn_post).isEnabled(), 10000));
        JsonObject uploaded = driver.server.data().getAsJsonArray("files").get(seeded).getAsJsonObject();
        // 101 is alice's user id, so the file is recorded as hers.
        assertEquals("101", uploaded.get("owner").getAsString());
        assertEquals("figures.pdf", uploaded.get("name").getAsString());

        ((TextView) screen.findViewById(R.id.messagebox_et)).setText("Figures attached");
        screen.findViewById(R.id.messagebox_btn_post).performClick();
        assertTrue(driver.waitFor(() -> comment("Figures attached") != null, 10000));
        // The posted comment must list exactly the uploaded file's uid first.
        assertEquals(uploaded.get("uid"), comment("Figures attached").getAsJsonArray("files").get(0));
        assertTrue(driver.waitFor(() -> attachmentList(screen.getWindow().getDecorView(), "figures.pdf") != null, 5000));

        // Opened again: the app's own copy, known from its file record, goes to the viewer.
        File local = new File(driver.app.getExternalFilesDir(null), "figures.pdf");
        // The app keeps a byte-identical copy in its external files folder under the original
        // name.
        assertArrayEquals(bytes, Files.readAllBytes(local.toPath()));
        installViewer(Uri.fromFile(local), "application/pdf");
        ListView list = attachmentList(screen.getWindow().getDecorView(), "figures.pdf");
        // A tap on the first attachment row, and then the ACTION_VIEW intent must point at the
        // local copy, not at a server URL.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent view = shadowOf(driver.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(local), view.getData());
    }

    @Test
    public void anotherUsersAttachmentIsDownloadedFromTheServer() throws Exception {
        ActionDetailActivity screen = openTask("m1");
        byte[] bytes = "Meeting plan".getBytes(StandardCharsets.UTF_8);
        // The reply goes straight to the server, so the app only sees it once it syncs. That is
        // why the wait below is long.
        bobReplies("Plan for Monday", downloadsFile("plan.txt", bytes));
        assertTrue(driver.waitFor(() -> attachmentList(screen.getWindow().getDecorView(), "plan.txt") != null, 25000));

        ListView list = attachmentList(screen.getWindow().getDecorView(), "plan.txt");
        list.performItemClick(list.getChildAt(0), 0, 0);
        // For a file it has no copy of, the app asks for write access before downloading.
        allowPermission(screen, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DownloadManager downloads = (DownloadManager) driver.app.getSystemService(Context.DOWNLOAD_SERVICE);
        // Exactly one download request must be queued, and its source URL is fetched here to prove
        // it serves the uploaded bytes.
        assertEquals(1, shadowOf(downloads).getRequestCount());
        Uri source = shadowOf(shadowOf(downloads).getRequest(0)).getUri();
        try (InputStream in = new URL(source.toString()).openStream()) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
    }

    @Test
    public void bodyWithListLinkAndTableRendersWithItsSpans() throws Exception {
        ActionDetailActivity screen = openTask("m1");
        bobReplies("<p>Agenda</p><ul><li>Budget</li><li>Hiring</li></ul>"
                + "<p>See <a href=\"https://example.com/spec\">the spec</a></p>"
                + "<table><tr><td>Q1</td><td>Q2</td></tr><tr><td>10</td><td>12</td></tr></table>");
        // Waiting on the link text shows the whole HTML body has been synced and rendered.
        assertTrue(driver.waitFor(() -> shows(screen, "the spec"), 25000));
        Spanned body = findBody(screen.getWindow().getDecorView(), "the spec");
        String text = body.toString();
        URLSpan[] links = body.getSpans(0, body.length(), URLSpan.class);
        // One URLSpan, spanning exactly the anchor text and carrying its href.
        assertEquals(1, links.length);
        assertEquals("https://example.com/spec", links[0].getURL());
        assertEquals("the spec", text.substring(body.getSpanStart(links[0]), body.getSpanEnd(links[0])));
        ListItemSpan[] items = body.getSpans(0, body.length(), ListItemSpan.class);
        assertEquals(2, items.length);
        // A TreeSet sorts the item texts so the check ignores span order. trim drops the line
        // breaks around each item.
        java.util.Set<String> itemTexts = new java.util.TreeSet<>();
        for (ListItemSpan item : items) {
            itemTexts.add(text.substring(body.getSpanStart(item), body.getSpanEnd(item)).trim());
        }
        assertEquals("[Budget, Hiring]", itemTexts.toString());

        // A tap on the table opens it whole in a web view.
        int table = text.indexOf('\uFFFC');
        ClickableSpan[] tableTap = body.getSpans(table, table + 1, ClickableSpan.class);
        assertEquals(1, tableTap.length);
        tableTap[0].onClick(screen.getWindow().getDecorView());
        Intent opened = shadowOf(driver.app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), opened.getComponent().getClassName());
        // The web view gets the table's HTML, checked here by one of its cells.
        assertTrue(opened.getStringExtra("html").contains("<td>Q2</td>"));
    }

    /**
     * Returns the text of the first shown TextView, in depth-first order, whose styled text
     * contains the fragment, or null.
     */
    private static Spanned findBody(View view, String text) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText() instanceof Spanned
                && ((TextView) view).getText().toString().contains(text)) {
            return (Spanned) ((TextView) view).getText();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Spanned found = findBody(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void attachmentsOverFiftyMegabytesAreRefusedAndNotUploaded() throws Exception {
        ActionDetailActivity screen = openTask("m1");
        int seeded = driver.server.data().getAsJsonArray("files").size();
        // An empty file is extended below without writing any data. 51 × 1024 × 1024 = 53,477,376
        // bytes, just over 50 × 1024 × 1024 = 52,428,800.
        File big = downloadsFile("video.mp4", new byte[0]);
        try (RandomAccessFile sparse = new RandomAccessFile(big, "rw")) {
            sparse.setLength(51L * 1024 * 1024);
        }
        attach(screen, big);
        // The refusal is seen as a message that mentions "50 MB".
        assertTrue(driver.waitFor(() -> shows(screen, "50 MB"), 5000));
        // An extra second gives any upload that did start time to reach the server before the file
        // count is checked.
        driver.run(1000);
        assertEquals(seeded, driver.server.data().getAsJsonArray("files").size());
    }

    @Test
    public void inlineImageOpensTheThreadsImageGallery() throws Exception {
        ActionDetailActivity screen = openTask("m1");
        java.io.ByteArrayOutputStream pngOut = new java.io.ByteArrayOutputStream();
        // Desktop ImageIO writes a real 40×30 PNG, since the test runs on a JVM and not a device.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", pngOut);
        byte[] png = pngOut.toByteArray();
        // Two images in one reply give the thread a gallery of two. Only the second is embedded
        // inline below.
        String[] uids = bobReplies("Photos", downloadsFile("a.png", png), downloadsFile("b.png", png));
        String src = driver.server.url() + "filedownload/thumbnail/";
        // The img src is the server's thumbnail URL for uids[1], so the app can link the inline
        // image to that file.
        bobReplies("<p>Site photo</p><img src=\"" + src + uids[1] + ".png\">");
        assertTrue(driver.waitFor(() -> shows(screen, "Site photo"), 25000));
        // A further second lets the image load and its clickable span be set.
        driver.run(1000);
        Spanned body = findBody(screen.getWindow().getDecorView(), "Site photo");
        int image = body.toString().indexOf('\uFFFC');
        ClickableSpan[] tap = body.getSpans(image, image + 1, ClickableSpan.class);
        assertEquals(1, tap.length);
        tap[0].onClick(screen.getWindow().getDecorView());
        assertTrue(driver.waitFor(() -> driver.current() instanceof com.torderel.android.ui.activity.MyImageViewActivity, 5000));
        Activity gallery = driver.current();
        // The gallery opens on the tapped image and counts both of the thread's images in its
        // title.
        assertEquals(uids[1], gallery.getIntent().getStringExtra("image_id"));
        assertTrue(driver.waitFor(() -> String.valueOf(gallery.getTitle()).endsWith("of 2 Images"), 10000));
        android.widget.ImageView shown = gallery.findViewById(R.id.iv_image_view_image_scale);
        assertTrue(driver.waitFor(() -> shown.getDrawable() != null, 10000));
    }

    @Test
    public void removedAttachmentIsNotPostedAndItsCopyIsDeleted() throws Exception {
        ActionDetailActivity screen = openTask("m1");
        int seeded = driver.server.data().getAsJsonArray("files").size();
        attach(screen, downloadsFile("draft.pdf", "Draft".getBytes(StandardCharsets.UTF_8)));
        File local = new File(driver.app.getExternalFilesDir(null), "draft.pdf");
        // Waits for both the server's file record and the app's local copy before removing the
        // attachment.
        assertTrue(driver.waitFor(() -> driver.server.data().getAsJsonArray("files").size() == seeded + 1 && local.exists(), 10000));
        // A short run so the uploads list lays out its row before the delete icon is read.
        driver.run(300);
        ListView uploads = screen.findViewById(R.id.lvUploads);
        uploads.getChildAt(0).findViewById(R.id.imgDelete).performClick();
        // The row and the local copy are gone at once, checked without a wait.
        assertEquals(0, uploads.getCount());
        assertTrue(!local.exists());

        ((TextView) screen.findViewById(R.id.messagebox_et)).setText("No attachment after all");
        screen.findViewById(R.id.messagebox_btn_post).performClick();
        assertTrue(driver.waitFor(() -> comment("No attachment after all") != null, 10000));
        // The comment posted afterwards has no files key at all.
        assertTrue(!comment("No attachment after all").has("files"));
    }
}
