/*
 * Fragment base that turns URLs in message text into HTML links and handles a "failure" object in
 * server JSON. onViewCreated creates the snackbar helper that handleFailure shows errors with, so
 * failures must be handled only after the view exists. For code CODE_32015, handleFailure also
 * needs jsonBody to be set by the subclass.
 */
package com.torderel.android.detail;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;

import com.torderel.android.WBApplication;
import com.torderel.android.model.ApiError;
import com.torderel.android.ui.view.SnackbarHelper;
import com.torderel.android.util.UtilityFunctions;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class LinkifyFragment extends Fragment {

    protected String jsonBody;
    protected SnackbarHelper errorView;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        errorView = new SnackbarHelper(getActivity());
    }

    protected String linkify(String body) {
        // Matching runs on the HTML-escaped text, so the result is the escaped body text with
        // anchor tags inserted.
        Matcher matcher = URL_PATTERN.matcher(UtilityFunctions.escapeHtml(body));
        StringBuffer result = new StringBuffer(body.length());
        while (matcher.find()) {
            String url = matcher.group();
            String htmlUrl = url;
            if (!url.contains("://")) {
                htmlUrl = "http://" + url;
            }
            // quoteReplacement stops $ and backslash, which the path part of the pattern allows,
            // from being read as group references.
            matcher.appendReplacement(result, Matcher.quoteReplacement("<a class='wbJsLink' href=\"" + htmlUrl + "\">" + url + "</a>"));
        }
        matcher.appendTail(result);
        return result.toString();
    }
    /**
     * Shows the message and returns true for a non-empty failure object, reading only its first
     * key and that key's "0" entry. Codes -32018 and CODE_32015 also delete users from the local
     * DAO.
     */
    protected boolean handleFailure(JSONObject json) throws JSONException {
        JSONObject failure = json.optJSONObject("failure");
        if (failure != null && failure.length() > 0) {
            String key = failure.keys().next();
            int code = failure.getJSONObject(key).getJSONObject("0").getInt("code");
            String message = failure.getJSONObject(key).getJSONObject("0").getString("message");
            errorView.showErrorText(message);
            if(code == -32018){
                JSONObject data = failure.getJSONObject(key).getJSONObject("0").getJSONObject("data");
                JSONObject userIds = data.getJSONObject("user_ids");
                for(int i = 0; i < userIds.length(); i++){
                    String userUid = userIds.optString(""+i);
                    WBApplication.getInstance().getDao().getUserDao().deleteByUid(userUid);
                }
            } else if(code == ApiError.CODE_32015){
                JSONObject jsonObject = new JSONObject(jsonBody);
                if(jsonObject != null && jsonObject.getJSONObject("0") != null){
                JSONObject object = jsonObject.getJSONObject("0");
                if(!TextUtils.isEmpty(object.getString("team_uid"))){
                    WBApplication.getInstance().getDao().getUserDao().deleteByUid(object.getString("team_uid"));
                }
                }
            }
            return true;
        }
        return false;
    }


    private static final Pattern URL_PATTERN = Pattern.compile(
            // 1. Protocol (http, https, smtp or ftp)
            "((((https?|smtp|ftp):\\/{2})" +
                    //2. Captures an IP address with an optional port
                    "(([0-9]{1,3}(\\u002E[0-9]{1,3}){3})(:[0-9]{1,4})?)" +
                    ")|" +
                    //3. Captures www.hostName.com
                    "(((https?|smtp|ftp):\\/{2})?" +
                    "([a-zA-Z0-9\uFEFF]{1,}" +  // HostName
                    "(\\u002E[a-zA-Z0-9\uFEFF][a-zA-Z0-9-\uFEFF]*[a-zA-Z0-9\uFEFF])" + // further domain labels
                    "{2,})" +
                    ")|" +
                    //4. Captures host names preceded by a protocol
                    "((((https?|smtp|ftp):\\/{2}))" +
                    "([a-zA-Z0-9\uFEFF][a-zA-Z0-9-\uFEFF]*[a-zA-Z0-9\uFEFF]" +  // Host Name
                    "(\\u002E[a-z0-9\uFEFF]{2,}){1,}))" + ")" +

                    "((\\/+[a-zA-Z0-9-_$@\\.\\?=&;#\\+,:%~\\*^()!]+)*)"
    );
}
