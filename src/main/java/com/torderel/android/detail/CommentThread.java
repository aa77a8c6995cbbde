package com.torderel.android.detail;

import com.torderel.android.ServerTime;
import com.torderel.android.util.DateUtils;
import com.torderel.android.util.UtilityFunctions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The loaded part of one task or chat thread as shown by the detail screen: the root message at
 * index 0, then its comments oldest first, with a "Today" header row and an "N unread" header row
 * among them. Comments that arrive while later comments are still unloaded ("See more comments")
 * are kept at the end, after that gap; getPendingCount counts those rows.
 *
 * A message_get_details or message_get_chat_details reply carries the root under "message", its
 * comments under the root's "comment_list" (a live update without a root: a top-level
 * "comment_list"; keyed "0".."n-1", oldest first), the parent task of a
 * subtask or the chat itself under "task", and "is_prev_comment" / "is_next_comment" (how many comments lie before /
 * after the loaded ones), "n_comments", "n_subtasks", "team_uid", "witty_url", "file_owner_id",
 * "owner_witty_magic_word", "timestamp" and "users_list", each optional.
 *
 * Row flags set here for the adapter: isComment on every comment (drawn on the tree line), isLast
 * on the newest comment, isToday on the "Today" header row, isNotified with pendingCount on the
 * "N unread" header row.
 */
public class CommentThread {
    /**
     * Header rows never go above this index, so the root (0) and the first loaded comment (1),
     * which "See earlier comments" pages from, stay real messages.
     */
    private static final int FIRST_HEADER_INDEX = 2;

    private final ArrayList<MessageDetail> comments = new ArrayList<>();
    private final HashSet<String> seenIds = new HashSet<>();
    /** Users of the live updates, keyed by uid, for the doer and reviewer lists. */
    public HashMap<String, JSONObject> users = new HashMap<>();
    private MessageDetail taskItem;
    private String wittyUrl;
    private String threadId;
    private String ownerWittyMagicWord;
    private String teamUid;
    private String lastMessageUid;
    private long timestamp;
    private int prevCount;
    private int nextCount;
    private int pendingCount;
    private int commentCount;
    private int subtaskCount;
    private boolean hasSubtasks;

    /**
     * Applies one reply. "detail" and "load_chat_local_type" replace the thread with the reply's
     * root and comments, "prev" puts the comments after the root, "next" puts them before the rows
     * that arrived after the gap, and any other type ("m" for live updates) appends them. Comments
     * already loaded are skipped. Returns how many comments are still unloaded after the newest
     * loaded one.
     */
    public int applyResponse(JSONObject response, String requestType) throws JSONException {
        if (response.has("witty_url")) {
            wittyUrl = UtilityFunctions.getJsonString(response, "witty_url");
        }
        if (response.has("file_owner_id")) {
            threadId = UtilityFunctions.getJsonString(response, "file_owner_id");
        }
        if (response.has("owner_witty_magic_word")) {
            ownerWittyMagicWord = UtilityFunctions.getJsonString(response, "owner_witty_magic_word");
        }
        if (response.has("team_uid")) {
            teamUid = UtilityFunctions.getJsonString(response, "team_uid");
        }
        if (response.has("timestamp")) {
            timestamp = response.getLong("timestamp");
        }
        if (response.has("n_comments")) {
            commentCount = response.getInt("n_comments");
        }
        if (response.has("n_subtasks")) {
            subtaskCount = response.getInt("n_subtasks");
            hasSubtasks = subtaskCount > 0;
        }
        if (response.has("users_list")) {
            parseKeyedObjects(response.getJSONObject("users_list"));
        }
        if (response.optJSONObject("task") != null) {
            taskItem = new MessageDetail(this);
            taskItem.parseMessage(response.getJSONObject("task"));
        }

        boolean fullLoad = requestType.equals("detail") || requestType.equals("load_chat_local_type");
        JSONObject messageJson = response.optJSONObject("message");
        JSONObject commentList = messageJson != null ? messageJson.optJSONObject("comment_list")
                : response.optJSONObject("comment_list");
        if (fullLoad && messageJson != null) {
            comments.clear();
            pendingCount = 0;
            MessageDetail root = new MessageDetail(this);
            comments.add(root);
            root.parseMessage(messageJson);
            lastMessageUid = root.getMessageUid();
        }

        ArrayList<MessageDetail> loaded = new ArrayList<>();
        if (commentList != null) {
            ArrayList<String> uids = getUidList();
            for (int i = 0; i < commentList.length(); i++) {
                JSONObject commentJson = commentList.optJSONObject(String.valueOf(i));
                if (commentJson == null) {
                    continue;
                }
                MessageDetail comment = new MessageDetail(this);
                comment.parseMessage(commentJson);
                if (!uids.contains(comment.getMessageUid())) {
                    comment.isComment = true;
                    loaded.add(comment);
                }
            }
        }

        if (requestType.equals("prev")) {
            prevCount = response.optInt("is_prev_comment", 0);
            comments.addAll(Math.min(1, comments.size()), loaded);
        } else if (requestType.equals("next")) {
            nextCount = response.optInt("is_next_comment", 0);
            comments.addAll(comments.size() - pendingCount, loaded);
            // Once nothing is left to load, the rows after the gap join the loaded ones.
            if (nextCount == 0) {
                pendingCount = 0;
            }
        } else {
            if (fullLoad) {
                prevCount = response.optInt("is_prev_comment", 0);
                nextCount = response.optInt("is_next_comment", 0);
            }
            comments.addAll(loaded);
        }
        // Live comments get no header rows here: they are appended to the shown thread one by one.
        if (fullLoad || requestType.equals("prev") || requestType.equals("next")) {
            rebuildHeaders();
        }
        markLastComment();
        return nextCount;
    }

