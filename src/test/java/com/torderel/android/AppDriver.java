package com.torderel.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TextView;

import com.equiis.collaborator.R;
import com.torderel.android.ui.activity.WBStartupActivity;
import com.torderel.android.ui.view.WBAutoCompleteTextClearable;
import com.torderel.android.ui.view.WBEditTextClearable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.List;
import java.util.function.BooleanSupplier;

import stub.server.StubServer;

/**
 * Does the host's part for the launcher and the tests: starts the server stand-in, points the
 * app's server settings at it, opens the manifest's LAUNCHER activity and every activity that the
 * app then starts, runs the services it starts, and lets the app clock run.
 */
public class AppDriver {

    public final StubServer server;
    public final Application app;
    public final List<Activity> screens = new ArrayList<>();

    public AppDriver() throws IOException {
        // Spinners select as on a device (the listener hears of it at layout), not at once.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        server = StubServer.fromProject(System.getProperty("user.dir"));
        String url = server.start();
        app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("witty_url", url).putString("login_host_url", url).commit();
        ServerUrls.whereisUrls.put(9, url);
    }

    private final Map<Activity, Activity> openers = new HashMap<>();

    public Activity current() {
        return screens.isEmpty() ? null : screens.get(screens.size() - 1);
    }

    /** Opens the activity that the manifest names MAIN/LAUNCHER, as the home screen does. */
    public Activity launch() throws ClassNotFoundException {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return open(intent);
    }

