/*
 * Models one message row of a comment thread. parseMessage fills it from a server JSON node, and
 * later server responses update it in place through the doer, review, quality and attachment
 * methods. Doers, reviews keyed by type, qualities and attachments live in mutable collections
 * that the getters hand out directly. The owning thread, passed to the constructor, supplies the
 * host URL and thread id for attachment links and pending uploads, plus its first comment's type
 * for insertions. A small integer state, set by markNew and setState, decides whether the action
 * view is enabled.
 */
package com.torderel.android.detail;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.torderel.android.AppSettings;
import com.torderel.android.ServerTime;
import com.torderel.android.items.BaseListItem;
import com.torderel.android.activity.MessageFormatter;
import com.torderel.android.detail.media.MediaItem;
import com.torderel.android.model.ActivityMessage;
import com.torderel.android.model.Assignment;
import com.torderel.android.model.AppreciationList;
import com.torderel.android.model.ContactMember;
import com.torderel.android.model.FileItem;
import com.torderel.android.model.ProbableStatus;
import com.torderel.android.model.Quality;
import com.torderel.android.model.QualityGroup;
import com.torderel.android.model.TaskStatus;
import com.torderel.android.model.TaskWorkStatus;
import com.torderel.android.util.DateUtils;
import com.torderel.android.util.StyledTextBuilder;
import com.torderel.android.util.UtilityFunctions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import hirondelle.date4j.DateTime;
import com.torderel.android.favorite.FavoriteType;

public class MessageDetail extends BaseListItem {
    private boolean isDeleted;
    private String title;
    private boolean isRelevant;
    public boolean isPending = false;
    private boolean isThanked;
    private boolean isWellDone;
    private String bodyHtml;
    private int importance;
    private String viewType;
    private String createdDate;
    private String dueDate;
    private int doerCount;
    private int attachmentCount;
    private int qualityCount;
    public int pendingCount = 0;
    private boolean isActive;
    private boolean isViewMore;
    private boolean isTask;
    private boolean isAppreciated;
    private boolean isGreatJob;
    /**
     * Running sum of getWittyUrlValue() over doers as they are parsed or added. It is bumped again
     * when a doer loses one of several dates, and nothing in this class subtracts from it.
     */
    private int doerPosition;
    /**
     * 0 after construction and 1 after markNew. setState refuses a move from 0 to 3, and state 3
     * governs the action view's enabled flag.
     */
    private int state;
    private boolean isPurged;
    private boolean hasGenericRights;
    private boolean isDoerToBeDecided;
    private String pchId;
    public boolean isComment = false;
    private String parentUid;
    private int listPosition;
    private boolean isLoading;
    private ArrayList<Assignment> doers;
    private ArrayList<FileItem> attachments;
    /**
     * Reviews keyed by review type; parseMessage and addReviews keep one entry per type.
     */
    public Map<String, AppreciationList> reviewMap;
    private boolean isRead = true;
    private boolean hasDoerAddRights;
    private boolean hasReaderAddRights;
    private boolean hasTaskAddRights;
    private View actionView;
    public ContactMember assignee;
    public ActivityMessage alias;
    private String autoNumber;
    private String tag = "WBActionDetail";
    private CommentThread parent;
    public TaskWorkStatus worklog;
    public QualityGroup qualityList;
    private StyledTextBuilder insertionResult;
    private boolean scoreEditRights;
    private List<ProbableStatus> probableStatuses;
    public boolean isFavorite = false;
    public boolean isNotified = false;
    // Row flags read by the adapter: the "Today" header row, the last tree row, a reply posted
    // from this device.
    public boolean isToday = false;
    public boolean isLast = false;
    public boolean isNew = false;
    /**
     * Pending media items keyed by id, created on the first addPending call. buildPostBody falls
     * back to these when it is given null.
     */
    private HashMap<String, MediaItem> reviewersByUid;

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    private View.OnClickListener clickListener;

    /**
     * Remembers the view so a later setState(3) can re-enable it. The listener runs first; then
     * the view is disabled if the row is already in state 3.
     */
    public void onActionClick(View mView) {
        this.actionView = mView;
        if (this.clickListener != null) {
            this.clickListener.onClick(mView);
        }
        if (state == 3) {
            if (this.actionView != null) {
                actionView.setEnabled(false);
            }
        }
    }