    /**
     * Drops the header rows and puts them back: "Today" before the first comment of the current
     * server day, and "N unread" before the first unread comment, counting every unread comment.
     */
    private void rebuildHeaders() {
        for (int i = comments.size() - 1; i > 0; i--) {
            if (isHeader(comments.get(i))) {
                if (i >= comments.size() - pendingCount) {
                    pendingCount--;
                }
                comments.remove(i);
            }
        }
        int todayIndex = -1;
        int unreadIndex = -1;
        int unread = 0;
        Calendar today = Calendar.getInstance();
        today.setTime(ServerTime.getServerDate());
        for (int i = FIRST_HEADER_INDEX; i < comments.size(); i++) {
            MessageDetail item = comments.get(i);
            if (isHeader(item)) {
                continue;
            }
            if (todayIndex < 0 && isSameDay(item.getCreatedDate(), today)) {
                todayIndex = i;
            }
            if (!item.isRead()) {
                if (unreadIndex < 0) {
                    unreadIndex = i;
                }
                unread++;
            }
        }
        // The unread header goes in first, so the "Today" header stays above it when both fall on
        // the same row.
        if (unreadIndex >= 0) {
            MessageDetail header = new MessageDetail(this);
            header.isNotified = true;
            header.pendingCount = unread;
            insertRow(unreadIndex, header);
        }
        if (todayIndex >= 0) {
            MessageDetail header = new MessageDetail(this);
            header.isToday = true;
            insertRow(todayIndex, header);
        }
    }

    private void insertRow(int index, MessageDetail row) {
        if (index >= comments.size() - pendingCount) {
            pendingCount++;
        }
        comments.add(index, row);
    }