    @SuppressWarnings("unchecked")
    public Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity opener = current();
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        if (opener != null) {
            openers.put(activity, opener);
        }
        screens.add(activity);
        return activity;
    }

    /** Types the e-mail and password on the login screen and taps log in, as a user does. */
    public void logIn(String email, String password) throws Exception {
        if (!waitFor(() -> current() instanceof WBStartupActivity
                && current().findViewById(R.id.wb_login_et_email_id) != null, 5000)) {
            throw new AssertionError("no login screen: " + current());
        }
        Activity screen = current();
        ((WBAutoCompleteTextClearable) screen.findViewById(R.id.wb_login_et_email_id))
                .getAutoCompleteTextView().setText(email);
        ((WBEditTextClearable) screen.findViewById(R.id.wb_login_et_password)).getEditText().setText(password);
        screen.findViewById(R.id.wb_login_btn_login1).performClick();
    }

    private int serviceStarts;

    /** Runs a service as the system does for a start request: creates it and hands it the intent. */
    @SuppressWarnings("unchecked")
    public Service startService(Intent intent) throws ClassNotFoundException {
        Class<? extends Service> type =
                (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildService(type, intent).create().startCommand(0, ++serviceStarts).get();
    }

    /** Lets the app clock run for the given time, opening the activities and running the services the app starts. */
    public void run(long appMillis) throws Exception {
        waitFor(() -> false, appMillis);
    }

    /** Runs the app clock until the condition holds or the time is spent; says whether it holds. */
    public boolean waitFor(BooleanSupplier condition, long appMillis) throws Exception {
        // Replies come from the stand-in in real time: on a busy machine the wait goes on, without
        // moving the app clock further, until as much real time has passed as app time was given.
        long deadline = System.currentTimeMillis() + appMillis;
        for (long spent = 0; spent <= appMillis || System.currentTimeMillis() < deadline; spent += 50) {
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
            if (spent <= appMillis) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            } else {
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Robolectric hands the started activities back newest first; they open in the order
            // the app started them.
            List<Intent> started = new ArrayList<>();
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                started.add(0, next);
            }
            for (Intent intent : started) {
                next = intent;
                if (next.getComponent() == null) {
                    next.setComponent(next.resolveActivity(app.getPackageManager()));
                }
                if (next.getComponent() != null) {
                    open(next);
                }
            }
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                if (next.getComponent() != null) {
                    startService(next);
                }
            }
            closeFinished();
            if (current() != null) {
                runScripts(current().getWindow().getDecorView());
            }
        }
        return condition.getAsBoolean();
    }

    /**
     * Takes the finished screens off the top, handing each one's result to the activity that
     * opened it, when that one started it for a result.
     */
    private void closeFinished() {
        while (screens.size() > 1 && current().isFinishing()) {
            Activity done = screens.remove(screens.size() - 1);
            Activity opener = openers.remove(done);
            if (opener != null && screens.contains(opener)) {
                try {
                    shadowOf(opener).receiveResult(done.getIntent(), shadowOf(done).getResultCode(),
                            shadowOf(done).getResultIntent());
                } catch (RuntimeException notStartedForResult) {
                    // started with startActivity: nobody waits for its result; the app's own faults go on
                    if (!String.valueOf(notStartedForResult.getMessage()).startsWith("No intent matches")) {
                        throw notStartedForResult;
                    }
                }
            }
        }
    }

    private final Map<WebView, String> ranUrls = new HashMap<>();
    private final Map<WebView, String> pages = new HashMap<>();

    /**
     * Does a WebView's part for the app's pages: when a WebView's last loaded URL is a new
     * "javascript:" one, runs it with Rhino after the page's own scripts (its file:///android_asset/
     * page, seen as its last loaded URL before), with the WebView's registered JavaScript
     * interfaces as globals.
     */
    private void runScripts(View view) throws IOException {
        if (view instanceof WebView) {
            WebView web = (WebView) view;
            ShadowWebView shadow = shadowOf(web);
            String url = shadow.getLastLoadedUrl();
            if (url != null && url.startsWith("file:///android_asset/")) {
                pages.put(web, url.substring("file:///android_asset/".length()));
            } else if (url != null && url.startsWith("javascript:") && !url.equals(ranUrls.get(web))) {
                ranUrls.put(web, url);
                runScript(shadow, pages.get(web), url.substring("javascript:".length()));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                runScripts(group.getChildAt(i));
            }
        }
    }

    private void runScript(ShadowWebView shadow, String page, String script) throws IOException {
        org.mozilla.javascript.Context js = org.mozilla.javascript.Context.enter();
        try {
            js.setOptimizationLevel(-1);
            js.setLanguageVersion(org.mozilla.javascript.Context.VERSION_ES6);
            Scriptable scope = js.initStandardObjects();
            ScriptableObject.putProperty(scope, "window", scope);
            for (String name : new String[] {"Torderel"}) {
                Object bridge = shadow.getJavascriptInterface(name);
                if (bridge != null) {
                    ScriptableObject.putProperty(scope, name, bridgeObject(bridge, scope));
                }
            }
            if (page != null) {
                String html;
                try (java.io.InputStream in = app.getAssets().open(page)) {
                    html = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
                }
                Matcher m = Pattern.compile("<script>(.*?)</script>", Pattern.DOTALL).matcher(html);
                while (m.find()) {
                    js.evaluateString(scope, m.group(1), page, 1, null);
                }
            }
            js.evaluateString(scope, script, "javascript:", 1, null);
        } finally {
            org.mozilla.javascript.Context.exit();
        }
    }

    /** A script object whose functions call the bridge's @JavascriptInterface methods. */
    private static Scriptable bridgeObject(Object bridge, Scriptable scope) {
        NativeObject object = new NativeObject();
        for (Method method : bridge.getClass().getMethods()) {
            if (method.isAnnotationPresent(JavascriptInterface.class)) {
                method.setAccessible(true);
                object.put(method.getName(), object, new BaseFunction() {
                    @Override
                    public Object call(org.mozilla.javascript.Context cx, Scriptable s,
                            Scriptable thisObj, Object[] args) {
                        Object[] in = new Object[method.getParameterCount()];
                        for (int i = 0; i < in.length && i < args.length; i++) {
                            in[i] = org.mozilla.javascript.Context.jsToJava(args[i], method.getParameterTypes()[i]);
                        }
                        try {
                            return method.invoke(bridge, in);
                        } catch (ReflectiveOperationException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                });
            }
        }
        return object;
    }

    /** The shown texts of an activity's window, in view order. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                out.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** Draws the activity's window into target/screens/NAME.png (needs NATIVE graphics). */
    public static File screenshot(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        int width = Math.max(root.getWidth(), 1), height = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