    /**
     * Turns the row into a loading placeholder: type "pch", position 0, empty body and a cleared
     * favorite, keeping only the id.
     */
    public void setPchId(String value) {
        pchId = value;
        typeCode = "pch";
        listPosition = 0;
        bodyHtml = "";
        setFavoriteType(FavoriteType.CLEAR);
        setLoading(true);
    }

    public StyledTextBuilder getInsertion() {
        return insertionResult;
    }

    public CommentThread getParent() {
        return parent;
    }

    public boolean isLoading() {
        return isLoading;
    }

    /**
     * The thread must not be null, because attachment parsing, pending items and insertions all
     * read from it.
     */
    public MessageDetail(CommentThread thread) {
        parent = thread;
        attachments = new ArrayList<>();
        doers = new ArrayList<>();
        reviewMap = new HashMap<>();
        probableStatuses = new ArrayList<>();
    }

    /**
     * Order matters here. typeCode is read before setTask and before the alias and insertion
     * checks, doerCount before the doer_list loop, and doers before the quality block, which takes
     * its selection from the first doer. Any missing required key makes the JSON getters throw
     * JSONException, leaving the row partly filled.
     */
    public void parseMessage(JSONObject nodeJson) throws JSONException {
        super.populateFromJson(nodeJson);
        setDeleted(UtilityFunctions.getJsonInt(nodeJson, "is_deleted") == 1);
        setPurged(UtilityFunctions.getJsonInt(nodeJson, "is_purged") == 1);
        setMessageUid(UtilityFunctions.getJsonString(nodeJson, "message_uid"));
        createdDate = UtilityFunctions.getJsonString(nodeJson, "created_date");
        setParentUid(UtilityFunctions.getJsonString(nodeJson, "parent_uid"));
        setViewType(UtilityFunctions.getJsonString(nodeJson, "view_type"));
        // is_read overwrites the default of true only when the key is present.
        if (nodeJson.has("is_read")) {
            setRead(UtilityFunctions.getJsonInt(nodeJson, "is_read") == 1);
        }
        setDoerAddRights(UtilityFunctions.getJsonInt(nodeJson, "has_doer_add_rights") == 1);
        setReaderAddRights(UtilityFunctions.getJsonInt(nodeJson, "has_reader_add_rights") == 1);
        setTaskAddRights(UtilityFunctions.getJsonInt(nodeJson, "has_task_add_rights") == 1);
        setDoerToBeDecided(nodeJson.optInt("is_doer_to_be_decided") == 1);
        setRelevant(UtilityFunctions.getJsonInt(nodeJson, "is_relevant") == 1);
        typeCode = UtilityFunctions.getJsonString(nodeJson, "message_type");
        autoNumber = nodeJson.optString("auto_number", "");
        setSubject(UtilityFunctions.getJsonString(nodeJson, "subject"));
        setBody(UtilityFunctions.getJsonString(nodeJson, "message_body").trim());
        updateTitle();
        // Types "t" and "st" count as tasks.
        setTask(typeCode.equals("t") || typeCode.equals("st"));
        setGenericRights(UtilityFunctions.getJsonInt(nodeJson, "has_generic_rights") == 1);
        // A null importance counts as 0. The value is turned into a marker stored as the due date,
        // e.g. 2 gives "!!".
        int importanceValue = nodeJson.isNull("importance") ? 0 : nodeJson.getInt("importance");
        setImportance(importanceValue);
        setDueDate(priorityMarker(getImportance()));
        setViewMore(UtilityFunctions.getJsonInt(nodeJson, "is_view_more") == 1);
        setDoerCount(UtilityFunctions.getJsonInt(nodeJson, "n_doers"));
        setQualityCount(UtilityFunctions.getJsonInt(nodeJson, "n_qualities"));
        if (nodeJson.has("reviews")) {
            JSONObject appreciations = nodeJson.getJSONObject("reviews");
            setAppreciated(UtilityFunctions.getJsonInt(appreciations, "is_appreciate") == 1);
            setThanked(UtilityFunctions.getJsonInt(appreciations, "is_thank") == 1);
            setGreatJob(UtilityFunctions.getJsonInt(appreciations, "is_great_job") == 1);
            setWellDone(UtilityFunctions.getJsonInt(appreciations, "is_well_done") == 1);
        }
        if (nodeJson.has("poster")) {
            JSONObject nodesJson = nodeJson.getJSONObject("poster");
            assignee = new ContactMember();
            assignee.parseCourseName(nodesJson);
        }
        // doer_list is read by index keys "0" to "count-1", and a gap makes getJSONObject throw.
        // Probable statuses are parsed only when there are no doers.
        if (doerCount > 0) {
            JSONObject doersJson = nodeJson.getJSONObject("doer_list");
            for (int i = 0, count = doersJson.length(); i < count; i++) {
                Assignment doer = new Assignment();
                JSONObject doersJsonItem = doersJson.getJSONObject(i + "");
                doer.parseCourseName(doersJsonItem);
                setDoerPosition(getDoerPosition() + doer.getWittyUrlValue());
                doers.add(doer);
            }
        } else {
            JSONObject jsonObject = nodeJson.optJSONObject("probable_statuses");
            if (jsonObject != null) {
                ProbableStatus.parseAll(nodeJson.getJSONObject("probable_statuses"), probableStatuses);
            }
        }
        // Both checks are needed because a JSON null would otherwise reach getJSONObject and
        // throw.
        if (nodeJson.has("alias") && !nodeJson.isNull("alias")) {
            alias = new ActivityMessage();
            JSONObject aliasJson = nodeJson.getJSONObject("alias");
            alias.parse(aliasJson);
            // Subtasks show "Subtask" as their alias message.
            if (typeCode.equals("st")) {
                alias.setMessage("Subtask");
            }
        }
        // isNull is true for a missing key as well as for a JSON null, so attachments are rebuilt
        // only when the list is actually present.
        if (!nodeJson.isNull("file_entry_list")) {
            attachments.clear();
            JSONObject attachmentsJson = nodeJson.getJSONObject("file_entry_list");
            parseAttachments(attachmentsJson);
        }
        // The checked qualities, update time and label come from the first doer's first due date.
        // With no doer or no dates, the selection is an empty set.
        if (qualityCount > 0) {
            qualityList = new QualityGroup();
            qualityList.parseQualities(nodeJson.getJSONObject("quality_list"));
            if (!getDoers().isEmpty()) {
                Assignment a = getDoers().get(0);
                if (a.getDatedCount() > 0) {
                    TaskStatus s = a.getDueDates().get(0);
                    qualityList.setSelectedIds(s.getCheckedQualities());
                    qualityList.setUpdatedAt(s.getTimestampMillis());
                    qualityList.setLabel(s.getEndDate());
                } else {
                    qualityList.setSelectedIds(new HashSet<String>());
                }
                qualityList.setOption(a);
            } else {
                qualityList.setSelectedIds(new HashSet<String>());
            }
        }
        // Each entry replaces any existing review of the same type in reviewMap. Reviewer lists
        // are parsed only when n_reviews is positive.
        if (nodeJson.has("review_list")) {
            JSONObject appreciations = nodeJson.getJSONObject("review_list");
            for (int i = 0, count = appreciations.length(); i < count; i++) {
                JSONObject attachmentsJson = appreciations.getJSONObject(i + "");
                AppreciationList appreciation = new AppreciationList(UtilityFunctions.getJsonString(attachmentsJson, "review_type"));
                appreciation.setTotal(UtilityFunctions.getJsonInt(attachmentsJson, "n_reviews"));
                if (appreciation.getTotal() > 0) {
                    appreciation.parseUsers(attachmentsJson.getJSONObject("reviewer_list"));
                }
                reviewMap.put(appreciation.getReactionType(), appreciation);
            }
        }

        if (nodeJson.has("worklog")) {
            worklog = new TaskWorkStatus();
            worklog.parseCourseName(nodeJson.getJSONObject("worklog"));
        }
        // Insertion rows are formatted through MessageFormatter. The last flag is true when the
        // thread's first comment has type "e", so the thread needs at least one comment at this
        // point.
        if (typeCode.equals("i") && nodeJson.has("insertion")) {
            insertionResult = new MessageFormatter(this).buildMessage(nodeJson, true, parent.getComments().get(0).getTypeCode().equals("e"));
        }
    }

