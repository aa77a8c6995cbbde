/*
 * Manages the attachments for a message written in the target ActionDetailFragment, and takes over
 * that fragment's send button, attach button and message box while it is shown. Picked, captured
 * and shared files go through addAttachment, which checks the 50 MB total and the connection,
 * lists the item and uploads it on a background thread with MultipartUploader. The uploader
 * reports progress, success and error back to this fragment, and each callback is moved to the UI
 * thread. Items are matched across callbacks by FileItem.getIndex. A progress of -1 marks a failed
 * upload and 100 a confirmed one. On send, the request JSON is built and passed to the target's
 * onActivityResult, then this fragment pops itself, and onDestroyView gives the buttons back.
 */
package com.torderel.android.detail;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.equiis.collaborator.R;
import com.torderel.android.AppSettings;
import com.torderel.android.adapter.AttachmentsAdapter;
import com.torderel.android.api.ApiRequests;
import com.torderel.android.permission.StoragePermissionHelper;
import com.torderel.android.create.TabSelectReaderActivity;
import com.torderel.android.model.ApiError;
import com.torderel.android.model.Contact;
import com.torderel.android.model.FileItem;
import com.torderel.android.model.Logger;
import com.torderel.android.ui.view.WBProgressView;
import com.torderel.android.ui.view.WbAutoCompleteForTag;
import com.torderel.android.util.AttachmentPicker;
import com.torderel.android.util.FileUtils;
import com.torderel.android.util.MultipartUploader;
import com.torderel.android.util.UtilityFunctions;

