/*
 * Builds explicit Intents for the app's screens and starts them, with each static method packing
 * the extras its target activity reads under fixed string keys. Methods that take a Fragment start
 * the screen with startActivityForResult, so the result returns to that fragment under the given
 * requestCode. Methods that take a Context just start the screen. Several methods feed the same
 * ActionDetailActivity with different sets of extras, so the key strings here must match what that
 * activity reads. The class holds no state, and each call builds a fresh Intent.
 */
package com.torderel.android.ui.helper;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.equiis.collaborator.R;
import com.torderel.android.detail.ActionDetailActivity;
import com.torderel.android.listings.MessageItem;
import com.torderel.android.model.WBCaptcha;
import com.torderel.android.model.WBTeam;
import com.torderel.android.ui.activity.AccessDeniedActivity;
import com.torderel.android.ui.activity.ApiLimitExceedActivity;
import com.torderel.android.ui.activity.MyImageViewActivity;
import com.torderel.android.ui.activity.UserProfileActivity;
import com.torderel.android.ui.activity.WBTaskReadersActivity;

import org.json.JSONObject;

public class ActivityLauncher {
    // open message details
    public static void openMessageDetails(MessageItem messageObject, Fragment fragment,
                                      int requestCode, boolean clearNotification, boolean isFromTrash) {
        // fragment.getActivity() must be non-null here and again at the transition call below, so
        // the fragment has to be attached when this runs.
        Intent messageDetailsIntent = new Intent(fragment.getActivity(),
                ActionDetailActivity.class);
        Bundle b = new Bundle();
        // The unread count is turned into a String by concatenating it with "", so 3 becomes "3".
        // It travels inside the nested bundle rather than as a top-level extra.
        b.putString("unread_message_count", messageObject.getUnreadCount() + "");
        b.putString("message_uid", messageObject.getUid());
        messageDetailsIntent.putExtra("Team_name", messageObject.getDisplayTeam());

        // Flag extras are added only when true, so when a flag is false its key is absent and the
        // receiver falls back to whatever default it reads with.
        if (clearNotification) {
            messageDetailsIntent.putExtra("clear_notification", true);
        }
        // Team_category is set only when a team exists and its type is non-empty, and the type
        // goes through WBTeam.toTitleCase first.
        if(messageObject.getTeam()!=null && !TextUtils.isEmpty(messageObject.getTeam().getType())) {
            messageDetailsIntent.putExtra("Team_category", WBTeam.toTitleCase(messageObject.getTeam().getType()));
        }

        // The uid is sent twice: inside the Team_bundle bundle as message_uid, and again as the
        // top-level Message_ID extra.
        messageDetailsIntent.putExtra("Team_bundle", b);
        messageDetailsIntent.putExtra("Message_ID", messageObject.getUid());
        if (isFromTrash) {
            messageDetailsIntent.putExtra("from-trash-list", true);
        }
        // Starting through the fragment sends the result to that fragment's onActivityResult with
        // requestCode.
        fragment.startActivityForResult(messageDetailsIntent, requestCode);
        // This runs after the activity is started so that the fade animations replace the default
        // transition for this launch.
        fragment.getActivity().overridePendingTransition(R.anim.fadein,
                R.anim.fadeout);
    }

    // open task readers activity
    public static void openTaskReaders(String messageId, Fragment fragment,
                                                      String Team_id, String Team_category, String guest_alias, boolean isHasRemoveGuestRights, int requestCode, String poster, boolean p_isMember, boolean isEvent) {
        // Team_id is stored under the "Team_name" key and p_isMember under "is_team". Only the key
        // strings link these values to WBTaskReadersActivity, so parameters can be renamed freely
        // but the keys cannot.
        Intent intent = new Intent(fragment.getActivity(), WBTaskReadersActivity.class);
        intent.putExtra("Message_ID", messageId);
        intent.putExtra("Team_name", Team_id);
        intent.putExtra("Team_category", Team_category);
        intent.putExtra("is_has_remove_guest_rights", isHasRemoveGuestRights);
        intent.putExtra("poster", poster);
        intent.putExtra("is_team", p_isMember);
        intent.putExtra("is_event", isEvent);
        intent.putExtra("guest_alias", guest_alias);
        fragment.startActivityForResult(intent, requestCode);
    }