    /**
     * The title is the created date shown relative to server time. It stays unchanged when no
     * created date is set.
     */
    private void updateTitle() {
        if (!TextUtils.isEmpty(getCreatedDate())) {
            setTitle(DateUtils.formatRelativeTime(DateUtils.parseDate(getCreatedDate()), ServerTime.getServerDateTime()));
        }
    }

    /**
     * Accepts either an object wrapping doer_list or the bare map itself. Each value, not key, is
     * a user id passed to removeDoer. has_score_edit_rights falls back to false when absent, since
     * optInt returns 0.
     */
    public void parseDoerUpdate(JSONObject jsonObject) throws JSONException {
        JSONObject doerListJson = jsonObject;

        Iterator<String> dueDates;
        if (jsonObject.has("doer_list")) {
            doerListJson = jsonObject.getJSONObject("doer_list");
            dueDates = doerListJson.keys();
        } else {
            dueDates = jsonObject.keys();
        }
        while (dueDates.hasNext()) {
            String name = dueDates.next();
            removeDoer(doerListJson.getString(name));
        }
        if (jsonObject.optJSONObject("probable_statuses") != null) {
            ProbableStatus.parseAll(jsonObject.getJSONObject("probable_statuses"), probableStatuses);
            setProbableStatuses(probableStatuses);
        }
        this.setScoreEditRights(jsonObject.optInt("has_score_edit_rights") == 1);
    }

