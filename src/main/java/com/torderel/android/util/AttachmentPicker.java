package com.torderel.android.util;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.webkit.MimeTypeMap;

import com.equiis.collaborator.R;
import com.torderel.android.WBApplication;
import com.torderel.android.db.AttachmentDetail;
import com.torderel.android.model.FileItem;
import com.torderel.android.permission.StoragePermissionHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lets a fragment attach files: a source menu (camera, video, file chooser), the capture files,
 * copies of picked files in the app's external files directory, the upload records
 * (AttachmentDetail) and the file entry list sent with a post. Results come back to the fragment's
 * onActivityResult with request code 2000 (picked file), 2002 (photo) or 2003 (video).
 */
public class AttachmentPicker {
    public static final int REQUEST_PICK_FILE = 2000;
    public static final int REQUEST_TAKE_PHOTO = 2002;
    public static final int REQUEST_RECORD_VIDEO = 2003;

    private final Fragment fragment;
    private final boolean imagesOnly;
    private final View view;
    private final StoragePermissionHelper permissionHelper;
    private Uri cameraFileUri;
    private Uri pickedFileUri;

    public AttachmentPicker(Fragment fragment, View view, StoragePermissionHelper permissionHelper) {
        this(fragment, false, view, permissionHelper);
    }

    /**
     * imagesOnly limits the menu and the chooser to pictures.
     */
    public AttachmentPicker(Fragment fragment, boolean imagesOnly, View view, StoragePermissionHelper permissionHelper) {
        this.fragment = fragment;
        this.imagesOnly = imagesOnly;
        this.view = view;
        this.permissionHelper = permissionHelper;
    }

    public void showSourceMenu() {
        final Context context = fragment.getActivity();
        if (context == null) {
            return;
        }
        final String[] items = imagesOnly
                ? new String[]{context.getString(R.string.attach_take_photo), context.getString(R.string.attach_choose_image)}
                : new String[]{context.getString(R.string.attach_take_photo), context.getString(R.string.attach_record_video),
                context.getString(R.string.attach_choose_file)};
        new AlertDialog.Builder(context)
                .setTitle(R.string.attach_source_title)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            takePhoto();
                        } else if (which == items.length - 1) {
                            pickFile();
                        } else {
                            recordVideo();
                        }
                    }
                })
                .show();
    }

    /**
     * Opens the system chooser after storage permission; the result comes with code 2000.
     */
    public void pickFile() {
        permissionHelper.requestPermission(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType(imagesOnly ? "image/*" : "*/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                start(intent, REQUEST_PICK_FILE);
            }
        }, REQUEST_PICK_FILE);
    }

    /**
     * The camera writes to a new file in the app's storage; getCameraFileUri points at it.
     */
    public void takePhoto() {
        File file = newCaptureFile("IMG_", ".jpg");
        if (file == null) {
            showMessage(R.string.attach_no_storage);
            return;
        }
        cameraFileUri = Uri.fromFile(file);
        startCapture(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), file, REQUEST_TAKE_PHOTO);
    }

    /**
     * The recorder writes to a new file in the app's storage; getPickedFileUri points at it.
     */
    public void recordVideo() {
        File file = newCaptureFile("VID_", ".mp4");
        if (file == null) {
            showMessage(R.string.attach_no_storage);
            return;
        }
        pickedFileUri = Uri.fromFile(file);
        startCapture(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), file, REQUEST_RECORD_VIDEO);
    }

    public Uri getCameraFileUri() {
        return cameraFileUri;
    }

    public Uri getPickedFileUri() {
        return pickedFileUri;
    }

    /**
     * Copies the file into the app's external files directory and returns the copy's path. An
     * existing file of that name gets a numbered name ("1_a.pdf").
     */
    public String copyToLocal(File file) throws IOException {
        File dir = getStorageDir(fragment.getActivity());
        String name = file.getName();
        File target = new File(dir, name);
        while (target.exists()) {
            name = DownloadHelper.incrementFileName(name);
            target = new File(dir, name);
        }
        InputStream in = new FileInputStream(file);
        try {
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return target.getAbsolutePath();
    }

    /**
     * The file entry list of a post: uploaded items under "0".."n-1". Items without an uid (failed
     * uploads) are left out.
     */
    public JSONObject buildAttachmentJson(List<FileItem> attachments) {
        JSONObject fileList = new JSONObject();
        try {
            for (FileItem item : attachments) {
                if (!TextUtils.isEmpty(item.getUid())) {
                    item.addEntryTo(fileList);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return fileList;
    }

    /**
     * Remembers the local file of an uploaded entry, so opening the attachment later needs no
     * download (see findExternalFile).
     */
    public void saveAttachmentRecord(String fileName, String uid, String fileType, long size) {
        AttachmentDetail detail = new AttachmentDetail(uid, fileName, size, null);
        WBApplication.getInstance().getDao().getAttachmentDetailDao().insertOrReplace(detail);
    }

    /**
     * Removes the app's own copy of the file; files outside the app's storage are never touched.
     */
    public void deleteLocalFile(File file) {
        if (file == null) {
            return;
        }
        File local = new File(getStorageDir(fragment.getActivity()), file.getName());
        if (local.exists()) {
            local.delete();
        }
    }

    public String getExtensionFromPath(Context context, String path) {
        if (path == null) {
            return null;
        }
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot >= 0 && dot < name.length() - 1 ? name.substring(dot + 1) : null;
    }

    public String getExtensionFromUri(Context context, Uri uri) {
        String type = context.getContentResolver().getType(uri);
        return type == null ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
    }

    /**
     * The stored local file: an absolute path as stored by copyToLocal, or a name in the app's
     * external files directory (where downloads and captures go). Null when it no longer exists.
     */
    public static File findExternalFile(String fileName, Context context) {
        if (TextUtils.isEmpty(fileName)) {
            return null;
        }
        File file = new File(fileName);
        if (file.isAbsolute() && file.isFile()) {
            return file;
        }
        file = new File(getStorageDir(context), file.getName());
        return file.isFile() ? file : null;
    }

    private static File getStorageDir(Context context) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    private File newCaptureFile(String prefix, String suffix) {
        Context context = fragment.getActivity();
        if (context == null) {
            return null;
        }
        try {
            return File.createTempFile(prefix + System.currentTimeMillis() + "_", suffix, getStorageDir(context));
        } catch (IOException e) {
            return null;
        }
    }

    private void startCapture(Intent intent, File file, int requestCode) {
        Context context = fragment.getActivity();
        Uri output = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        start(intent, requestCode);
    }

    private void start(Intent intent, int requestCode) {
        try {
            fragment.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            showMessage(R.string.attach_no_app);
        }
    }

    private void showMessage(int resId) {
        if (view != null) {
            Snackbar.make(view, resId, Snackbar.LENGTH_SHORT).show();
        }
    }
}
