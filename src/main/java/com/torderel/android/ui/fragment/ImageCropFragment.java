/*
 * Lets the user pick a picture from the gallery or the camera, shows it under a crop overlay, then
 * saves the framed area as a JPEG and uploads it as either a user or a team profile image. The
 * source menu opens as soon as the view is created, and onActivityResult routes results into
 * showPreview. showPreview loads a downsampled, EXIF-rotated bitmap and sets the zoom limits so
 * the image covers the crop frame. The Done button runs saveAndUpload, guarded by the shared
 * uploading flag, which the failure paths clear. A successful upload triggers a second request
 * that registers the file with its remote pixel size, and a thumbnail URL in that reply closes the
 * screen.
 */
package com.torderel.android.ui.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.equiis.collaborator.R;
import com.torderel.android.AppSettings;
import com.torderel.android.api.ApiRequests;
import com.torderel.android.api.ErrorLogger;
import com.torderel.android.api.ResponseCallback;
import com.torderel.android.model.ApiError;
import com.torderel.android.model.WBTeam;
import com.torderel.android.permission.StoragePermissionHelper;
import com.torderel.android.ui.activity.ToolbarActivity;
import com.torderel.android.ui.view.SnackbarHelper;
import com.torderel.android.util.AttachmentPicker;
import com.torderel.android.util.FileUtils;
import com.torderel.android.util.PhotoFileManager;
import com.torderel.android.util.UtilityFunctions;

import io.togoto.imagezoomcrop.ImageCropLog;
import io.togoto.imagezoomcrop.imagecrop.cropoverlay.CropOverlayView;
import io.togoto.imagezoomcrop.imagecrop.cropoverlay.edge.Edge;
import io.togoto.imagezoomcrop.imagecrop.cropoverlay.utils.ImageViewUtil;
import io.togoto.imagezoomcrop.imagecrop.photoview.PhotoView;
import io.togoto.imagezoomcrop.imagecrop.photoview.PhotoViewAttacher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for image crop
 */
public class ImageCropFragment extends Fragment implements View.OnClickListener {

    /**
     * Set in onCreateView, so loadBitmap can only run after the view exists; loadBitmap opens both
     * of its decode streams through it.
     */
    private ContentResolver contentResolver;

    /**
     * Made non-cancelable in onCreate; shown during the upload and again for the follow-up
     * request, and dismissed by the callbacks or by showUploadFailed.
     */
    private ProgressDialog progressDialog;

    private SnackbarHelper messageDialog;
    /**
     * Launches the gallery and camera intents and also supplies the camera output Uri and the
     * extension lookups used when a result comes back.
     */
    private AttachmentPicker imagePicker;

    private View rootView;
    private Button doneButton;
    private Button retakeButton;
    private Button galleryButton;

    /**
     * Creates a fresh output file on every save through prepareOutputFile.
     */
    private PhotoFileManager fileFactory;

    /**
     * loadBitmap divides both sides of a large image by a power of two chosen from this bound.
     */
    private final int MAX_IMAGE_DIMENSION = 1024;
    private final String TAG = ImageCropFragment.class.getSimpleName();
    /**
     * Used with quality 90 in saveCroppedImage.
     */
    private final Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;


    /**
     * Zoom factor at which the image's shorter side just exceeds the crop frame; it becomes the
     * minimum zoom, and twice and three times its value become the medium and maximum zoom.
     */
    private float scale = 1.0f;

    /**
     * Set only after a picked image passes the type check or a captured file is found, immediately
     * before showPreview reads it.
     */
    private Uri imageUri = null;
    private File selectedFile;
    private TextView moveResizeText;
    private String fileEntryUid = "";
    /**
     * True from the Done tap until the upload chain fails or finishes with a thumbnail; onClick
     * ignores Done while it is set.
     */
    private boolean uploading = false;

    private PhotoView photoView;
    private CropOverlayView cropOverlay;
    /**
     * Nulled and recreated by prepareOutputFile on each save, so it stays null if file creation
     * throws.
     */
    private File outputFile;

    private StoragePermissionHelper permissionHandler;

