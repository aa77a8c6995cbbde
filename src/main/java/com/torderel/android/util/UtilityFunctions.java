/*
 * Static helpers used across the app: string formatting and parsing, JSON field reads with
 * fallbacks, default SharedPreferences access, ListView height sizing, keyboard control and small
 * text effects. Most methods work only from their arguments. A few also read app-wide values
 * through AppSettings, ServerTime and the application's DAO. Besides the public key-name strings,
 * ListMeasureCache is the one piece of static state here: the first setListViewHeightCached call
 * fills it and later calls reuse it. The JSON getters return "", 0 or false and log the key
 * instead of throwing, so callers cannot tell a missing key from a stored default.
 */
package com.torderel.android.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.equiis.collaborator.R;
import com.torderel.android.AppSettings;
import com.torderel.android.ServerTime;
import com.torderel.android.WBApplication;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

public class UtilityFunctions
{

        // keys of a dial code entry
        public static String codeKey = "code";
        public static String dialCodeKey = "dial_code";
        public static String nameKey = "name";


        // from API level 21 (Android 5)
        public static boolean isAtLeastLollipop()
        {
                return android.os.Build.VERSION.SDK_INT >= 21;
        }


        // from API level 23 (Android 6)
        public static boolean isAtLeastMarshmallow()
        {
                return android.os.Build.VERSION.SDK_INT >= 23;

        }

        /**
         * Looks up this app's own package info. A lookup failure or any other exception is
         * swallowed, and the empty string is returned.
         */
        public static String getAppVersionName(Context context)
        {
                String versionName = "";
                PackageManager manager = context.getPackageManager();
                try {
                        // Flags 0 requests only the basic package fields, which include
                        // versionName.
                        PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
                        versionName = info.versionName;
                }
                catch (NameNotFoundException e) {}
                catch (Exception e) {}
                return versionName;
        }

        /**
         * Returns an empty string when the input has at least one character and a user-facing
         * message otherwise, so callers test the result with isEmpty(). Whitespace-only input
         * passes, and a null argument throws NullPointerException.
         */
        public static String validateNotEmpty(String password)
        {

                String error = "";

                if ((password.isEmpty())) {
                        error = "Password cannot be empty!";

                        return error;
                }

                return error;
        }

        /**
         * Returns the text after the last dot, so "report.final.pdf" gives "pdf". With no dot,
         * lastIndexOf gives -1, the +1 makes it 0, and the whole string comes back.
         */
        public static String getLastSegment(String url)
        {
                String filename = url.substring(url.lastIndexOf(".") + 1);
                return filename;
        }

        public static Bitmap decodeBase64Bitmap(String base64Data)
        {
                // skip everything up to the first comma (e.g. a data URI prefix)
                base64Data = base64Data.substring(base64Data.indexOf(",") + 1);
                // With no comma, indexOf returns -1 and the whole string is decoded. Invalid
                // Base64 makes decode throw IllegalArgumentException, and bytes that BitmapFactory
                // cannot read give a null bitmap.
                ByteArrayInputStream imageStream = new ByteArrayInputStream(Base64.decode(base64Data.getBytes(),
                                                                                          Base64.DEFAULT));
                Bitmap theImage = BitmapFactory.decodeStream(imageStream);
                return theImage;
        }