    /**
     * Removes only the first doer with this user id and lowers the server count. getDoerCount
     * still reports at least the list size.
     */
    public void removeDoer(String name) {
        for (int i = 0; i < doers.size(); i++) {
            if (doers.get(i).getUserId().equals(name)) {
                doers.remove(i);
                doerCount--;
                break;
            }
        }
    }

    /**
     * Counts dated entries across all doers, not doers themselves: two doers with 3 and 1 dates
     * give 4.
     */
    public int totalDoerCount() {
        int count = 0;
        for (int i = 0; i < doers.size(); i++) {
            Assignment doer = doers.get(i);
            count += doer.getDatedCount();
        }
        return count;
    }

    /**
     * Returns the first match in doer order, or null when no doer holds the date.
     */
    public TaskStatus findDoerByDate(long dateUid) {
        TaskStatus found = null;
        for (int i = 0; found == null && i < doers.size(); i++) {
            found = doers.get(i).findDueDate(dateUid);
        }
        return found;
    }

    /**
     * Only the first doer holding the date is changed. When that was its last date, the whole doer
     * is removed; otherwise doerPosition grows by the doer's value.
     */
    public void removeDoerByDate(long dateUid) {
        for (int i = 0; i < doers.size(); i++) {
            Assignment doer = doers.get(i);
            if (doer.removeDueDate(dateUid)) {
                if (doer.getDueDates().size() == 0) {
                    removeDoer(doer.getUserId());
                } else {
                    int page = getDoerPosition();
                    setDoerPosition(page + doer.getWittyUrlValue());
                }
                break;
            }
        }
    }

    /**
     * Tries indices "0" to "n-1" and skips gaps. Each positive doer_date_uid, parsed from a
     * string, removes that date. If no doers remain afterwards, the message is flagged as doer to
     * be decided.
     */
    public void parseDoerList(JSONObject jsonObject) throws JSONException {
        JSONObject doerListJson = jsonObject.optJSONObject("doer_list");
        if (doerListJson != null) {
            for (int i = 0, count = doerListJson.length(); i < count; i++) {
                if (doerListJson.has(String.valueOf(i))) {
                    JSONObject doerJson = doerListJson.getJSONObject(String.valueOf(i));
                    // A non-numeric doer_date_uid throws NumberFormatException, which is not a
                    // JSONException.
                    long dateUid = doerJson.has("doer_date_uid") ? Long.parseLong(doerJson.getString("doer_date_uid")) : 0;
                    if (dateUid > 0) {
                        removeDoerByDate(dateUid);
                    }
                }
            }
        }
        if (jsonObject.has("probable_statuses")) {
            ProbableStatus.parseAll(jsonObject.getJSONObject("probable_statuses"), probableStatuses);
            setProbableStatuses(probableStatuses);
        }
        this.setScoreEditRights(jsonObject.optInt("has_score_edit_rights") == 1);
        if (doers.size() == 0) {
            setDoerToBeDecided(true);
        }
    }