    /**
     * Read from the fragment arguments; it selects the toolbar title, crop ratio, minimum image
     * size, query fields and upload callback.
     */
    private EntityType entityType;
    /**
     * Only assigned for TEAM; the TEAM branches of uploadImage and TeamUploadCallback read it.
     */
    private WBTeam team;


    /**
     * Which kind of profile image is being replaced; it reaches the fragment as a Serializable
     * under the "EntityType" argument.
     */
    public enum EntityType {

        USER(1), TEAM(2);

        private final int code;

        EntityType(int enteredCode) {
            code = enteredCode;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 2000 is the gallery result and 2002 the camera result; any other request code falls
        // through untouched.
        switch (requestCode) {
            case 2000: /*start of image gallery result */
                // pick image from gallery
                getActivity();
                if (resultCode == Activity.RESULT_CANCELED) {
                    onAttachmentCancelled();
                } else {
                    getActivity();
                    // A gallery result is used only when its Intent is present, because the picked
                    // Uri comes from data.getData(); the camera branch needs no Intent since the
                    // picker already holds the output Uri.
                    if (resultCode == Activity.RESULT_OK && data != null) {
                        onGalleryImagePicked(data);
                    }
                }
                break;
            // image captured with the camera
            case 2002:
                getActivity();
                if (resultCode == Activity.RESULT_CANCELED) {
                    onAttachmentCancelled();
                } else {
                    getActivity();
                    if (resultCode == Activity.RESULT_OK) {
                        onCameraImageCaptured();
                    }
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // The helper sees permission results first, and only results it does not claim reach the
        // base Fragment.
        if (!permissionHandler.handlePermissionResult(requestCode, permissions, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        messageDialog = new SnackbarHelper(getActivity());
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(false);
        // The arguments must be non-null and must carry "EntityType"; a TEAM request must also
        // carry "team".
        entityType = (EntityType) getArguments().getSerializable("EntityType");
        if(entityType == EntityType.TEAM) {
            team = (WBTeam) getArguments().getSerializable("team");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_imagecrop, container, false);
        // Created before the picker because the picker takes the helper as a constructor argument.
        permissionHandler = new StoragePermissionHelper(ImageCropFragment.this);
        imagePicker = new AttachmentPicker(ImageCropFragment.this, true, rootView, permissionHandler);
        if(entityType == EntityType.USER) {
            ((ToolbarActivity) getActivity()).setTitleAndSubtitle(getString(R.string.profile_imagechoose), null);
        } else {
            ((ToolbarActivity) getActivity()).setTitleAndSubtitle(getString(R.string.profile_team_profile_imagechoose), null);
        }
        // Must run before the listener below and before doneButton is touched, since it looks up
        // photoView, cropOverlay and the buttons.
        initViews();

        contentResolver = getActivity().getContentResolver();

        // The PhotoView is told that the image bounds are the crop frame's current edges, read
        // from the static Edge coordinates each time it asks.
        photoView.setImageBoundsListener(new PhotoViewAttacher.IGetImageBounds() {
            @Override
            public Rect getImageBounds() {
                return new Rect((int) Edge.LEFT.getCoordinate(),
                        (int) Edge.TOP.getCoordinate(),
                        (int) Edge.RIGHT.getCoordinate(),
                        (int) Edge.BOTTOM.getCoordinate());
            }
        });

        // The menu opens right away, and Done stays disabled until showPreview accepts an image.
        imagePicker.showSourceMenu();
        doneButton.setEnabled(false);
        if(entityType == EntityType.TEAM) {
            // Team images use a crop frame with a ratio of 1.65; user images keep the overlay's
            // default ratio.
            cropOverlay.setRatio(1.65f);
        }
        return rootView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((ToolbarActivity) getActivity()).showHomeUp();
    }

    /**
     * init views
     */
    private void initViews() {

        fileFactory = new PhotoFileManager(getActivity());
        //find the buttons and set listeners
        doneButton = (Button) rootView.findViewById(R.id.btnDone);
        doneButton.setOnClickListener(this);

        retakeButton = (Button) rootView.findViewById(R.id.btnRetakePic);
        retakeButton.setOnClickListener(this);

        galleryButton = (Button) rootView.findViewById(R.id.btnFromGallery);
        galleryButton.setOnClickListener(this);

        photoView = (PhotoView) rootView.findViewById(R.id.ivPhoto);
        cropOverlay = (CropOverlayView) rootView.findViewById(R.id.cropOverlay);
        moveResizeText = (TextView) rootView.findViewById(R.id.tvMoveResizeTxt);

    }

    /**
     * Nulling first means a failed createImageFile leaves null rather than the file from a
     * previous save, which saveCroppedImage checks.
     */
    private void prepareOutputFile() {
        try {
            outputFile = null;
            outputFile = fileFactory.createImageFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public void onAttachmentCancelled() {
        //no need of implementation

    }

    /**
     * Runs on the UI thread from the Done tap; the saved file is streamed to uploadImage together
     * with its byte length and name.
     */
    private void saveAndUpload() {
        if (saveCroppedImage() == true) {

            try {
                uploadImage(new FileInputStream(outputFile), outputFile.length(), outputFile.getName());
            } catch (FileNotFoundException e) {
                uploading = false;
                e.printStackTrace();
            }
        } else {
            uploading = false;
            messageDialog.showErrorMessage("ImageCropFragment", "Unable to save Image into your device.");
        }
    }


    /**
     * Returns true only once the compressed bytes have been written to the new output file; an
     * exception during compression or writing returns false.
     */
    private boolean saveCroppedImage() {

        Bitmap croppedBitmap = cropBitmap();

        boolean success = false;

        prepareOutputFile();
        if (outputFile != null) {

            try {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                if (stream != null) {
                    // The whole JPEG is compressed into memory first, and the finally block closes
                    // the file stream even when writeTo fails.
                    croppedBitmap.compress(compressFormat, 90, stream);
                    FileOutputStream fileStream = new FileOutputStream(outputFile);
                    try {
                        stream.writeTo(fileStream);
                    } finally {
                        fileStream.close();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                return success;
            }

            croppedBitmap.recycle();
            success = true;
        } else {
            Log.e(TAG, "not defined image url");
        }
        return success;
    }

    /**
     * The camera writes to the file behind the picker's camera Uri; if that file does not exist,
     * no preview is shown and Done stays disabled.
     */
    public void onCameraImageCaptured() {
      
        Log.d(TAG, "File Uri: " + imagePicker.getCameraFileUri().toString());
        String imagePath = imagePicker.getCameraFileUri().getPath();
        File cameraImage = new File(imagePath);
        if (cameraImage.exists()) {
            selectedFile = cameraImage;
            imageUri = imagePicker.getCameraFileUri();
            showPreview();
        }
    }

    /**
     * The path is resolved through FileUtils, and the extension is checked first from that path
     * and then from the Uri; "jpg", "jpeg" and "png" pass in any case, so "photo.PNG" is accepted.
     * A null or empty path, or any exception, ends the method without a preview.
     */
    public void onGalleryImagePicked(Intent data) {

        Uri dataURI = data.getData();
        Log.d(TAG, "File Uri: " + dataURI.toString());

        try {
            String path = FileUtils.getPath(getActivity(), data.getData());
            if (path != null && path.length() > 0) {
               
                // Drops the scheme so that File receives a plain filesystem path.
                if (path.startsWith("file://")) {
                    path = path.replace("file://", "");

                }
                selectedFile = new File(path);
                String extension = imagePicker.getExtensionFromPath(getActivity(), path);
                if (extension != null && (extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("jpeg") || extension.equalsIgnoreCase("png"))) {
                    imageUri = dataURI;
                    showPreview();
                } else {

                    extension = imagePicker.getExtensionFromUri(getActivity(), dataURI);
                    if (extension != null && (extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("jpeg") || extension.equalsIgnoreCase("png"))) {
                        imageUri = dataURI;
                        showPreview();
                    } else {
                        messageDialog.showErrorText("Provided image type is not allowed. Only jpg, jpeg and png types are allowed.");

                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Must run on the UI thread because it shows the progress dialog and may show an error text
     * before any request is made.
     */
    private void uploadImage(InputStream inputStream, long contentSize, String filename) {
        if(progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.setMessage("Please Wait...");
            progressDialog.show();
        }
        // Content over 8 MB, as measured by UtilityFunctions.bytesToMegabytes, is not sent.
        if (UtilityFunctions.bytesToMegabytes(contentSize) > 8.0f) {
            Log.d("ImageCropFragment", "size exceed");
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            uploading = false;
            messageDialog.showErrorText(getString(R.string.profile_image_size_too_large));
        } else {
            List<AbstractMap.SimpleEntry<String, String>> query = new ArrayList<AbstractMap.SimpleEntry<String, String>>();

                // Pre-increments the shared ApiRequests.requestCounter, so each upload sends the
                // next counter value as its id.
                query.add(new AbstractMap.SimpleEntry<String, String>("id", "" + ++ApiRequests.requestCounter));
                // A user upload is identified by the session id, while a team upload sends the
                // team's fields and the current user's id.
                if(entityType == EntityType.USER) {
                    query.add(new AbstractMap.SimpleEntry<String, String>("session_id", AppSettings.getCurrentUser().sessionId));
                } else if(entityType == EntityType.TEAM) {
                    query.add(new AbstractMap.SimpleEntry<String, String>("magic_word", team.getMagicWord()));
                    query.add(new AbstractMap.SimpleEntry<String, String>("team_uid", team.getUid()));
                    query.add(new AbstractMap.SimpleEntry<String, String>("team_owner_id", team.getOwnerUserId()));
                    query.add(new AbstractMap.SimpleEntry<String, String>("user_id", AppSettings.getCurrentUser().getUserId()));
                }

            // Upload image
            if(entityType == EntityType.USER) {
                // Both kinds go to the same profile upload URL; only the query and the callback
                // class differ.
                new ErrorLogger<UserUploadCallback>(getActivity(), AppSettings.getProfileUploadUrl(), new UserUploadCallback())
                        .uploadFile(inputStream, query, filename, contentSize);
            } else if(entityType == EntityType.TEAM) {
                new ErrorLogger<TeamUploadCallback>(getActivity(), AppSettings.getProfileUploadUrl(), new TeamUploadCallback())
                        .uploadFile(inputStream, query, filename, contentSize);
            }

        }
    }

    /**
     * Rejects small images: a user image needs both sides at least 268, and a team image at least
     * 400 wide and 218 high. Otherwise it fits the zoom to the crop frame: for an 800 by 600
     * landscape image and a frame 299 high, scale is (299 + 1) / 600 = 0.5, giving medium 1.0 and
     * maximum 1.5.
     */
    private void showPreview() {
        Bitmap bitmap = loadBitmap(imageUri);
        Drawable image = new BitmapDrawable(getResources(), bitmap);
        int height = image.getIntrinsicHeight();
        int width = image.getIntrinsicWidth();

        if (entityType == EntityType.USER && (height < 268 || width < 268)) {
            messageDialog.showErrorText(getString(R.string.profile_upload_size_too_small));
        } else if (entityType == EntityType.TEAM && (height < 218 || width < 400)) {
            messageDialog.showErrorText(getString(R.string.teamprofile_upload_size_too_small));
        } else {
            float cWidth = Edge.getWidth();
            float cHeight = Edge.getHeight();
            // A landscape or square image is fitted by height and a portrait image by width, so
            // the shorter side spans the frame plus one pixel.
            if (height <= width) {
                scale = (cHeight + 1.0f) / height;
            } else if (width < height) {
                scale = (cWidth + 1.0f) / width;
            }
            photoView.setMaximumScale(scale * 3);
            photoView.setMediumScale(scale * 2);
            photoView.setMinimumScale(scale);
            photoView.setImageDrawable(image);
            photoView.setScale(scale);

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) moveResizeText.getLayoutParams();
            // Places the hint text 20 pixels below the crop frame's bottom edge.
            layoutParams.setMargins(0, Math.round(Edge.BOTTOM.getCoordinate()) + 20, 0, 0);
            moveResizeText.setLayoutParams(layoutParams);

            // Done becomes usable only on this branch, so a rejected image leaves it disabled.
            doneButton.setEnabled(true);
        }
    }

    /**
     * Renders the PhotoView as currently zoomed and panned into an RGB_565 bitmap the size of the
     * view, so cropping works in on-screen pixels.
     */
    private Bitmap captureScreen() {
        Bitmap bitmap = Bitmap.createBitmap(photoView.getWidth(), photoView.getHeight(), Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        photoView.draw(canvas);
        return bitmap;
    }

    /**
     * Maps the crop frame edges into the captured bitmap's coordinates by subtracting the
     * displayed image's offset and multiplying by the bitmap-to-display ratio in each axis. The
     * result keeps the frame's on-screen pixel size at a ratio of 1.
     */
    public Bitmap cropBitmap() {
        Bitmap bitmap = captureScreen();
        Rect displayedImageRect = ImageViewUtil.getBitmapRectCenterInside(bitmap, photoView);
        float widthScale = (float) bitmap.getWidth() / displayedImageRect.width();
        float heightScale = (float) bitmap.getHeight() / displayedImageRect.height();

        //Read the rectangle position
        Rect rect = new Rect();
        rect.left = (int) ((Edge.LEFT.getCoordinate() - displayedImageRect.left) * widthScale);
        rect.top = (int) ((Edge.TOP.getCoordinate() - displayedImageRect.top) * heightScale);

        // Size of the crop area
        float cropWidth = Edge.getWidth();
        float cropHeight = Edge.getHeight();

        // Crop the selected area from the bitmap.
        int x_width = (int) (widthScale * cropWidth);
        int y_height = (int) (heightScale * cropHeight);
        return Bitmap.createBitmap(bitmap, rect.left, rect.top, x_width, y_height);

    }

    /**
     * Decodes in two passes: the first pass reads only the size, and the second decodes with a
     * power-of-two sample size. For a 4000 by 3000 image, 1024 / 4000 = 0.256 and log(0.256) /
     * log(0.5) is about 1.97, which rounds to 2, so inSampleSize is 4 and the bitmap is 1000 by
     * 750. Because of the rounding, a 2800-pixel side gives a sample size of 2 and stays at 1400.
     */
    private Bitmap loadBitmap(Uri imageUri) {

        Bitmap bitmap = null;
        try {

            //image size measuring
            InputStream in = contentResolver.openInputStream(imageUri);
            BitmapFactory.Options option = new BitmapFactory.Options();
            // Only the bounds are filled in on this pass, so the stream is closed and reopened for
            // the real decode.
            option.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, option);
            in.close();

            int scale = 1;
            //is image size greater than our setting image size
            if (option.outHeight > MAX_IMAGE_DIMENSION ||
                    option.outWidth > MAX_IMAGE_DIMENSION) {
                scale = (int) Math.pow(2, (int) Math.round(Math.log(MAX_IMAGE_DIMENSION /
                        (double) Math.max(option.outHeight, option.outWidth)) / Math.log(0.5)));
            }


            //Decode bitmap with scale size
            option = new BitmapFactory.Options();
            option.inSampleSize = scale;
            in = contentResolver.openInputStream(imageUri);
            bitmap = BitmapFactory.decodeStream(in, null, option);
            in.close();


            //Check image orientation
            ExifInterface exif;
            // For gallery picked pictures the file path is retrieved differently as compared to camera captured pictures.
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            // For MediaStore Uris the DATA column yields the file path that ExifInterface needs;
            // if the query returns no cursor or the lookup throws, the Uri's own path is used
            // instead, as for camera file Uris.
            Cursor cursor = getActivity().getContentResolver().query(imageUri,
                    filePathColumn, null, null, null);
            if (cursor != null) {
                try {
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    String picturePath = cursor.getString(columnIndex);
                    File mFile = new File(picturePath);
                    cursor.close();
                    exif = new ExifInterface(mFile.getAbsolutePath());
                } catch (Exception e) {
                    cursor.close();
                    exif = new ExifInterface(imageUri.getPath());
                }
            } else {
                exif = new ExifInterface(imageUri.getPath());
            }


            int rotation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            // Only the 90, 180 and 270 orientations lead to rotation; normal, undefined and
            // mirrored orientations keep the decoded bitmap as is.
            int rotationInDegrees = 0;
            if (rotation == ExifInterface.ORIENTATION_ROTATE_90) {
                rotationInDegrees = 90;
            }
            else if (rotation == ExifInterface.ORIENTATION_ROTATE_180) {
                rotationInDegrees = 180;
            }
            else if (rotation == ExifInterface.ORIENTATION_ROTATE_270) {
                rotationInDegrees = 270;
            }

            Bitmap rotatedBitmap;
            switch (rotation) {
                case ExifInterface.ORIENTATION_NORMAL:
                    rotatedBitmap = bitmap;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotatedBitmap = rotateBitmap(bitmap, rotationInDegrees);
                    // Rotation with a non-identity matrix returns a new bitmap, so the unrotated
                    // one is released.
                    bitmap.recycle();
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotatedBitmap = rotateBitmap(bitmap, rotationInDegrees);
                    bitmap.recycle();
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotatedBitmap = rotateBitmap(bitmap, rotationInDegrees);
                    bitmap.recycle();
                    break;
                default:
                    rotatedBitmap = bitmap;
            }

            return rotatedBitmap;

        } catch (FileNotFoundException e) {
            ImageCropLog.logException(e);
        } catch (IOException e) {
            ImageCropLog.logException(e);
        }

        return null;
    }

    /**
     * Rotates about the origin, and createBitmap sizes the result to the rotated bounds, so 90 and
     * 270 swap width and height; the filter flag smooths the resampling.
     */
    private Bitmap rotateBitmap(Bitmap source, float angle)
    {
        Matrix matrix = new Matrix();
        matrix.preRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        // The camera button does nothing on devices without the camera feature; Done sets
        // uploading before saving, so repeated taps are ignored until the flag is cleared.
        switch (v.getId()) {
            case R.id.btnFromGallery:
                imagePicker.pickFile();
                break;
            case R.id.btnRetakePic:
                if(getActivity().getPackageManager().hasSystemFeature(
                        PackageManager.FEATURE_CAMERA)) {
                    imagePicker.takePhoto();
                }
                break;
            case R.id.btnDone:
                if(uploading == false) {
                    uploading = true;
                    saveAndUpload();
                }
                break;
        }
    }

    /**
     * Handles the reply to a user image upload and issues the follow-up profile update.
     */
    private class UserUploadCallback implements ResponseCallback {

        @Override
        public void onError(Object object) {
            ApiError error = (ApiError)object;
            handleError(error);
        }

        @Override
        public void onSuccess(Object object) {
            final JSONObject json = (JSONObject)object;
            handleSuccess(json);
        }

        /**
         * Reads file_entry_uid and image_url from the reply, fetches only the remote image's
         * header to learn its size, then calls updateProfileImage with "0||0" and "width||height",
         * for example "512||512".
         */
        public void handleSuccess(JSONObject json) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            try {
                fileEntryUid = json.getString("file_entry_uid");
                progressDialog.show();
                try {
                    // The download runs on a worker thread because Android does not allow network
                    // access on the main thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            try{
                                java.net.URL url = new java.net.URL(json.getString("image_url"));
                                final String imagePath = json.getString("file_entry_uid");
                                URLConnection connection = url.openConnection();
                                connection.connect();
                                InputStream input = connection.getInputStream();
                                BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
                                bmpFactoryOptions.inJustDecodeBounds = true;

                                BitmapFactory.decodeStream(input, null, bmpFactoryOptions);
                                final int width = bmpFactoryOptions.outWidth;
                                final int height = bmpFactoryOptions.outHeight;
                                input.close();
                                // Returns to the UI thread before sending the follow-up request,
                                // whose callback dismisses dialogs and leaves the screen.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ApiRequests.updateProfileImage(imagePath, "0||0", width + "||" + height, getActivity(), new UploadResultCallback());

                                    }
                                });
                            } catch (Exception e) {
                                // Also reached when a missing JSON key or a network error stops
                                // the size lookup; showUploadFailed reports it on the UI thread.
                                uploading = false;
                                e.printStackTrace();
                                showUploadFailed();
                            }
                        }

                    }).start();
                } catch (Exception e) {
                    uploading = false;

                    e.printStackTrace();
                }

            } catch (JSONException e) {
                uploading = false;

                e.printStackTrace();
            }
        }

        /**
         * Dismisses the dialog, re-enables Done and shows the server's message.
         */
        public void handleError(ApiError error) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            uploading = false;
            messageDialog.showErrorMessage("ImageCropFragment", error.message);
        }
    }

    /**
     * Handles the reply to the profile update request shared by both entity types.
     */
    private class UploadResultCallback implements ResponseCallback {

        @Override
        public void onError(Object object) {
            ApiError error = (ApiError) object;
            handleError(error);
        }

        @Override
        public void onSuccess(Object object) {
            final JSONObject json = (JSONObject) object;
            handleSuccess(json);
        }

        public void handleSuccess(JSONObject json) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            try {

                // Only a non-empty value under key "0" of thumbnail_url counts as finished; it
                // clears uploading and leaves the screen through onBackPressed.
                JSONObject jsonObject = json.getJSONObject("thumbnail_url");
                String imageURL = jsonObject.optString("0");
                if (!TextUtils.isEmpty(imageURL)) {
                    uploading = false;
                    getActivity().onBackPressed();
                }

            } catch (Exception e) {
                // A missing thumbnail_url object lands here and re-enables Done without showing a
                // message.
                uploading = false;
                e.printStackTrace();
               
            }
        }

        public void handleError(ApiError error) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            uploading = false;
            messageDialog.showErrorMessage("ImageCropFragment", error.message);
        }
    }

    /**
     * Same two-step flow as UserUploadCallback, but the follow-up uses updateTeamProfileImage and
     * passes the team's uid, owner id and its other field.
     */
    private class TeamUploadCallback implements ResponseCallback {

        @Override
        public void onError(Object object) {
            ApiError error = (ApiError)object;
            handleError(error);
        }

        @Override
        public void onSuccess(Object object) {
            final JSONObject json = (JSONObject)object;
            handleSuccess(json);
        }

        public void handleSuccess(JSONObject json) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            try {
                fileEntryUid = json.getString("file_entry_uid");
                progressDialog.show();
                try {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            try{
                                java.net.URL url = new java.net.URL(json.getString("image_url"));
                                final String imagePath = json.getString("file_entry_uid");
                                URLConnection connection = url.openConnection();
                                connection.connect();
                                InputStream input = connection.getInputStream();
                                BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
                                bmpFactoryOptions.inJustDecodeBounds = true;

                                BitmapFactory.decodeStream(input, null, bmpFactoryOptions);
                                final int width = bmpFactoryOptions.outWidth;
                                final int height = bmpFactoryOptions.outHeight;
                                input.close();

                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // team is non-null here because this callback is only
                                        // created on the TEAM branch, which requires the "team"
                                        // argument.
                                        ApiRequests.updateTeamProfileImage(imagePath, "0||0", width + "||" + height, team.getUid(), team.getOwnerUserId(), team.getMagicWord(), getActivity(), new UploadResultCallback());

                                    }
                                });
                            } catch (Exception e) {
                                uploading = false;
                                e.printStackTrace();
                                showUploadFailed();
                            }
                        }

                    }).start();
                } catch (Exception e) {
                    uploading = false;

                    e.printStackTrace();
                }

            } catch (JSONException e) {
                uploading = false;

                e.printStackTrace();
            }
        }

        public void handleError(ApiError error) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            uploading = false;
            messageDialog.showErrorMessage("ImageCropFragment", error.message);
        }
    }

    /** From an upload thread: dismisses the progress dialog and shows the failure on the UI thread. */
    private void showUploadFailed() {
        // The activity is read once, so if the fragment is no longer attached, nothing is
        // dismissed or shown.
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    messageDialog.showErrorMessage("ImageCropFragment", "Unable to upload image.");
                }
            });
        }
    }
}