import java.io.File;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentAttachmentFragment extends LinkifyFragment implements View.OnClickListener, AttachmentsAdapter.OnDeleteListener, AttachmentsAdapter.OnRetryListener,MultipartUploader.UploadListener {




    private AttachmentsAdapter attachmentAdapter;
    /**
     * The adapter shares this list. Adapter positions, as in onDelete and onRetry, are list
     * positions, while getIndex is the id matched against uploader callbacks and the id field of
     * the server reply.
     */
    private ArrayList<FileItem> attachments;
    private ListView attachmentList;
    /**
     * These three views belong to the target fragment and are borrowed in initViews. onDestroyView
     * restores the target as their click listener.
     */
    private WbAutoCompleteForTag<Contact> messageInput;
    private ImageView attachButton;
    private Button sendButton;
    private JSONObject pendingJson;
    private FrameLayout container;
    private View rootView;
    private WBProgressView progressBar;
    private String errorTitle;
    private AttachmentPicker attachmentManager;
    private StoragePermissionHelper permissionHelper;
    /**
     * A fresh key is generated on each send and passed as the uid of the new message.
     */
    private String newMessageUid;


    /**
     * Running byte total of the listed attachments, checked against the 50 MB limit. It drops when
     * an item is marked -1 or deleted while not -1, and rises again when a failed item is retried.
     */
    private int totalSize;
    private final String TAG = "CommentAttachmentFragment";
    /**
     * Read from the parent_msg_uid argument and passed to addMessage as the parent uid.
     */
    String parentMsgUid;

    /**
     * The bundle must hold parent_msg_uid, and also readers when the target request code is 2. The
     * caller must also set an ActionDetailFragment as the target fragment, because onAttach,
     * initViews and onDestroyView cast it.
     */
    public static CommentAttachmentFragment newInstance(Bundle bundle) {
        CommentAttachmentFragment fragment = new CommentAttachmentFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    public ArrayList<FileItem> getAttachments() {
        return attachments;
    }
    private boolean sending = false;

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults)
    {
        // Lets the storage helper consume results for the permissions it requested; anything it
        // does not handle goes to the default handling.
        if (!permissionHelper.handlePermissionResult(requestCode, permissions, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only successful results are acted on. Each branch disables the attach button first, and
        // addAttachment or the failure paths of the add methods enable it again.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 2000:
                    attachButton.setEnabled(false);
                    addFileFromUri(data.getData());
                    break;
                case 2002:
                    attachButton.setEnabled(false);
                    addCameraImage();
                    break;
                case 2003:
                    attachButton.setEnabled(false);
                    addRecordedVideo();
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    public void addCameraImage() {
        // Reads the capture target the picker recorded. If nothing was written there, nothing is
        // added and the attach button is enabled again; a failure building the FileItem is logged
        // and has the same effect.
        String path = attachmentManager.getCameraFileUri().getPath();
        File f = new File(path);
        if (f.exists()) {
            try {
                addAttachment(new FileItem(f));
            } catch (Exception e) {
                attachButton.setEnabled(true);
                e.printStackTrace();
            }
        } else {
            attachButton.setEnabled(true);
        }
    }

    /**
     * Works like addCameraImage but reads the picker's picked-file uri.
     */
    public void addRecordedVideo() {
        String path = attachmentManager.getPickedFileUri().getPath();
        File f = new File(path);
        if (f.exists()) {
            try {
                addAttachment(new FileItem(f));
            } catch (Exception e) {
                attachButton.setEnabled(true);
                e.printStackTrace();
            }
        } else {
            attachButton.setEnabled(true);
        }
    }


    /**
     * Validates and queues a file, then starts its upload. Rules: attachments total at most 50 MB,
     * tracked in totalSize. The attach button is disabled once 50 items are listed. When
     * AppSettings.networkConnected is false the file is rejected with the offline message.
     */
    private void addAttachment(FileItem file) {
        long filesize = file.getSize();

        boolean isFileSizeExceeded = false;

        // total size of all attachments is limited to 50 MB
        if (UtilityFunctions.bytesToMegabytes(filesize+totalSize) > 50) {
            isFileSizeExceeded = true;
        }
        // Example: with 48 MB already queued, a 3 MB file converts to 51 and lands here. The error
        // is shown and totalSize is left unchanged, so nothing has to be undone.
        if (isFileSizeExceeded) {
            attachButton.setEnabled(true);
            errorView.showErrorText(getString(R.string.createtask_event_file_size_validation));
        } else if (AppSettings.networkConnected) {
            // The size is counted before the upload starts; resetItemProgress subtracts it again
            // if the upload fails.
            totalSize += filesize;
            // uploadAttachment reads only json_id from this map and parses it back to the int
            // index of the item. The other fields are re-read from the current user there.
            final HashMap<String, String> params = new HashMap<String, String>();
            params.put("magic_word", AppSettings.getCurrentUser().magicWord2 );
            params.put("user_id", AppSettings.getCurrentUser().getUserId() );
            params.put("is_draft", "1");
            params.put("json_id", "" + file.getIndex());
            attachButton.setEnabled(true);
            // Send stays disabled while this upload runs, until a later success, error or delete
            // callback enables it again.
            sendButton.setEnabled(false);
            attachments.add(file);
            attachmentAdapter.notifyDataSetChanged();
            if (attachments.size() == 50) {
                attachButton.setEnabled(false);
            }
            scheduleScrollToBottom();
            uploadAttachment(file, params);

        } else {
            errorView.showErrorText(ApiError.OFFLINE_ERROR.message);
            attachButton.setEnabled(true);
        }
    }

    private void scheduleScrollToBottom() {
        scrollToBottom();

    }

    /**
     * Runs the multipart upload on a new thread because it does network I/O. The uploader reports
     * to this fragment as its UploadListener. Exceptions thrown here become error text on the UI
     * thread, and resetItemProgress then marks the item as failed.
     */
    private void uploadAttachment(final FileItem file, final HashMap<String, String> params) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    MultipartUploader multipart = new MultipartUploader(AppSettings.getFileUploadUrl(),
                            "UTF-8", CommentAttachmentFragment.this, file.getSize(), Integer.parseInt(params.get("json_id")));
                    multipart.addField("magic_word", AppSettings.getCurrentUser().magicWord2);
                    multipart.addField("user_id", AppSettings.getCurrentUser().getUserId());
                    multipart.addField("is_draft", "1");
                    multipart.addField("json_id", params.get("json_id"));
                    multipart.addFile("file", file.getFile(), file.getName());
                    multipart.upload();

                } catch (final UnknownHostException e) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                errorView.showErrorText("The internet connection appears to be offline.");
                                resetItemProgress(file.getIndex());
                                e.printStackTrace();
                            }
                        });
                    }
                } catch (final ConnectException e) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                errorView.showErrorText("The internet connection appears to be offline.");
                                resetItemProgress(file.getIndex());
                                e.printStackTrace();
                            }
                        });
                    }
                } catch (final SocketTimeoutException e) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                errorView.showErrorText(getString(R.string.socket_timeout_error));
                                resetItemProgress(file.getIndex());
                                e.printStackTrace();
                            }
                        });

                    }
                } catch (final Exception e) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Iterator<FileItem> iterator = attachments.iterator();
                                boolean flag = false;
                                while (iterator.hasNext()) {
                                    FileItem attach = iterator.next();
                                    if (attach.getIndex() == file.getIndex()) {
                                        flag = true;
                                        break;
                                    }
                                }
                                if (flag)
                                    errorView.showErrorText(e.getMessage());
                                resetItemProgress(file.getIndex());
                                e.printStackTrace();
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * Marks the item with this index as failed (progress -1) on the UI thread. totalSize is
     * reduced only if the item was not already -1, so a second failure of the same item is not
     * subtracted twice. A visible row is rebound in place through the adapter; a row scrolled off
     * screen is refreshed by notifying the whole list instead.
     */
    private void resetItemProgress(final int index) {

            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final int first = attachmentList.getFirstVisiblePosition();

                        int size = attachments.size();
                        for (int i = 0; i < size; i++) {
                            if (attachments.get(i).getIndex() == index) {
                                // ListView children are only the visible rows, so the list
                                // position is offset by the first visible position. For example,
                                // item 7 with first visible position 5 is child 2.
                                View childView = attachmentList.getChildAt(i - first);
                                if (attachments.get(i).getProgress() != -1f) {
                                    totalSize -= attachments.get(i).getSize();
                                }
                                attachments.get(i).setProgress(-1f);
                                if (childView != null) {
                                    final ListAdapter adapter = attachmentList.getAdapter();
                                    adapter.getView(i, childView, attachmentList);
                                } else {
                                    attachmentAdapter.notifyDataSetChanged();
                                    attachmentList.refreshDrawableState();

                                }
                                break;
                            }
                        }
                    }
                });
            }

    }

    /**
     * Resolves the uri to a path off the UI thread. Files outside the app's external files
     * directory are copied to local storage first. The note records the copy's path, or the bare
     * file name for files already inside that directory, and saveAttachmentRecord uses it later.
     * The item is then posted to addAttachment on the UI thread; an unresolved path or any
     * exception only enables the attach button again.
     */
    public void addFileFromUri(final Uri uri) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String mediaPath = FileUtils.getPath(getActivity(), uri);
                    if (mediaPath != null && mediaPath.length() > 0) {
                        if (mediaPath.startsWith("file://")) {
                            mediaPath = mediaPath.replace("file://", "");
                        }
                        File file = new File(mediaPath);
                        File appStorage = getActivity().getExternalFilesDir(null);
                        final FileItem fileItem = new FileItem(file);
                        if (!mediaPath.startsWith(appStorage.getAbsolutePath())) {
                            String path = attachmentManager.copyToLocal(file);
                            fileItem.setNote(path);
                        } else {
                            fileItem.setNote(file.getName());
                        }
                        postAttachment(fileItem);
                    } else {
                        enableAttachButton();
                    }
                } catch (final Exception e) {
                    enableAttachButton();
                    e.printStackTrace();
                }
            }

            // getActivity is checked because the fragment may detach while the background work
            // runs; in that case the item is dropped.
            private void postAttachment(final FileItem fileItem) {
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        addAttachment(fileItem);
                    }
                });
            }

            private void enableAttachButton() {
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        attachButton.setEnabled(true);
                    }
                });
            }
        }).start();
    }

    /**
     * The list and adapter are created here, before onCreateView, because initViews attaches this
     * adapter to the ListView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        totalSize = 0;
        errorTitle = getActivity().getString(R.string.error_message_title);
        attachments = new ArrayList<FileItem>();

        attachmentAdapter = new AttachmentsAdapter(getActivity(), R.layout.list_attachments, attachments, true);
        attachmentAdapter.setDeleteListener(this);
        attachmentAdapter.setRetryListener(this);
        setHasOptionsMenu(true);
    }

    /**
     * The readers JSON is kept only for target request code 2, the one branch of onClick that
     * parses it. The source menu opens at once unless shared streams are waiting in
     * TabSelectReaderActivity; those are added through the storage permission helper instead.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_comment_attachment, container, false);
        initViews(rootView);
        parentMsgUid = getArguments().getString("parent_msg_uid");
        if (getTargetRequestCode() == 2) {
            jsonBody = getArguments().getString("readers");
        }

        attachButton.requestFocus();
        configureTransitions();
        if (TabSelectReaderActivity.sharedStreams == null) {
            attachmentManager.showSourceMenu();
        }
        addPendingSharedFiles();
        return rootView;
    }

    /**
     * Each shared uri goes through addFileFromUri. The static list is cleared after the loop so
     * the same streams are not added again later.
     */
    private void addPendingSharedFiles() {
        if (TabSelectReaderActivity.sharedStreams != null) {
            permissionHelper.requestPermission(new Runnable() {
                @Override
                public void run() {
                    for (String stream : TabSelectReaderActivity.sharedStreams) {
                        addFileFromUri(Uri.parse(stream));
                    }
                    TabSelectReaderActivity.sharedStreams = null;
                }
            }, 3);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d("onclick", "onDetach comment attachment");
    }


    @TargetApi(21)
    private void configureTransitions() {
    }

    /**
     * Points the target fragment's attach and send buttons at this fragment and takes its message
     * box. The permission helper and the picker are created here, so onActivityResult and
     * onRequestPermissionsResult rely on the view already existing.
     */
    private void initViews(View v) {


        container = (FrameLayout)v.findViewById(R.id.fl_comment_attachment);

        progressBar = (WBProgressView) v.findViewById(R.id.attachmentview_progress_bar);
        setProgressVisible(false);

        attachmentList = (ListView) v.findViewById(R.id.lvUploads );

        attachButton = ((ActionDetailFragment)getTargetFragment()).getAttachButton();

        attachButton.setOnClickListener(this);

        attachmentList.setAdapter(attachmentAdapter);

        permissionHelper = new StoragePermissionHelper(this);
        attachmentManager = new AttachmentPicker(this, v, permissionHelper);


        messageInput = ((ActionDetailFragment)getTargetFragment()).getMessageBox();


        sendButton = ((ActionDetailFragment)getTargetFragment()).getSendButton();
        sendButton.setOnClickListener(this);
        Log.d("onclick", "initViews comment attachment");


        attachmentList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {

            }
        });
    }

    /**
     * Pops this fragment off the back stack; sendMessage calls it right after delivering the
     * result to the target.
     */
    private void closeAttachmentScreen() {
        getFragmentManager().popBackStack();
    }

    /**
     * Posts to the UI thread because the uploader reports from the thread started in
     * uploadAttachment. A value of -1 only shows the too-large message and leaves every item
     * unchanged. Example: a report of 100 is stored as 90, so allUploadsComplete keeps send
     * disabled until onSuccess sets 100.
     */
    @Override
    public void onProgress(final int value, final int index) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (value != -1) {
                        final int first = attachmentList.getFirstVisiblePosition();
                        int size = attachments.size();
                        for (int i = 0; i < size; i++) {
                            if (attachments.get(i).getIndex() == index) {
                                // progress is capped at 90 until the server confirms the upload
                                attachments.get(i).setProgress(value > 90 ? 90 : value);
                                // Uses the same first-visible offset as resetItemProgress to find
                                // the on-screen row.
                                View childView = attachmentList.getChildAt(i - first);
                                if (childView != null) {
                                    attachmentAdapter.updateProgress(i, childView);
                                    final ListAdapter adapter = attachmentList.getAdapter();
                                    adapter.getView(i, childView, attachmentList);
                                } else {
                                    attachmentAdapter.notifyDataSetChanged();
                                    attachmentList.refreshDrawableState();
                                }
                                break;
                            }
                        }
                    } else {
                        errorView.showErrorText("File is too large to upload !!");
                    }
                }
            });
        }
    }

    /**
     * GONE rather than INVISIBLE, so the hidden bar takes no layout space.
     */
    private void setProgressVisible(boolean isVisible) {
        if (isVisible) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Finds the item whose index equals the reply's id, stores the server uid and thumbnail, saves
     * a record keyed by the item's note, and sets progress to 100. optInt gives 0 when id is
     * absent, which matches an item of index 0 if there is one. A reply without uid throws from
     * getString; the exception is logged and the item stays unfinished, skipping the send-state
     * update.
     */
    @Override
    public void onSuccess(final org.json.JSONObject json) {

        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int size = attachments.size();
                    try {
                        {
                            int id = json.optInt("id");
                            for (int i = 0; i < size; i++) {
                                if (attachments.get(i).getIndex() == id) {
                                    attachments.get(i).setUid(json.getString("uid"));
                                    attachmentManager.saveAttachmentRecord(attachments.get(i).getNote(), json.getString("uid"), attachments.get(i).getFileType(), attachments.get(i).getSize());
                                    attachments.get(i).setThumbnailUrl(json.optString("thumbnail_url"));
                                    attachments.get(i).setProgress(100f);
                                    attachmentAdapter.notifyDataSetChanged();
                                    attachmentList.refreshDrawableState();
                                    break;
                                }
                            }
                            // While at least one attachment is listed, the target is told to keep
                            // send shown even with an empty text box; onDelete clears this flag
                            // when the list empties.
                            if (attachments.size() > 0) {
                                ((ActionDetailFragment)getTargetFragment()).setShowSendWhenEmpty(true);
                            }

                            if (allUploadsComplete()) {
                                sendButton.setEnabled(true);
                            }

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }


    /**
     * Shows the error only for an item that is still listed, then enables attach and send and
     * marks the item failed. Send is enabled here even while other uploads are still running.
     */
    @Override
    public void onError(final ApiError error, final int index) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Iterator<FileItem> iterator = attachments.iterator();
                    boolean flag = false;
                    while (iterator.hasNext()) {
                        FileItem attach = iterator.next();
                        if (attach.getIndex() == index) {
                            flag = true;
                            break;
                        }
                    }
                    if (flag)
                        errorView.showErrorText(error.message);
                    attachButton.setEnabled(true);
                    sendButton.setEnabled(true);
                    resetItemProgress(index);
                }
            });
        }
    }


    /**
     * index is a list position from the adapter. The size comes back off totalSize unless the item
     * was already -1, since resetItemProgress subtracted it then. Example: two 20 MB items, one of
     * them failed, give a totalSize of 20 MB, and deleting the failed one leaves it at 20 MB. The
     * local copy is deleted, and when the list empties, send is enabled and the empty-send flag is
     * cleared.
     */
    @Override
    public void onDelete(int index) {

        if (attachments.get(index).getProgress() != -1f) {
            totalSize -= attachments.get(index).getSize();
        }
        attachmentManager.deleteLocalFile(attachments.get(index).getFile());
        attachments.remove(index);
        attachmentAdapter.notifyDataSetChanged();
        attachmentList.refreshDrawableState();


        if(attachments.size() > 0 ) {
            if (allUploadsComplete()) {
                sendButton.setEnabled(true);
            }

            ((ActionDetailFragment)getTargetFragment()).setShowSendWhenEmpty(true);
        }else {
            sendButton.setEnabled(true);
            ((ActionDetailFragment)getTargetFragment()).setShowSendWhenEmpty(false);
        }

    }

    // an upload counts as complete when it finished (100) or failed (-1)
    private boolean allUploadsComplete() {
        // An empty list counts as complete and yields true.
        boolean flag = true;
        for (FileItem item : attachments) {
            if (item.getProgress() < 100f && item.getProgress() != -1f) {
                flag = false;
                break;
            }
        }
        return flag;
    }

    private void scrollToBottom() {
        // Posting defers the scroll until the list has handled the row just added.
        attachmentList.post(new Runnable() {
            @Override
            public void run() {
                attachmentList.smoothScrollToPosition(attachmentList.getCount() - 1);
            }
        });
    }



    /**
     * The clicked view is compared with the target's current buttons, because those views belong
     * to the target. Send locks the input, shows the progress bar, linkifies the text and applies
     * tag and hashtag markup; more than 15 tags aborts with an error and restores the input.
     * Otherwise the request is addTask with the readers JSON for target request code 2, or
     * addMessage under parentMsgUid, with attachment JSON only when items are listed.
     */
    @Override
    public void onClick(View v) {

        if(v == ((ActionDetailFragment) getTargetFragment()).getSendButton()){
            Log.d("onclick", "comment attachment");
            messageInput.requestFocus();
            messageInput.setFocusableInTouchMode(true);
            UtilityFunctions.showKeyboard(getContext(), messageInput);
            sendButton.setEnabled(false);
            ((ActionDetailFragment) getTargetFragment()).setShowSendWhenEmpty(false);
            attachButton.setEnabled(false);
            setProgressVisible(true);

            String msg = messageInput.getText().toString();
            msg = linkify(msg);

            JSONObject jsonObject = null;

            // This branch keeps line breaks as typed; the other branch turns them into <br/>.
            if (getTargetRequestCode() == 2) {

                newMessageUid = UtilityFunctions.generateUniqueKey();
                msg = ((ActionDetailFragment) getTargetFragment()).getMentionAdapter().applyTagMarkup(msg);
                msg = ((ActionDetailFragment) getTargetFragment()).getMentionAdapter().applyHashtagMarkup(msg);

                if (((ActionDetailFragment) getTargetFragment()).getMentionAdapter().getTagCount() > 15 ) {
                    Logger.logInfo("hashtag Limit"," error : "+ ((ActionDetailFragment) getTargetFragment()).getMentionAdapter().getTagCount());
                    errorView.showErrorMessage(errorTitle, getString(R.string.flatview_hashtag_validation));
                    restoreInputState();
                    setProgressVisible(false);
                    return;
                }

                Log.d("onclick", "comment attachment : " + msg);

                JSONObject readers = null;

                try {
                    // If readers is not valid JSON, the error is logged and null readers go to
                    // addTask.
                    readers = new JSONObject(jsonBody);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (attachments.size() > 0) {
                    jsonObject = ApiRequests.addTask(newMessageUid, null,  msg, readers, null, null, false, attachmentManager.buildAttachmentJson(attachments), null, 0, "ch", null, null, false, false,null);
                } else {
                    jsonObject = ApiRequests.addTask(newMessageUid, null, msg, readers, null, null, false, null, null, 0, "ch", null, null, false, false,null);
                }

                pendingJson = jsonObject;
                sending = true;
                sendMessage(msg, jsonObject, newMessageUid);

            } else {


                newMessageUid = UtilityFunctions.generateUniqueKey();
                // Example: "one\r\ntwo" becomes "one<br/>two" before the tag markup is applied.
                msg = msg.replaceAll("(\r\n|\n)", "<br/>");
                msg = ((ActionDetailFragment) getTargetFragment()).getMentionAdapter().applyTagMarkup(msg);
                msg = ((ActionDetailFragment) getTargetFragment()).getMentionAdapter().applyHashtagMarkup(msg);

                if (((ActionDetailFragment) getTargetFragment()).getMentionAdapter().getTagCount() > 15) {
                    Logger.logInfo("hashtag Limit"," error : "+ ((ActionDetailFragment) getTargetFragment()).getMentionAdapter().getTagCount());
                    errorView.showErrorMessage(errorTitle, getString(R.string.flatview_hashtag_validation));
                    restoreInputState();
                    setProgressVisible(false);
                    return;
                }

                Log.d("onclick", "comment attachment : " + msg);

                setProgressVisible(true);

                if (attachments.size() > 0) {
                    jsonObject = ApiRequests.addMessage(msg, parentMsgUid, newMessageUid, attachmentManager.buildAttachmentJson(attachments));
                } else {
                    jsonObject = ApiRequests.addMessage(msg, parentMsgUid, newMessageUid, (JSONObject) null);
                }
                pendingJson = jsonObject;
                sendMessage(msg, jsonObject, newMessageUid);
            }

            // Runs after sendMessage has already called popBackStack. The target's shared box and
            // pending mentions are cleared, and its send button is enabled again for the next
            // message.
            messageInput.getObjects().clear();
            messageInput.getText().clear();
            sendButton.setEnabled(true);
            ((ActionDetailFragment) getTargetFragment()).getPendingMentions().clear();

        }
        else if(v == ((ActionDetailFragment) getTargetFragment()).getAttachButton()){
            Log.d("onclick", "comment attachment");
            attachmentList.setVisibility(View.VISIBLE);
            attachmentManager.showSourceMenu();
        }
    }

    /**
     * Delivers the request as a result by calling the target fragment's onActivityResult directly,
     * with this fragment's target request code, then pops this fragment. The JSON, the processed
     * body, the new uid and the attachment list travel as extras.
     */
    private void sendMessage(String msg, JSONObject jsonObject, String msgUid) {

        Intent intent = new Intent();
        intent.putExtra("json_object_to_send", jsonObject.toString());
        intent.putExtra("message-body", msg);
        intent.putExtra("new-message-uid", msgUid);
        intent.putExtra("attachment-list", attachments);

        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);

        closeAttachmentScreen();
    }


    /**
     * Gives the borrowed buttons' clicks back to the target and shows its separator again, undoing
     * initViews and onAttach.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d("onclick", "onDestroyView comment attachment");
        ((ActionDetailFragment) getTargetFragment()).getSendButton().setOnClickListener((ActionDetailFragment) getTargetFragment());
        ((ActionDetailFragment) getTargetFragment()).getAttachButton().setOnClickListener((ActionDetailFragment) getTargetFragment());

        ((ActionDetailFragment) getTargetFragment()).showSeparator();
    }

    /**
     * The target fragment must already be set when this fragment attaches, because it is cast and
     * called here.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ((ActionDetailFragment) getTargetFragment()).hideSeparator();
    }

    /**
     * Undoes the input locking from the start of a send when validation fails; the caller hides
     * the progress bar separately.
     */
    private void restoreInputState() {
        sendButton.setEnabled(true);
        messageInput.setEnabled(true);
        messageInput.requestFocus();
        attachButton.setEnabled(true);
    }

    /**
     * position is a list position. A failed item (-1) has its size added back to totalSize and its
     * progress set to 0 before the upload restarts. Any other item is uploaded again with
     * totalSize unchanged.
     */
    @Override
    public void onRetry(int position) {

        FileItem file = attachments.get(position);
        final HashMap<String, String> params = new HashMap<String, String>();
        if (file.getProgress() == -1f) {
            totalSize += file.getSize();
            file.setProgress(0f);
        }
        params.put("magic_word",  AppSettings.getCurrentUser().magicWord2 );
        params.put("user_id", AppSettings.getCurrentUser().getUserId());
        params.put("is_draft", "1");
        params.put("json_id", "" + file.getIndex());

        uploadAttachment(file, params);
    }


}