    /**
     * Updates start and end dates for dates already loaded. Each positive doer_date_uid must
     * belong to a known doer, since findDoerByDate returns null otherwise. The end date is passed
     * along with the status's own date uid.
     */
    public void applyDoerDates(JSONObject doerListJson) throws JSONException {
        for (int i = 0, count = doerListJson.length(); i < count; i++) {
            if (doerListJson.has(String.valueOf(i))) {
                JSONObject doerJson = doerListJson.getJSONObject(String.valueOf(i));
                long dateUid = doerJson.has("doer_date_uid") ? Long.parseLong(doerJson.getString("doer_date_uid")) : 0;
                if (dateUid <= 0) {
                    continue;
                }
                TaskStatus datedStatus = findDoerByDate(dateUid);
                if (doerJson.has("start_date")) {
                    datedStatus.setStartDate(doerJson.getString("start_date"));
                }
                if (doerJson.has("end_date")) {
                    datedStatus.updateEndDate(doerJson.getString("end_date"), datedStatus.getDoerDateUid());
                }
            }
        }
    }

    public Assignment findDoer(String id) {
        Assignment doer = null;
        for (int i = 0; doer == null && i < doers.size(); i++) {
            if (doers.get(i).getUserId().equals(id)) {
                doer = doers.get(i);
                break;
            }
        }
        return doer;
    }

    /**
     * Upserts by user id: the keys of json are ids, existing doers are re-parsed and new ones
     * appended. The extra object comes from doerMap and is null for ids it lacks. doerPosition
     * grows on every call, including for doers already present.
     */
    public void addDoers(JSONObject json, HashMap<String, JSONObject> doerMap) throws JSONException {
        JSONObject doersJson = json;
        Iterator<String> keys = doersJson.keys();
        while (keys.hasNext()) {
            String id = keys.next();
            Assignment doer = findDoer(id);

            if (doer == null) {
                doer = new Assignment();
                doers.add(doer);
            }
            Log.e("jdoe", "Messaage Doer added" + id);

            JSONObject doerJson = doersJson.getJSONObject(id);
            doer.parseJsonPair(doerJson, doerMap.get(id));
            this.setDoerPosition(getDoerPosition() + doer.getWittyUrlValue());
        }
    }

    /**
     * Performs the same steps as addDoers, one for one.
     */
    public void addDoersCopy(JSONObject json, HashMap<String, JSONObject> doerMap) throws JSONException {
        JSONObject doersJson = json;
        Iterator<String> keys = doersJson.keys();
        while (keys.hasNext()) {
            String id = keys.next();
            Assignment doer = findDoer(id);

            if (doer == null) {
                doer = new Assignment();
                doers.add(doer);
            }
            Log.e("jdoe", "Messaage Doer added" + id);

            JSONObject doerJson = doersJson.getJSONObject(id);
            doer.parseJsonPair(doerJson, doerMap.get(id));
            this.setDoerPosition(getDoerPosition() + doer.getWittyUrlValue());
        }
    }

    /**
     * Reloads each indexed range into the matching loaded date. As in applyDoerDates, the date uid
     * must already exist on some doer.
     */
    public void applyDoerDateRanges(JSONObject rangeJson) throws JSONException {
        for (int i = 0, count = rangeJson.length(); i < count; i++) {
            if (rangeJson.has(String.valueOf(i))) {
                JSONObject rangesJson = rangeJson.getJSONObject(String.valueOf(i));
                if (rangesJson.has("doer_date_uid")) {
                    long dateUid = Long.parseLong(rangesJson.getString("doer_date_uid"));
                    TaskStatus status = findDoerByDate(dateUid);
                    status.loadFromJson(rangesJson);
                }
            }
        }
    }

