/*
 * Downloads a FileItem through the system DownloadManager into the app's external files directory.
 * It picks an unused file name, records that name in the attachment table, and shows a snackbar on
 * the given view when that download ends. The receiver field holds only the latest download's
 * receiver. An earlier receiver stays registered until its own download completes and it
 * unregisters itself. unregisterDownloadReceiver drops the latest one, for example when the view
 * goes away. openFile is used by the snackbar's Open action.
 */
package com.torderel.android.util;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.equiis.collaborator.R;
import com.torderel.android.WBApplication;
import com.torderel.android.db.AttachmentDetail;
import com.torderel.android.model.FileItem;

import java.io.File;
import java.net.URLConnection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DownloadHelper {
  /**
   * A null type puts files at the root of the app's external files directory. getExternalFilesDir
   * and setDestinationInExternalFilesDir must get the same value so the name check looks where the
   * file lands.
   */
  public static final String DOWNLOAD_DIR = null;
  /**
   * Compiled lazily on the first call to incrementFileName.
   */
  private static Pattern NUMBERED_NAME_PATTERN;

  private Context context;
  private BroadcastReceiver downloadReceiver;

  private View view;

  public DownloadHelper(View containerView) {
    this.view = containerView;
    this.context = view.getContext();
  }

  /**
   * The MIME type is guessed from the file extension and may be null. The activity query runs
   * first, so an unhandled type shows a toast instead of starting a missing activity.
   */
  public static void openFile(String fileUri, Context context) {
    Intent intent = new Intent();
    PackageManager pkgManager = context.getPackageManager();

    intent.setAction(android.content.Intent.ACTION_VIEW);

    String type = URLConnection.guessContentTypeFromName(fileUri);
    intent.setDataAndType(Uri.parse(fileUri), type);
    List<ResolveInfo> list = pkgManager.queryIntentActivities(intent, 0);
    if (list.size() > 0) {
      context.startActivity(intent);
    } else {
      Toast.makeText(context, context.getString(R.string.download_failed_open_file),
          Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * The file name becomes the notification title, and the description is set only when a title is
   * given. The returned id is what the completion receiver matches against.
   */
  private static long enqueueDownload(Context context, String uri, String fileName,
      String title) {
    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(uri));
    request.setDestinationInExternalFilesDir(context, DOWNLOAD_DIR, fileName);

    if (!TextUtils.isEmpty(title)) {
      request.setDescription(title);
    }
    request.setTitle(fileName);
    request.allowScanningByMediaScanner();
    request.setNotificationVisibility(
        DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

    return ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE))
        .enqueue(request);
  }

  /**
   * A leading number and underscore is treated as a counter and increased. For example,
   * "report.pdf" becomes "1_report.pdf", then "2_report.pdf", and "10_notes.txt" becomes
   * "11_notes.txt". A counter too large for an int makes parseInt throw.
   */
  public static String incrementFileName(String previousName) {
    if (NUMBERED_NAME_PATTERN == null) {
      NUMBERED_NAME_PATTERN = Pattern.compile("((\\d+)_)(.*)");
    }

    Matcher matcher = NUMBERED_NAME_PATTERN.matcher(previousName);
    if (matcher.matches()) {
      int counter = Integer.parseInt(matcher.group(2)) + 1;
      String baseName = matcher.group(3);
      return counter + "_" + baseName;
    } else {
      return "1_" + previousName;
    }
  }

  /**
   * Replaces both slash kinds so the name cannot point into a subfolder. Null passes through.
   */
  private static String toFileName(String name) {
    if (name == null) {
      return null;
    }
    return name.replace('/', '_').replace('\\', '_');
  }

  /**
   * Does nothing when no receiver is held, so repeated calls are harmless.
   */
  public void unregisterDownloadReceiver() {
    if (downloadReceiver != null) {
      context.unregisterReceiver(downloadReceiver);
      downloadReceiver = null;
    }
  }

  public void download(final FileItem attachment) {
    Toast.makeText(context, "Downloading...", Toast.LENGTH_SHORT).show();

    String attachmentFileName = toFileName(attachment.getName());
    File attachmentsDir = context.getExternalFilesDir(DOWNLOAD_DIR);

    // Renames until the name is free. For example, with "a.txt" and "1_a.txt" present, the file is
    // saved as "2_a.txt".
    while (new File(attachmentsDir, attachmentFileName).exists()) {
      attachmentFileName = incrementFileName(attachmentFileName);
    }

    // The download URL comes from the item's label.
    final long downloadId = enqueueDownload(context, attachment.getLabel(),
        attachmentFileName, null);

    // Store the file name the attachment is saved under
    AttachmentDetail downloadDetail = new AttachmentDetail();
    downloadDetail.setEntryUid(attachment.getUid());
    downloadDetail.setFileName(attachmentFileName);
    downloadDetail.setFileSize(attachment.getSize());

    // The row is written before the download finishes, so it exists even if the download later
    // fails.
    WBApplication.getInstance().getDao().getAttachmentDetailDao().insertOrReplace(downloadDetail);

    downloadReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context receiverContext, Intent intent) {
        // The completion broadcast is matched by id, so this receiver ignores other downloads.
        long incomingDownloadId = intent.getExtras().getLong(DownloadManager.EXTRA_DOWNLOAD_ID);
        if (downloadId == incomingDownloadId) {
          // One-shot: the receiver unregisters on the completion of its own download.
          receiverContext.unregisterReceiver(this);
          // The field is cleared only if it still points here, so a newer download's receiver is
          // not lost.
          if (downloadReceiver == this) {
            downloadReceiver = null;
          }
          DownloadManager.Query query = new DownloadManager.Query();
          query.setFilterById(incomingDownloadId);
          Cursor cursor = ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE))
              .query(query);

          // On success, a snackbar offers to open the local URI. On failure, only storage-related
          // reasons show a snackbar, and other failures are only logged.
          if (cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
            int status = cursor.getInt(columnIndex);
            int columnReason = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
            final int reason = cursor.getInt(columnReason);
            Log.w("download", "status : " + status + " , reason : " + reason);
            if (status == DownloadManager.STATUS_SUCCESSFUL && context != null) {
              int fileUriIdx = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
              final String fileUri = cursor.getString(fileUriIdx);
              Snackbar fileDownloadedSnackbar = Snackbar
                  .make(view, R.string.download_complete, Snackbar.LENGTH_LONG);
              fileDownloadedSnackbar.getView()
                  .setBackgroundColor(context.getResources().getColor(R.color.green_peas));
              fileDownloadedSnackbar.setAction("Open", new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                  openFile(fileUri, context);
                }
              });
              fileDownloadedSnackbar.show();

            } else if (status == DownloadManager.STATUS_FAILED && context != null) {
              if (reason == DownloadManager.ERROR_DEVICE_NOT_FOUND
                  || reason == DownloadManager.ERROR_INSUFFICIENT_SPACE
                  || reason == DownloadManager.ERROR_FILE_ERROR) {
                // Download failed for lack of storage
                Snackbar firstOffsetHintNotFoundSnackbar = Snackbar.make(view,
                    R.string.download_not_enough_space, Snackbar.LENGTH_LONG);
                firstOffsetHintNotFoundSnackbar.getView()
                    .setBackgroundColor(context.getResources().getColor(R.color.red_orange));
                firstOffsetHintNotFoundSnackbar.show();
              }
            }
          }

          // The cursor is closed whether or not a row was found.
          cursor.close();
        }
      }
    };

    IntentFilter completeFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
    // From API 33 a runtime receiver must say whether other apps (here the download manager) may
    // reach it.
    if (Build.VERSION.SDK_INT >= 33) {
      context.registerReceiver(downloadReceiver, completeFilter, Context.RECEIVER_EXPORTED);
    } else {
      context.registerReceiver(downloadReceiver, completeFilter);
    }
  }
}