    public static void openReadersList(String messageId, Fragment fragment,
                                               String Team_id, String guest_alias, int requestCode, boolean p_isMember) {
        // Opens the same readers screen as openTaskReaders, with remove-guest rights fixed to
        // false and an empty poster. No Team_category or is_event extra is set.
        Intent readersIntent = new Intent(fragment.getActivity(),
                WBTaskReadersActivity.class);
        readersIntent.putExtra("Message_ID", messageId);
        readersIntent.putExtra("Team_name", Team_id);
        readersIntent.putExtra("is_has_remove_guest_rights", false);
        readersIntent.putExtra("poster", "");
        readersIntent.putExtra("is_team", p_isMember);
        readersIntent.putExtra("guest_alias", guest_alias);
        fragment.startActivityForResult(readersIntent, requestCode);
    }

    //open conversation thread
    public static void openTeamConversation(JSONObject readersUsers, boolean isTeamMessagePage, Context mContext, WBTeam wbTeam) {
        // readersUsers and wbTeam must be non-null, because methods are called on both. The
        // readers are sent as their JSON text through toString.
        Intent messageDetailIntent = new Intent(mContext,
                ActionDetailActivity.class);
        messageDetailIntent.putExtra("readers", readersUsers.toString());
        messageDetailIntent.putExtra("empty_chat", isTeamMessagePage);
        messageDetailIntent.putExtra("Team_name", wbTeam.getName());
        if(!TextUtils.isEmpty(wbTeam.getType())) {
            messageDetailIntent.putExtra("Team_category", WBTeam.toTitleCase(wbTeam.getType()));
        }
        mContext.startActivity(messageDetailIntent);
    }

    /**
     * Uses the same extras as openTeamConversation, except that a single user_name extra takes the
     * place of the team name and category.
     */
    public static void openConversationWithUser(JSONObject readersUsers, boolean isTeamMessagePage, Context mContext, String user_name) {
        Intent messageDetailIntent = new Intent(mContext,
                ActionDetailActivity.class);
        messageDetailIntent.putExtra("readers", readersUsers.toString());
        messageDetailIntent.putExtra("empty_chat", isTeamMessagePage);
        messageDetailIntent.putExtra("user_name", user_name);
        mContext.startActivity(messageDetailIntent);
    }

    //open contact profile
    public static void openUserProfile(String user_alias, boolean isProfileVisible, Context context) {
        Intent profileActivity = new Intent(context,
                UserProfileActivity.class);
        profileActivity.putExtra("isFriendProfile", isProfileVisible);
        profileActivity.putExtra("profile_option", UserProfileActivity.UserProfileOption.VIEW_PROFILE);
        profileActivity.putExtra("user_alias", user_alias);
        context.startActivity(profileActivity);
    }

    //open conversation thread
    public static void openConversation(JSONObject readersUsers, boolean isTeamMessagePage, Context mContext, boolean teamDetailsUpdateRequired) {
        // team_details_required is always true here, while scroll_to_bottom takes the
        // teamDetailsUpdateRequired argument.
        Intent messageDetailIntent = new Intent(mContext,
                ActionDetailActivity.class);
        messageDetailIntent.putExtra("readers", readersUsers.toString());
        messageDetailIntent.putExtra("empty_chat", isTeamMessagePage);
        messageDetailIntent.putExtra("team_details_required", true);
        messageDetailIntent.putExtra("scroll_to_bottom", teamDetailsUpdateRequired);
        mContext.startActivity(messageDetailIntent);
    }

    // open task details
    public static void openTaskDetail(String message_id, Context mContext) {
        // Sends the same three extras as openActionDetail, so both methods open
        // ActionDetailActivity identically for a given message id.
        Intent intent = new Intent(mContext,
                ActionDetailActivity.class);
        intent.putExtra("Message_ID", message_id);
        intent.putExtra("showRootTask", false);
        intent.putExtra("team_details_required", true);
        mContext.startActivity(intent);
    }