    /**
     * Adds reviewers per review_type, or removes them when isReview is false. A type not yet in
     * reviewMap starts from an empty list and is stored afterwards, so even a removal registers
     * the type.
     */
    public void addReviews(JSONObject reviewListJson, HashMap<String, JSONObject> reactorMap, boolean isReview) throws JSONException {
        Iterator<String> keys = reviewListJson.keys();
        while (keys.hasNext()) {
            String pos = keys.next();
            JSONObject reviewJson = reviewListJson.getJSONObject(pos);
            String type = UtilityFunctions.getJsonString(reviewJson, "review_type");
            AppreciationList review = new AppreciationList(type);

            if (reviewMap.containsKey(type)) {
                review = this.getReview(type);
            }
            if (isReview) {
                review.addReactors(reviewJson.getJSONObject("reviewers"), reactorMap, this);
            } else {
                review.removeReactors(reviewJson.getJSONObject("reviewers"), reactorMap, this);
            }
            reviewMap.put(review.getReactionType(), review);
        }
    }

    /**
     * Importance 1 to 4 gives that many exclamation marks. 0, negatives and values above 4 give an
     * empty string.
     */
    private String priorityMarker(int importance) {
        switch (importance) {
            case 1:
                return "!";
            case 2:
                return "!!";
            case 3:
                return "!!!";
            case 4:
                return "!!!!";
            case 0:
            default:
                return "";
        }
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * The message uid and the pch id share the pchId field.
     */
    public String getMessageUid() {
        return pchId;
    }

    public void setMessageUid(String messageUid) {
        this.pchId = messageUid;
    }

    public String getBody() {
        return bodyHtml;
    }

    public void setBody(String body) {
        this.bodyHtml = body;
    }

    public int getImportance() {
        return importance;
    }

    public void setImportance(int importance) {
        this.importance = importance;
    }

    public boolean isViewMore() {
        return isViewMore;
    }

    public void setViewMore(boolean viewMore) {
        this.isViewMore = viewMore;
    }

    public boolean isAppreciated() {
        return isAppreciated;
    }

    public void setAppreciated(boolean appreciated) {
        this.isAppreciated = appreciated;
    }

    public boolean isThanked() {
        return isThanked;
    }

    public void setThanked(boolean thanked) {
        this.isThanked = thanked;
    }

    public boolean isGreatJob() {
        return isGreatJob;
    }

    public void setGreatJob(boolean greatJob) {
        this.isGreatJob = greatJob;
    }

    public boolean isWellDone() {
        return isWellDone;
    }

    public void setWellDone(boolean wellDone) {
        this.isWellDone = wellDone;
    }

    /**
     * Reports the larger of the loaded list size and the server count. For example, n_doers 5 with
     * 3 loaded gives 5, and 3 loaded after the count drops to 2 gives 3.
     */
    public int getDoerCount() {
        return Math.max(doers.size(), doerCount);
    }

    public void setDoerCount(int doerCount) {
        this.doerCount = doerCount;
    }

    public int getAttachmentCount() {
        return attachmentCount;
    }

    public void setAttachmentCount(int attachmentCount) {
        this.attachmentCount = attachmentCount;
    }

    public int getQualityCount() {
        return qualityCount;
    }

    public void setQualityCount(int qualityCount) {
        this.qualityCount = qualityCount;
    }

    public ArrayList<FileItem> getAttachments() {
        return attachments;
    }

    /**
     * The count is set to the number of keys before any item is parsed. Any exception is printed
     * and swallowed, so a failure leaves a partial list whose count may exceed its size. Each
     * label is a download path built from the thread URL, the item's magic word, the current user
     * id, the thread id and the item uid.
     */
    public void parseAttachments(JSONObject attachmentsJson) {
        attachments.clear();
        try {
            setAttachmentCount(attachmentsJson.length());
            Iterator<String> attachmentKeys = attachmentsJson.keys();
            while (attachmentKeys.hasNext()) {
                String id = attachmentKeys.next();
                FileItem item = new FileItem();
                JSONObject attachJson = attachmentsJson.getJSONObject(id);
                item.readJson(attachJson);
                item.setLabel(parent.getWittyUrl() + "/filedownload/" + item.getMagicWord() + "/"+ AppSettings.getCurrentUser().getUserId() +"/" + parent.getThreadId() + "/0/" + item.getUid());
                Log.e("jdoedown", parent.getWittyUrl() + "/filedownload/" + item.getMagicWord() + "/"+ AppSettings.getCurrentUser().getUserId() +"/" + parent.getThreadId() + "/0/" + item.getUid());
                attachments.add(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies into the existing list so references obtained from getAttachments see the change.
     */
    public void setAttachments(ArrayList<FileItem> newAttachments) {
        attachments.clear();
        attachments.addAll(newAttachments);
        attachmentCount = newAttachments.size();
    }

    /**
     * Builds {pchId: {...}}. Each loaded attachment first adds its entry to the inner object
     * through addEntryTo. Each pending item then goes under the next index with its uid and
     * is_inline 1; e.g. two attachments and one pending item put the pending one at "2". A null
     * argument falls back to the stored pending items. JSON errors are printed and the partly
     * built payload is returned.
     */
    public JSONObject buildPostBody(Collection<MediaItem> pendingAttachments) {
        if (pendingAttachments == null) {
            pendingAttachments = reviewersByUid == null ? null : reviewersByUid.values();
        }
        JSONObject playload = new JSONObject();
        try {
            JSONObject pch = new JSONObject();
            playload.put(pchId, pch);
            int index = 0;
            for (; index < attachments.size(); index++) {
                attachments.get(index).addEntryTo(pch);
            }
            if (pendingAttachments != null) {
                for (MediaItem pending : pendingAttachments) {
                    JSONObject attachment = new JSONObject();
                    attachment.put("uid", pending.getId());
                    attachment.put("is_inline", 1);
                    pch.put(String.valueOf(index), attachment);
                    ++index;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return playload;
    }

    public ArrayList<Assignment> getDoers() {
        return doers;
    }

    /**
     * Replaces the list reference; later doer methods work on the new list.
     */
    public void setDoers(ArrayList<Assignment> doers) {
        this.doers = doers;
    }

    public AppreciationList getReview(String review) {
        return this.reviewMap.get(review);
    }

    public int getReviewCount() {
        return this.reviewMap.size();
    }

    public AppreciationList putReview(String review,
                                      AppreciationList appreciationReview) {
        return this.reviewMap.put(review, appreciationReview);
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setDeleted(boolean deleted) {
        isDeleted = deleted;
    }

    public int getDoerPosition() {
        return doerPosition;
    }

    public void setDoerPosition(int doerPosition) {
        this.doerPosition = doerPosition;
    }

    public void setTask(boolean task) {
        this.isTask = task;
    }

    public boolean isPurged() {
        return isPurged;
    }

    public void setPurged(boolean purged) {
        this.isPurged = purged;
    }

    public String getDueDate() {
        return dueDate;
    }

    public void setDueDate(String dueDate) {
        this.dueDate = dueDate;
    }

    public boolean hasGenericRights() {
        return hasGenericRights;
    }

    public void setGenericRights(boolean flag) {
        this.hasGenericRights = flag;
    }

    public void setRelevant(boolean relevant) {
        this.isRelevant = relevant;
    }

    public void setViewType(String value) {
        viewType = value;
    }

    public String getAutoNumber() {
        return autoNumber;
    }

    public String getParentUid() {
        return parentUid;
    }

    public void setParentUid(String value) {
        parentUid = value;
    }

    public void setLoading(boolean flag) {
        this.isLoading = flag;
    }

    public boolean isRead() {
        return isRead;
    }

    public void setRead(boolean read) {
        this.isRead = read;
    }

    public boolean hasDoerAddRights() {
        return hasDoerAddRights;
    }

    public void setDoerAddRights(boolean addRights) {
        this.hasDoerAddRights = addRights;
    }

    public boolean hasReaderAddRights() {
        return hasReaderAddRights;
    }

    public void setReaderAddRights(boolean addRights) {
        this.hasReaderAddRights = addRights;
    }

    public boolean hasTaskAddRights() {
        return hasTaskAddRights;
    }

    public void setTaskAddRights(boolean addRights) {
        this.hasTaskAddRights = addRights;
    }

    public void setDoerToBeDecided(boolean isDoerToBeDecided) {
        this.isDoerToBeDecided = isDoerToBeDecided;
    }

    public void setActive(boolean active) {
        this.isActive = active;
    }

    /**
     * createdDate is read in GMT.
     */
    public long getCreatedMillis() {
        return new DateTime(createdDate).getMilliseconds(TimeZone.getTimeZone("GMT"));
    }

    /**
     * Counts the quality and, on first use, creates the group with the same first-doer selection
     * rule that parseMessage applies.
     */
    public void addQuality(Quality quality) {
        qualityCount++;
        if (qualityList == null) {
            qualityList = new QualityGroup();
            qualityList.getQualities().add(quality);
            if (!getDoers().isEmpty()) {
                Assignment a = getDoers().get(0);
                if (a.getDatedCount() > 0) {
                    TaskStatus s = a.getDueDates().get(0);
                    qualityList.setSelectedIds(s.getCheckedQualities());
                    qualityList.setUpdatedAt(s.getTimestampMillis());
                    qualityList.setLabel(s.getEndDate());
                } else {
                    qualityList.setSelectedIds(new HashSet<String>());
                }
                qualityList.setOption(a);
            } else {
                qualityList.setSelectedIds(new HashSet<String>());
            }
        } else {
            qualityList.getQualities().add(quality);
        }
    }

    /**
     * qualityList must already exist. Breaking right after the removal stops the for-each from
     * continuing over a modified list, which would throw ConcurrentModificationException.
     */
    public void removeQuality(String qualityId) {
        for (Quality q : qualityList.getQualities()) {
            if (q.getUid().equals(qualityId)) {
                qualityList.getQualities().remove(q);
                qualityCount--;
                break;
            }
        }
    }

    /**
     * Marks a locally created message: state 1, created now in GMT using the first date pattern,
     * title refreshed, type "m" and the current user as poster.
     */
    public void markNew() {
        state = 1;
        SimpleDateFormat sdf = new SimpleDateFormat(DateUtils.DATE_PATTERNS[0]);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        createdDate = sdf.format(ServerTime.getServerDate());
        updateTitle();
        typeCode = "m";
        assignee = ContactMember.fromMember(AppSettings.getCurrentUser());
    }

    public int getState() {
        return state;
    }

    /**
     * A move from 0 to 3 is logged and ignored. Entering 3 re-enables the action view stored by
     * onActionClick.
     */
    public void setState(int state) {
        if (state == 3 && this.state == 0) {
            Log.w(tag, "Invalid state transaction");
            return;
        }
        if (state == 3 && actionView != null) {
            actionView.setEnabled(true);
        }
        this.state = state;
    }

    public List<ProbableStatus> getProbableStatuses() {
        return probableStatuses;
    }

    public void setProbableStatuses(List<ProbableStatus> probableStatuses) {
        this.probableStatuses = probableStatuses;
    }

    /**
     * Flagged means the doer is still to be decided.
     */
    public boolean isFlagged() {
        return this.isDoerToBeDecided;
    }

    public void setScoreEditRights(boolean scoreEditRights) {
        this.scoreEditRights = scoreEditRights;
    }

    /**
     * The map is created even when the item is rejected. Only items whose URL starts with the
     * thread's URL are kept, and a repeated id replaces the earlier item.
     */
    public void addPending(MediaItem item) {
        if (reviewersByUid == null) {
            reviewersByUid = new HashMap<>();
        }
        if (item.getUrl().startsWith(parent.getWittyUrl())) {
            reviewersByUid.put(item.getId(), item);
        }
    }

    public boolean hasPending() {
        return reviewersByUid != null && reviewersByUid.size() > 0;
    }

    public HashMap<String, MediaItem> getPending() {
        return reviewersByUid;
    }
}