    private boolean isSameDay(String createdDate, Calendar day) {
        if (createdDate == null || createdDate.length() == 0) {
            return false;
        }
        // Created dates are GMT, written with the first pattern, as MessageDetail.markNew does.
        SimpleDateFormat format = new SimpleDateFormat(DateUtils.DATE_PATTERNS[0]);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date date;
        try {
            date = format.parse(createdDate);
        } catch (ParseException e) {
            return false;
        }
        Calendar created = Calendar.getInstance();
        created.setTime(date);
        return created.get(Calendar.YEAR) == day.get(Calendar.YEAR)
                && created.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR);
    }

    private static boolean isHeader(MessageDetail item) {
        return item.isToday || item.isNotified;
    }

    /**
     * Only the newest comment closes the tree line.
     */
    private void markLastComment() {
        boolean found = false;
        for (int i = comments.size() - 1; i > 0; i--) {
            MessageDetail item = comments.get(i);
            item.isLast = !found && !isHeader(item);
            if (item.isLast) {
                found = true;
            }
        }
    }

    /**
     * Live comments after the newest loaded one raise the "N unread" header by delta. Without such
     * a header one is put before the last delta unread comments, but not above firstIndex.
     */
    public void updateUnreadHeader(int delta, int firstIndex) {
        if (delta <= 0) {
            return;
        }
        for (int i = firstIndex; i < comments.size(); i++) {
            if (comments.get(i).isNotified) {
                comments.get(i).pendingCount += delta;
                return;
            }
        }
        int index = comments.size();
        int unread = 0;
        while (unread < delta && index > firstIndex) {
            index--;
            MessageDetail item = comments.get(index);
            if (!isHeader(item) && !item.isRead()) {
                unread++;
            }
        }
        if (unread > 0) {
            MessageDetail header = new MessageDetail(this);
            header.isNotified = true;
            header.pendingCount = unread;
            insertRow(index, header);
        }
    }

    /**
     * Appends a comment at the end. While later comments are still unloaded it counts as a row
     * after the gap.
     */
    public void appendComment(MessageDetail item) {
        item.isComment = comments.size() > 0;
        comments.add(item);
        if (nextCount > 0) {
            pendingCount++;
        }
        markLastComment();
    }

    public void replaceComment(int index, MessageDetail item) {
        item.isComment = index > 0;
        comments.set(index, item);
        markLastComment();
    }

    public MessageDetail findItem(String uid) {
        int index = findIndex(uid);
        return index >= 0 ? comments.get(index) : null;
    }

    public int findIndex(String uid) {
        if (uid == null) {
            return -1;
        }
        for (int i = 0; i < comments.size(); i++) {
            MessageDetail item = comments.get(i);
            if (!isHeader(item) && uid.equals(item.getMessageUid())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The uids of the loaded messages in list order, root first, without header rows.
     */
    public ArrayList<String> getUidList() {
        ArrayList<String> uids = new ArrayList<>();
        for (MessageDetail item : comments) {
            if (!isHeader(item) && item.getMessageUid() != null) {
                uids.add(item.getMessageUid());
            }
        }
        return uids;
    }

    /**
     * The newest message before the rows that arrived after the gap; "See more comments" loads
     * from it.
     */
    public MessageDetail getLastItem() {
        for (int i = comments.size() - 1 - pendingCount; i >= 0; i--) {
            if (!isHeader(comments.get(i))) {
                return comments.get(i);
            }
        }
        return null;
    }

    /**
     * Records a subtask uid. Returns false when it was recorded before.
     */
    public boolean addSeenId(String uid) {
        return seenIds.add(uid);
    }

    public void parseKeyedObjects(JSONObject json) throws JSONException {
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            users.put(key, json.getJSONObject(key));
        }
    }

    /**
     * The subtitle for a message_typing_status reply: the names under "typing_list" (keyed
     * "0".."n-1", each with "name"), or null when nobody else is typing.
     */
    public String buildTypingText(JSONObject response) {
        JSONObject typingList = response.optJSONObject("typing_list");
        if (typingList == null) {
            return null;
        }
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < typingList.length(); i++) {
            JSONObject user = typingList.optJSONObject(String.valueOf(i));
            if (user != null && user.optString("name").length() > 0) {
                names.add(user.optString("name"));
            }
        }
        if (names.size() == 0) {
            return null;
        } else if (names.size() == 1) {
            return names.get(0) + " is typing...";
        } else if (names.size() == 2) {
            return names.get(0) + " and " + names.get(1) + " are typing...";
        }
        return names.size() + " people are typing...";
    }

    public ArrayList<MessageDetail> getComments() {
        return comments;
    }

    public MessageDetail getTaskItem() {
        return taskItem;
    }

    /**
     * The task the thread belongs to: the parent task of a subtask, else the root.
     */
    public String getTaskUid() {
        if (taskItem != null) {
            return taskItem.getMessageUid();
        }
        return comments.size() > 0 ? comments.get(0).getMessageUid() : null;
    }

    public String getLastMessageUid() {
        return lastMessageUid;
    }

    public boolean isHasPrev() {
        return prevCount > 0;
    }

    public boolean isHasNext() {
        return nextCount > 0;
    }

    public int getPendingCount() {
        return pendingCount;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getWittyUrl() {
        return wittyUrl;
    }

    public void setWittyUrl(String wittyUrl) {
        this.wittyUrl = wittyUrl;
    }

    public String getThreadId() {
        return threadId;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public String getOwnerWittyMagicWord() {
        return ownerWittyMagicWord;
    }

    public String getTeamUid() {
        return teamUid;
    }

    public int getSubtaskCount() {
        return subtaskCount;
    }

    public void setSubtaskCount(int subtaskCount) {
        this.subtaskCount = subtaskCount;
    }

    public boolean isHasSubtasks() {
        return hasSubtasks;
    }

    public void setHasSubtasks(boolean hasSubtasks) {
        this.hasSubtasks = hasSubtasks;
    }
}