    // open task details
    public static void openActionDetail(String message_id, Context mContext) {
        Intent intent = new Intent(mContext,
                ActionDetailActivity.class);
        intent.putExtra("Message_ID", message_id);
        intent.putExtra("showRootTask", false);
        intent.putExtra("team_details_required", true);
        mContext.startActivity(intent);
    }

    //launch access denied activity
    public static void launchAccessDenied(int error_res_code, int error_message_1_res_id, int error_message_2_res_id, boolean is_bold, Context mContext) {
        // A zero id skips its entry, since 0 is never a valid Android resource id. The image is
        // passed as a resource id, while both messages are resolved to text here through mContext.
        Intent ad = new Intent(mContext, AccessDeniedActivity.class);
        Bundle bundle = new Bundle();
        if (error_res_code != 0) {
            bundle.putInt("error_image", error_res_code);
        }
        if (error_message_1_res_id != 0) {
            bundle.putString("error_message_1", mContext.getString(error_message_1_res_id));
        }
        if (error_message_2_res_id != 0) {
            bundle.putString("error_message_2", mContext.getString(error_message_2_res_id));
        }
        // need_bold is written unconditionally, so it is the one key this screen always receives
        // from this method.
        bundle.putBoolean("need_bold", is_bold);
        ad.putExtras(bundle);
        mContext.startActivity(ad);
    }

    // show the maintenance screen unless it is already visible
    public static void launchMaintenanceScreen(Context mContext) {
        // Checks the static AccessDeniedActivity.isVisible flag, so calls made while it is true
        // start nothing and do not stack more maintenance screens.
        if(!AccessDeniedActivity.isVisible) {
            Intent intent = new Intent(mContext, AccessDeniedActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("error_image", R.drawable.undergoing_maintenance_screen);
            bundle.putString("error_message_1", mContext.getString(R.string.access_denied_maintenance));
            // "25 minutes" is passed as the format argument of the try-again string.
            bundle.putString("error_message_2", mContext.getString(R.string.access_denied_maintenance_try_again, "25 minutes"));
            bundle.putBoolean("need_bold", true);
            intent.putExtras(bundle);
            // NEW_TASK together with CLEAR_TASK removes every other activity from the task,
            // leaving the maintenance screen alone. It also lets a non-Activity context start the
            // screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            mContext.startActivity(intent);
        }
    }

    //myimageviewactivity
    public static void openImageViewer(Context mContext, String imageUrl) {
        // A null or empty URL starts nothing.
        if (!TextUtils.isEmpty(imageUrl)) {
            Intent mIntent = new Intent(mContext, MyImageViewActivity.class);
            mIntent.putExtra("single_url", imageUrl);
            mContext.startActivity(mIntent);
        }
    }
    public static void launchApiLimitExceeded(Context mContext, int errorCode, WBCaptcha captcha, String serverUrl) {
        Intent mIntentApiLimitExceed = new Intent(mContext, ApiLimitExceedActivity.class);
        Bundle b = new Bundle();
        b.putInt("errorCode", errorCode);
        b.putString("serverUrl", serverUrl);
        // The captcha image and id are packed only when errorCode equals -32027 and a captcha is
        // given. Any other call sends isCaptcha false and no captcha strings.
        if(errorCode == -32027 && captcha != null) {
            b.putBoolean("isCaptcha", true);
            b.putString("captchaImage", captcha.imageCode);
            b.putString("captchaId", captcha.captchaId);
        } else {
            b.putBoolean("isCaptcha", false);
        }
        mIntentApiLimitExceed.putExtras(b);
        // CLEAR_TOP with SINGLE_TOP reuses an existing ApiLimitExceedActivity in the task instead
        // of creating a second copy: it drops the activities above it and delivers this intent to
        // it.
        mIntentApiLimitExceed.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mContext.startActivity(mIntentApiLimitExceed);
    }
}