        /**
         * Calculates the SHA-256 checksum for a given string and returns the hex value,
         * or null if SHA-256 is not available.
         *
         * @param stringToHash the string to hash.
         */
        public static String sha256Hex(String stringToHash)
        {
                try {
                        MessageDigest digest = MessageDigest.getInstance("SHA-256");
                        // getBytes() encodes with the platform's default charset before hashing.
                        digest.update(stringToHash.getBytes());
                        byte[] hash = digest.digest();
                        StringBuffer sb = new StringBuffer();
                        for (int i = 0; i < hash.length; ++i) {
                                // The & 0xff maps negative bytes to 0..255. Adding 0x100 then
                                // forces three hex digits, and the cut keeps the last two so
                                // leading zeros survive: byte 0x0a gives 10 + 256 = 266, then
                                // "10a", then "0a". The result is always 64 lowercase hex
                                // characters.
                                sb.append(Integer.toString((hash[i] & 0xff) + 0x100, 16).substring(1));
                        }
                        return sb.toString();
                }
                catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                        return null;
                }
        }

        // ----------------------------------------------- preferences -------------------------------------
        public static String getStringPref(Context context, String key)
        {
                // Reads the app's default SharedPreferences file, the same one the setters below
                // write to. A missing key gives "", and a key stored with another type makes
                // getString throw ClassCastException.
                SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                return defaultSharedPreferences.getString(key, "");
        }

        public static void setStringPref(Context context, String key, String val)
        {
                // commit() writes to storage synchronously before returning, so it blocks the
                // calling thread for the write.
                PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, val).commit();
        }


        public static Boolean getBooleanPref(Context context, String key)
        {
                SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                // A missing key reads as false, the same answer as a stored false.
                return defaultSharedPreferences.getBoolean(key, false);
        }


        public static void setBooleanPref(Context context, String key, Boolean val)
        {
                PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, val).commit();
        }

        public static void setLongPref(Context context, String key, long val)
        {
                PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(key, val).commit();
        }

        public static long getLongPref(Context context, String key)
        {
                SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                // A missing key reads as 0.
                return defaultSharedPreferences.getLong(key, 0);
        }

        // Measures the first item only once and caches its height together with the list padding
        // and divider height; every row is assumed to have the height of the first one.
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
        public static void setListViewHeightCached(ListView listView, BaseAdapter listViewAdapter)
        {

                // The cache is static and shared by every list and adapter in the process. The
                // first call therefore fixes the row height, padding and divider for all later
                // calls, even for a different ListView. Nothing here resets measured.
                if (!ListMeasureCache.measured) {
                        // measure the length of the first child item row
                        View firstChildItemView = listViewAdapter.getView(0, null, listView);
                        // The first call needs at least one item, because it asks the adapter for
                        // row 0. A row inflated without a parent has no layout params, so a
                        // zero-sized set is attached before measuring.
                        if (firstChildItemView.getLayoutParams() == null) {
                                firstChildItemView.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
                        }
                        // Passing the UNSPECIFIED constant directly works because that mode's
                        // value is 0, which equals makeMeasureSpec(0, UNSPECIFIED). The row
                        // reports its natural height.
                        firstChildItemView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                        ListMeasureCache.measuredItemHeight = firstChildItemView.getMeasuredHeight();
                        // store top and bottom padding and the divider height
                        ListMeasureCache.listPadding = listView.getPaddingBottom() + listView.getPaddingTop();
                        ListMeasureCache.dividerHeight = listView.getDividerHeight();
                        ListMeasureCache.measured = true;
                }

                ViewGroup.LayoutParams lp = listView.getLayoutParams();
                // Example: padding 16, five rows of 48 px and a 2 px divider give 16 + 240 + 4 * 2
                // = 264. Dividers sit only between rows, hence count - 1. The ListView must
                // already have layout params, or lp is null.
                lp.height = ListMeasureCache.listPadding
                            + listViewAdapter.getCount() * ListMeasureCache.measuredItemHeight
                            + (listViewAdapter.getCount() - 1) * ListMeasureCache.dividerHeight;
                listView.setLayoutParams(lp);

                // Both branches request a layout pass, so the new height is applied.
                if (Build.VERSION.SDK_INT >= 18 && !listView.isInLayout()) {
                        listView.requestLayout();
                } else {
                        listView.requestLayout();
                }
        }

        /**
         * Package-private static fields hold one measurement for the whole process. measured flips
         * to true on the first setListViewHeightCached call.
         */
        public static class ListMeasureCache
        {
                static int measuredItemHeight;
                static int listPadding;
                static boolean measured = false;
                static int dividerHeight;
        }

        /**
         * Measures every row, so rows of different heights are summed one by one. A list with no
         * adapter is left unchanged.
         */
        public static void setListViewHeight(ListView listView)
        {
                ListAdapter listAdapter = listView.getAdapter();
                if (listAdapter != null) {
                        // Starting from the vertical padding makes the list's content area big
                        // enough to hold all rows without scrolling.
                        int totalHeight = listView.getPaddingTop() + listView.getPaddingBottom();
                        View firstChildItemView = null;
                        for (int i = 0; i < listAdapter.getCount(); i++) {
                                firstChildItemView = listAdapter.getView(i, null, listView);
                                if (firstChildItemView.getLayoutParams() == null) {
                                        firstChildItemView.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
                                }
                                // Both specs are UNSPECIFIED with size 0, so each row takes its
                                // natural height and its text does not wrap to the list's width.
                                firstChildItemView.measure(View.MeasureSpec.makeMeasureSpec(0,
                                                                                                   View.MeasureSpec.UNSPECIFIED),
                                                           View.MeasureSpec.makeMeasureSpec(0,
                                                                                                   View.MeasureSpec.UNSPECIFIED));
                                totalHeight += firstChildItemView.getMeasuredHeight();
                        }
                        ViewGroup.LayoutParams params = listView.getLayoutParams();
                        // Example: padding 10, rows of 40 and 60, and a divider of 1 give 10 + 100
                        // + 1 = 111.
                        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));

                        listView.setLayoutParams(params);
                }
        }

        /**
         * Works like setListViewHeight, but rows are measured against the screen width, so
         * wrapping text adds to their height.
         */
        public static void setListViewHeightWithWidth(Context context, ListView listView)
        {

                ListAdapter listAdapter = listView.getAdapter();
                if (listAdapter != null) {
                        int totalHeight = listView.getPaddingTop() + listView.getPaddingBottom();
                        View firstChildItemView = null;
                        for (int i = 0; i < listAdapter.getCount(); i++) {

                                firstChildItemView = listAdapter.getView(i, null, listView);
                                if (firstChildItemView.getLayoutParams() == null) {
                                        firstChildItemView.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
                                }
                                // The display's full width is used, minus the list's horizontal
                                // padding. Margins of parent views are not subtracted.
                                DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                                // AT_MOST lets a row be narrower than the limit, and the height
                                // spec 0 equals makeMeasureSpec(0, UNSPECIFIED). Example: a 1080
                                // px screen with 24 px padding on each side gives a 1032 px limit.
                                firstChildItemView.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels - listView.getPaddingLeft()-listView.getPaddingRight(), View.MeasureSpec.AT_MOST),
                                                           0);

                                totalHeight += firstChildItemView.getMeasuredHeight();
                        }
                        ViewGroup.LayoutParams params = listView.getLayoutParams();
                        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));

                        listView.setLayoutParams(params);
                }
        }

        /**
         * Keys are URL-decoded, but values stay encoded and include everything after the first
         * '='. For example, "a%20b=c%20d&x=1=2" gives {"a b": "c%20d", "x": "1=2"}. A pair
         * without '=' gets an empty value, and empty pairs are skipped. A repeated key keeps its
         * first position but takes the last value.
         */
        public static Map<String, String> parseQueryString(String qs)
                throws UnsupportedEncodingException
        {
                Map<String, String> rtnMap = new LinkedHashMap<String, String>();
                // split drops trailing empty strings, and the isEmpty check skips empty ones
                // before or between separators, so "a=1&&b=2&" yields two pairs.
                String [] pairs = qs.split("&");
                for (String pair : pairs) {
                        if (pair.isEmpty()) {
                                continue;
                        }
                        int idx = pair.indexOf("=");
                        if (idx < 0) {
                                // URLDecoder turns '+' into a space, and a malformed '%' escape
                                // throws IllegalArgumentException. UTF-8 is a charset every Java
                                // platform must support, so the declared
                                // UnsupportedEncodingException does not arise.
                                rtnMap.put(URLDecoder.decode(pair, "UTF-8"), "");
                                continue;
                        }
                        rtnMap.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), pair.substring(idx + 1));
                }
                return rtnMap;
        }

        /**
         * Compares the name, ignoring case, with the login value from AppSettings. A null userName
         * throws, while a null stored value just gives false.
         */
        public static boolean isCurrentUserName(String userName)
        {
                boolean isUserName = false;
                if (userName.equalsIgnoreCase(AppSettings.getLoginHostUrl())) {
                        isUserName = true;
                }
                return isUserName;
        }

        public static void hideKeyboard(Activity currentActivity)
        {
                InputMethodManager imm =
                        (InputMethodManager)currentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                        // The decor view's application window token identifies this activity's
                        // window to the input method service. Flag 0 hides the keyboard even if it
                        // was shown explicitly.
                        imm.hideSoftInputFromWindow(currentActivity.getWindow().getDecorView().getApplicationWindowToken(),
                                                    0);
                }
                // Setting the window's soft input mode keeps the keyboard hidden when the window
                // regains focus later, not only now. The mode stays on the window until something
                // changes it.
                currentActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }

        public static void showKeyboard(Context context, View view)
        {
                InputMethodManager inputManager =
                        (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                // SHOW_IMPLICIT marks the request as not made directly by the user, so the system
                // may not show the keyboard. The view normally needs focus for the keyboard to
                // appear.
                inputManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);

        }

        public static boolean containsSearchText(String docIdToSearch)
        {
                boolean isContainsSearchText = false;
                if (!TextUtils.isEmpty(AppSettings.getDomainUrl())) {
                        // Only the document id is lowercased, so the match ignores case only when
                        // the stored domain value is already lowercase. An empty or null stored
                        // value always gives false.
                        isContainsSearchText = (docIdToSearch.toLowerCase().contains(AppSettings.getDomainUrl()));
                }
                return isContainsSearchText;
        }

        /**
         * Delegates with alreadyCapitalized false, so the first letter is lowercased.
         */
        public static String pluralize(String str, int qty, boolean addS)
        {
                return pluralizeWithCase(str, qty, addS, false);
        }

        /**
         * Makes the word agree with qty, where qty above 1 counts as plural. With addS false the
         * plural form is built: ("Box", 2, false) gives "boxes" and ("Items", 1, false) gives
         * "item". With addS true the test is reversed: ("Item", 1, true) gives "items" and
         * ("Items", 2, true) gives "item".
         */
        public static String pluralizeWithCase(String str, int qty, boolean addS, boolean alreadyCapitalized)
        {
                if (!alreadyCapitalized) {
                        // Only the first character is lowercased. An empty str makes substring(0,
                        // 1) throw unless alreadyCapitalized is true.
                        str = str.substring(0, 1).toLowerCase() + str.substring(1);
                }
                if (str.endsWith("s")) {
                        if (addS) {
                                if (qty > 1) {
                                        str = str.substring(0, str.length() - 1); // remove the 's'
                                }
                        } else {
                                if (qty <= 1) {
                                        str = str.substring(0, str.length() - 1); // remove the 's'
                                }
                        }
                } else {
                        String s = "s";
                        // Words ending in sh, ch, x or z take "es". A final y becomes "ies" only
                        // when qty > 1, so ("Category", 3, false) gives "categories".
                        if (str.endsWith("s") || str.endsWith("sh") || str.endsWith("ch") || str.endsWith("x") || str.endsWith("z")) {
                                s = "es";
                        } else if (str.endsWith("y") && qty > 1) {
                                str = str.substring(0, str.length() - 1);
                                s = "ies";
                        }
                        if (addS) {
                                if (qty <= 1) {
                                        str = str + s;
                                }
                        } else {
                                if (qty > 1) {
                                        str = str + s;
                                }
                        }
                }
                return str;
        }

        /**
         * Builds a key of the form yyyyMMdd_HHmmss_<20 chars>_<13 chars> from the ServerTime
         * calendar, the AppSettings login value fitted to exactly 20 characters, and 13 random
         * lowercase letters and digits. With a four-digit year the key is 50 characters long. Two
         * keys made in the same second for the same login differ only in the random tail.
         */
        public static String generateUniqueKey()
        {
                int maxLenForEmail = 20;
                String mEmailKey = AppSettings.getLoginHostUrl();
                int totLen = mEmailKey.length();
                int requiredLen = -1;

                // Longer values are cut to their first 20 characters, and shorter ones get leading
                // zeros. Inserting at index i each time builds the zeros at the front, so a
                // 7-character value gets 13 zeros before it. A null login value throws at
                // length().
                if (totLen > maxLenForEmail) {
                        mEmailKey = mEmailKey.substring(0, maxLenForEmail);
                } else if (totLen < maxLenForEmail) {
                        requiredLen = maxLenForEmail - totLen;
                        StringBuilder sb = new StringBuilder(mEmailKey);
                        for (int i = 0; i < requiredLen; i++) {
                                sb.insert(i, "0");
                        }
                        mEmailKey = sb.toString();
                }

                String uniqueKey = "";
                Calendar calendar = ServerTime.getServerCalendar();

                uniqueKey += String.valueOf(calendar.get(Calendar.YEAR));
                // Calendar.MONTH is zero-based, hence the + 1. %02d pads each field to two digits,
                // so keys with the same year length sort by time as plain text.
                uniqueKey += String.format("%02d", (calendar.get(Calendar.MONTH)+1));
                uniqueKey += String.format("%02d", calendar.get(Calendar.DAY_OF_MONTH));
                uniqueKey += "_";
                uniqueKey += String.format("%02d", calendar.get(Calendar.HOUR_OF_DAY));
                uniqueKey += String.format("%02d", calendar.get(Calendar.MINUTE));
                uniqueKey += String.format("%02d", calendar.get(Calendar.SECOND));
                uniqueKey += "_";
                uniqueKey += mEmailKey;
                uniqueKey += "_";
                uniqueKey += randomAlphanumeric(13);
                return uniqueKey;

        }

        /**
         * nextFloat() is in [0, 1), so multiplying by 36 and truncating gives an index from 0 to
         * 35, always inside the alphabet. A new Random is created on each call.
         */
        private static String randomAlphanumeric(int size)
        {
                String letters = "abcdefghijklmnopqrstuvwxyz1234567890";
                StringBuilder term = new StringBuilder();
                Random rand = new Random();

                while (term.length() < size) {
                        term.append(letters.charAt((int) (rand.nextFloat() * letters.length())));
                }

                return term.toString();
        }

        public static boolean isValidEmail(String email)
        {
                String emailReg =
                        "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
                boolean res = false;
                if (!email.equals("")) { //Just to make sure user enter the text.
                        res = email.matches(emailReg);
                }
                return res;
        }

        // Helper method to get a JSON string; returns "" and logs if the key is missing
        public static String getJsonString(JSONObject jsonObject, String key)
        {
                try {
                        // has() runs before the key is checked for emptiness. Any exception from
                        // getString is printed, and the key is then also logged as missing. So ""
                        // can mean a missing key, an empty key, a failed read or a stored empty
                        // string.
                        if (jsonObject.has(key) && !TextUtils.isEmpty(key)) {
                                return jsonObject.getString(key);
                        }
                } catch (Exception ex) {
                        ex.printStackTrace();
                }
                logMissingKey(key);
                return "";
        }

        // no such key, put error in log
        private static void logMissingKey(String key)
        {
                Log.d("UtilityFunctions", "key not found: " + key);
        }

        /**
         * Returns 0 when the key is absent or getInt cannot convert its value, so a stored 0 and a
         * failure look the same to the caller. The key is logged only in the failure cases.
         */
        public static int getJsonInt(JSONObject jsonObject, String key)
        {
                try {
                        if (jsonObject.has(key)) {
                                return jsonObject.getInt(key);
                        }
                } catch (Exception ex) {
                        ex.printStackTrace();
                }
                logMissingKey(key);
                return 0;
        }

        /**
         * Uses the same fallback as getJsonInt, reading the value with getLong.
         */
        public static long getJsonLong(JSONObject jsonObject, String key)
        {
                try {
                        if (jsonObject.has(key)) {
                                return jsonObject.getLong(key);
                        }
                } catch (Exception ex) {
                        ex.printStackTrace();
                }
                logMissingKey(key);
                return 0;
        }

        public static boolean getJsonBoolean(JSONObject jsonObject, String key)
        {
                try {
                        if (jsonObject.has(key)) {
                                // The value is read as an integer, and any positive number means
                                // true, so 1 and 5 give true while 0 and -1 give false. A value
                                // getInt cannot convert falls through to false.
                                return (jsonObject.getInt(key) > 0);
                        }
                } catch (Exception ex) {
                        ex.printStackTrace();
                }
                logMissingKey(key);
                return false;
        }

        /**
         * 1048576 is 1024 * 1024, so 3145728 bytes give 3.0. Float division keeps fractions, so
         * 1572864 bytes give 1.5.
         */
        public static float bytesToMegabytes(long aBytes)
        {
                return aBytes / 1048576.0f;
        }

        /**
         * Float division by 1024, so 1536 bytes give 1.5.
         */
        public static float bytesToKilobytes(long aBytes)
        {
                return aBytes / 1024.0f;
        }

        /**
         * Null or empty input gives "". Otherwise only the first char is uppercased, so "hello
         * world" gives "Hello world".
         */
        public static String capitalizeFirst(String str)
        {
                String upper = "";
                if (str == null || str.length() <= 0) {
                } else {
                        char[] arr = str.toCharArray();
                        arr[0] = Character.toUpperCase(arr[0]);
                        upper = new String(arr);
                }
                return upper;
        }

        /**
         * Lowercases the whole string, then uppercases the first letter of each word. Whitespace,
         * '.' and the apostrophe start a new word, while characters such as '-' do not. Example:
         * "o'NEIL mc-DONALD" gives "O'Neil Mc-donald". Only those separators clear the flag, so in
         * "3rd" the r is still capitalized, giving "3Rd".
         */
        public static String toTitleCase(String str)
        {
                String retVal = "";
                if (str == null || str.length() <= 0) {
                } else {
                        char[] arr = str.toLowerCase().toCharArray();
                        boolean capitalizeNext = false;
                        for (int i = 0; i < arr.length; i++) {
                                if (!capitalizeNext && Character.isLetter(arr[i])) {
                                        arr[i] = Character.toUpperCase(arr[i]);
                                        capitalizeNext = true;
                                } else if (Character.isWhitespace(arr[i]) || arr[i] == '.' || arr[i] == '\'') {
                                        capitalizeNext = false;
                                }
                        }
                        retVal = String.valueOf(arr);
                }
                return retVal;
        }

        /**
         * Installs one focus listener per view that rewrites its text in title case when focus
         * leaves. setOnFocusChangeListener replaces any listener the view already had.
         */
        public static void addTitleCaseOnFocusLoss(TextView... textViews)
        {
                for (TextView tv : textViews) {
                        tv.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                @Override
                                public void onFocusChange(View v, boolean hasFocus)
                                {
                                        if (!hasFocus) {
                                                ((TextView)v).setText(toTitleCase(((TextView)v).getText().toString()));
                                        }
                                }
                        });
                }
        }

        /**
         * The refresh spinner cycles through these four framework holo colors.
         */
        public static void setSwipeRefreshColors(final SwipeRefreshLayout refreshLayout)
        {
                refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                                                      android.R.color.holo_green_light,
                                                      android.R.color.holo_orange_light,
                                                      android.R.color.holo_red_light);
        }


        /**
         * Removes trailing newline characters in place and returns the same builder, so spans on
         * the kept text survive. Null input gets a new empty builder instead. Example: "Hi"
         * followed by two newlines counts 2 and deletes the range 2..4, leaving "Hi". Only newline
         * characters are counted, so a carriage return before them is kept.
         */
        public static SpannableStringBuilder trimTrailingNewlines(SpannableStringBuilder contentBuilder)
        {
                if (contentBuilder == null) {
                        contentBuilder = new SpannableStringBuilder();
                } else {
                        String content = contentBuilder.toString();
                        int count = 0;
                        while (content.length() > 0 && content.endsWith("\n")) {
                                content = content.substring(0, content.length() - 1);
                                count++;
                        }
                        contentBuilder.delete(0, 0);
                        contentBuilder.delete(contentBuilder.length() - count, contentBuilder.length());
                }
                return contentBuilder;
        }


        /**
         * Puts a small icon in front of the message. The drawable is sized to a square of the
         * dv_normal_font dimension in pixels and placed as an ImageSpan over the first of two
         * leading spaces, so the second space separates the icon from the message.
         */
        public static SpannableString createIconPrefixedText(Context context, int iconDrawableId, String theirMessage)
        {
                Drawable drawableLeft = null;
                // Context.getDrawable exists only from API 21, so older devices go through
                // Resources.getDrawable.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                        drawableLeft = context.getResources().getDrawable(iconDrawableId);
                } else {
                        drawableLeft = context.getDrawable(iconDrawableId);
                }

                drawableLeft.setBounds(0,
                                       0,
                                       context.getResources().getDimensionPixelOffset(R.dimen.dv_normal_font),
                                       context.getResources().getDimensionPixelOffset(R.dimen.dv_normal_font));
                String text = "  " + theirMessage;
                SpannableString spannable = new SpannableString(text);
                // The span 0..1 covers exactly one character. EXCLUSIVE_EXCLUSIVE keeps it from
                // growing when text is inserted at either edge.
                spannable.setSpan(new ImageSpan(drawableLeft, DynamicDrawableSpan.ALIGN_BASELINE),
                                  0,
                                  1,
                                  Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                return spannable;
        }


        /**
         * Reads the framework's navigation_bar_height dimension by name. The result is 0 when
         * hasNavigationBar is false or the resource is not found, because getIdentifier returns 0
         * for unknown names.
         */
        public static int getNavigationBarHeight(Context context)
        {
                int result = 0;
                if (hasNavigationBar(context)) {
                        int resourceId =
                                context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
                        if (resourceId > 0) {
                                result = context.getResources().getDimensionPixelSize(resourceId);
                        }
                }
                return result;
        }


        public static boolean hasNavigationBar(Context context)
        {
                // Reads the framework's config_showNavigationBar flag by name. An unknown resource
                // (id 0) counts as no bar.
                int id = context.getResources().getIdentifier("config_showNavigationBar", "bool", "android");
                return id > 0 && context.getResources().getBoolean(id);
        }

        /**
         * Shortens a number to at most four characters plus a suffix from K upward. 999 gives
         * "999". 2000 divides once to 2.0, loses ".0" and gives "2K". 1234567 divides twice to
         * 1.234567, is cut to "1.23" and gives "1.23M". 123456 becomes 123.456, is cut to "123."
         * and loses the dot, giving "123K". The cut truncates rather than rounds, so 1999 gives
         * "1.99K".
         */
        public static String formatCompactNumber(long numberToConvert)
        {

                double returnedValue = numberToConvert;

                String suffixes[] = { "", "K", "M", "B", "T", "P", "E" };
                long numberOfDigits =
                        numberToConvert / 1000; // See how many times 1000 divides in that number
                int marker = 0; // Used to set the returned suffix
                while (numberOfDigits != 0) {
                        numberOfDigits /= 1000; // Divide it again and again
                        marker++; // Increment the index for the suffix
                        returnedValue /= 1000; // Divide our starter number
                }

                String val = returnedValue + "";
                // The match takes the final '.' and any zeros after it, so "2.0" becomes "2" and
                // "100.0" becomes "100". "1.5" has nothing to remove.
                val = val.replaceAll("\\.?0*$", ""); // remove trailing zeros
                // Four characters hold three digits plus a point, or one digit with two decimals.
                // A cut that ends on '.' drops the point.
                if (val.length() >= 4) {
                        val = val.substring(0, 4);
                        if (val.endsWith(".")) {
                                val = val.substring(0, 3);
                        }
                }
                return val + suffixes[marker];
        }

        /**
         * Null and "" entries count as empty through TextUtils.isEmpty. When there are none, the
         * same array is returned. Otherwise a new array holds the rest in order, so {"a", "", "b",
         * null} gives {"a", "b"}. A null array throws.
         */
        public static String[] removeEmptyStrings(String[] dataArr)
        {
                int count = 0;
                for (String s : dataArr) {
                        if (TextUtils.isEmpty(s)) {
                                count++;
                        }
                }
                if (count != 0) {
                        String[] result = new String[dataArr.length - count];
                        int pos = 0;
                        for (String s : dataArr) {
                                if (TextUtils.isEmpty(s)) {
                                        continue;
                                }
                                result[pos++] = s;
                        }
                        dataArr = result;
                }
                return dataArr;
        }

        /**
         * Compares the last character, as a one-character string, with ch and drops it on a match,
         * so ("a/b/", "/") gives "a/b". Only one character is removed, and a ch longer than one
         * character never matches. An empty url makes substring throw.
         */
        public static String removeTrailingChar(String url, String ch)
        {
                String str = url.substring(url.length() - 1, url.length());

                if (str.equals(ch)) {
                        url = url.substring(0, url.length() - 1);
                }
                return url;
        }

        /**
         * Escapes text for HTML one character at a time. Entities are appended directly, so the
         * '&' inside an added entity is never escaped again. A newline becomes a line break tag
         * and resets the space run. A tab becomes a fixed mix of three non-breaking and two plain
         * spaces. The single quote is left as is.
         */
        public static String escapeHtml(String str)
        {
                StringBuilder sb = new StringBuilder();
                boolean lastWasBlankChar = false;
                char[] chars = str.toCharArray();
                for (char c : chars) {
                        // Three spaces in a row give " &nbsp; ", so runs keep their width while
                        // still allowing line breaks.
                        if (c == ' ') {
                                // every second space of a run becomes a non-breaking space
                                if (lastWasBlankChar) {
                                        lastWasBlankChar = false;
                                        sb.append("&nbsp;");
                                        continue;
                                } else {
                                        // The first space of a pair falls through to the switch
                                        // and is appended as a plain space.
                                        lastWasBlankChar = true;
                                }
                        } else {
                                lastWasBlankChar = false;
                        }
                        switch (c) {
                        case '\n':
                                sb.append("<br/>");
                                break;
                        case '\t':
                                sb.append("&nbsp; &nbsp; &nbsp;");
                                break;
                        case '<':
                                sb.append("&lt;");
                                break;
                        case '>':
                                sb.append("&gt;");
                                break;
                        case '&':
                                sb.append("&amp;");
                                break;
                        case '"':
                                sb.append("&quot;");
                                break;
                        default:
                                sb.append(c);
                                break;
                        }
                }
                return sb.toString();
        }

        /**
         * Appends the name as given, without URL encoding, to the fixed conference base address.
         */
        public static String buildAppearInUrl(String aConferenceUrlName)
        {
                return "https://appear.in/" + aConferenceUrlName;
        }

        /**
         * True when the offline contact store holds a team of the current user with this e-mail
         * address (case-insensitive).
         */
        public static boolean isTeamEmail(String email)
        {
                // Scans the whole list from the user DAO on each call. A null stored e-mail never
                // matches, while a null email argument throws.
                for (com.torderel.android.db.User2 team : WBApplication.getInstance().getDao().getUserDao()
                        .findUserList(true, true, true)) {
                        if (email.equalsIgnoreCase(team.getEmail())) {
                                return true;
                        }
                }
                return false;
        }
}
