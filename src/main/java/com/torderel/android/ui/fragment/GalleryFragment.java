/*
 * Shows a swipeable gallery of image URLs in a HackyViewPager, with previous and next buttons and
 * menu actions that save or share the visible image. loadContent fills imageUrls in one of two
 * ways: from a single_url extra, or from an image list request whose callback reverses the
 * server's order and jumps to the page whose uid matches image_id. Save and share first check the
 * external storage permission; when a request is needed, pendingAction records which action to
 * resume in onRequestPermissionsResult. Both actions fetch the current page's image through
 * Volley's ImageLoader and insert the bitmap into the media store. A shared copy is deleted again
 * when the chooser returns.
 */
package com.torderel.android.ui.fragment;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.equiis.collaborator.R;
import com.torderel.android.ServerTime;
import com.torderel.android.WBApplication;
import com.torderel.android.adapter.UrlPagerAdapter;
import com.torderel.android.api.ApiRequests;
import com.torderel.android.api.ErrorLogger;
import com.torderel.android.api.ResponseCallback;
import com.torderel.android.model.ApiError;
import com.torderel.android.ui.view.HackyViewPager;
import com.torderel.android.ui.view.SnackbarHelper;
import com.torderel.android.util.UtilityFunctions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends SimpleListFragment and overrides its loadContent; setHasMore is called with true after
 * each successful fill, save or share, and with false after each failure.
 */
public class GalleryFragment extends SimpleListFragment {

    @BindView(R.id.vp_gallery)
    HackyViewPager galley;
    @BindView(R.id.b_next)
    Button next;
    @BindView(R.id.b_prev)
    Button prev;

    /**
     * Page URLs in display order; save and share use the pager's current item directly as an index
     * into this list.
     */
    private ArrayList<String> imageUrls;

    private UrlPagerAdapter adapter3;
    private com.android.volley.toolbox.ImageLoader imageLoader;
    private SnackbarHelper messageHelper;

    View rootView2;
    /**
     * Which action to resume after a permission request: 0 for share, 1 for save.
     * onRequestPermissionsResult treats any value other than 0 as save.
     */
    private int pendingAction;

    private String imageId;
    private String messageUid;
    private String ownerMagicWord;

    @BindView(R.id.vg_navigation_button)
    ViewGroup navigationButtons;

    private String singleUrl;
    private String shareImageName = "wb_shareimage";
    /**
     * Holds the media store row inserted most recently by either share or save; onActivityResult
     * deletes it when the share chooser returns.
     */
    private Uri sharedImageUri;

    /**
     * Request code for the share chooser, kept distinct from the permission request code 1 handled
     * in onRequestPermissionsResult.
     */
    private int shareRequestCode = 10011;
    int permissionState;

    @OnClick(R.id.b_next)
    void next(final Button button) {
        // Moves one page forward unless the pager is empty or already on the last page. Because
        // the last page is excluded, the modulo never wraps: with 3 pages, page 1 goes to 2 and
        // page 2 stays put.
        final int size = adapter3.getCount();
        if ((size > 0) && (galley.getCurrentItem() != size - 1)) {
            galley.setCurrentItem((galley.getCurrentItem() + 1) % size);
        }
    }

    @OnClick(R.id.b_prev)
    void prev(final Button button) {
        // Adding size before subtracting keeps the value non-negative. Because page 0 is excluded,
        // the result is just the previous page: with 3 pages, (2 + 3 - 1) % 3 = 1.
        final int size = adapter3.getCount();
        if ((size > 0) && (galley.getCurrentItem() != 0)) {
            galley.setCurrentItem((galley.getCurrentItem() + size - 1) % size);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The shared image was only inserted into the media store for the chooser; remove it again
        if(requestCode == shareRequestCode) {
            // Runs for any result code, so the inserted copy is removed whether or not the user
            // finished sharing.
            getActivity().getContentResolver().delete(sharedImageUri, null, null);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the save and share items never
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView2 = inflater.inflate(R.layout.fragment_gallery, null);
        ButterKnife.bind(this, rootView2);
        // These extras feed the image list request in loadContent. When single_url is present, it
        // replaces that request.
        imageId = getActivity().getIntent().getStringExtra("image_id");
        messageUid = getActivity().getIntent().getStringExtra("message_uid");
        ownerMagicWord = getActivity().getIntent().getStringExtra("owner_witty_magic_word");
        singleUrl = getActivity().getIntent().getStringExtra("single_url");
        // init attaches the adapter and page listener to the bound pager and buttons, so it has to
        // run after ButterKnife.bind.
        init();
        return rootView2;
    }

    private void init() {
        messageHelper = new SnackbarHelper(getActivity());
        imageUrls = new ArrayList<>();
        // imageUrls is handed to the adapter, and every later change to it in this class is
        // followed by notifyDataSetChanged.
        adapter3 = new UrlPagerAdapter(getFragmentManager(), this.imageUrls);
        galley.setAdapter(adapter3);
        imageLoader = WBApplication.getInstance().getImageLoader();

        galley.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // These run from onPageScrolled, which also fires during a drag, so the buttons
                // and title follow the leftmost visible page. Next is disabled on the last page
                // and prev on the first.
                next.setEnabled(adapter3.getCount() - 1 != position);
                prev.setEnabled(position != 0);

                updateTitle(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
            }
        });

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.gallery_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_save:
                // Remembered so that a permission granted later resumes the save.
                pendingAction = 1;
                permissionState = android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                // On Marshmallow and later, a missing storage permission is requested and the
                // switch exits, so the save then runs only from onRequestPermissionsResult. On
                // earlier versions, or when the permission is already granted, control reaches
                // updateViewState directly.
                if(UtilityFunctions.isAtLeastMarshmallow()) {
                    if (!UtilityFunctions.isAtLeastMarshmallow() || permissionState != PackageManager.PERMISSION_GRANTED) {
                        // When the system reports that a rationale is due, the request waits
                        // behind an indefinite Snackbar whose OK action asks for the permission.
                        if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            Snackbar.make(rootView2, R.string.permission_download_file_rationale, Snackbar.LENGTH_INDEFINITE)
                                    .setAction(R.string.ok, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                                        }
                                    })
                                    .show();
                        } else {
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                        }
                        break;
                    }
                }
                updateViewState();
                break;
            case R.id.action_share:
                // Follows the same permission flow as save before calling resetFooterHeight.
                pendingAction = 0;
                permissionState = android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if(UtilityFunctions.isAtLeastMarshmallow()) {
                    if (!UtilityFunctions.isAtLeastMarshmallow() || permissionState != PackageManager.PERMISSION_GRANTED) {
                        if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            Snackbar.make(rootView2, R.string.permission_download_file_rationale, Snackbar.LENGTH_INDEFINITE)
                                    .setAction(R.string.ok, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                                        }
                                    })
                                    .show();
                        } else {
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                        }
                        break;
                    }
                }
                resetFooterHeight();
                break;
            default:
                break;
        }
        // Returns false for every item, including the ones handled above.
        return false;
    }

    /**
     * Loads the current page's image and offers it through a share chooser. Does nothing while
     * the list is empty.
     */
    private void resetFooterHeight() {
        if (imageUrls.isEmpty()) {
            return;
        }
        com.android.volley.toolbox.ImageLoader.ImageListener listener =
                new com.android.volley.toolbox.ImageLoader.ImageListener() {

                    @Override
                    public void onResponse(com.android.volley.toolbox.ImageLoader.ImageContainer response, boolean isImmediate) {
                        Bitmap photo = response.getBitmap();

                        // Volley's ImageLoader calls onResponse immediately with a null bitmap
                        // when the image is not cached, then calls it again once the image loads.
                        // The null check acts only on the delivered bitmap, and the getActivity
                        // check skips the work once the fragment is detached.
                        if (photo != null && getActivity() != null) {
                            Intent share = new Intent(Intent.ACTION_SEND);
                            // insertImage returns the new row's URI as a string; it is kept so
                            // onActivityResult can delete this temporary copy.
                            String path = MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), photo, shareImageName, null);
                            sharedImageUri = Uri.parse(path);
                            share.putExtra(Intent.EXTRA_STREAM, sharedImageUri);
                            share.setType("image/*");
                            // Started for a result with shareRequestCode, so the chooser's return
                            // triggers the cleanup in onActivityResult.
                            startActivityForResult(Intent.createChooser(share, "Share Image"), shareRequestCode);
                            setHasMore(true);
                        }
                    }
                    @Override
                    public void onErrorResponse(com.android.volley.VolleyError error) {
                        setHasMore(false);
                        messageHelper.showErrorResponse(ErrorLogger.toApiError(error));
                    }
                };
        // Reads the current item when the call runs. After a permission prompt, that is the page
        // showing when the grant arrives, not the page showing when the menu was tapped.
        imageLoader.get(imageUrls.get(galley.getCurrentItem()), listener);
    }

    /**
     * Loads the current page's image and keeps it in the media store under a timestamped title.
     * Like sharing, this does nothing while the list is empty.
     */
    private void updateViewState() {
        if (imageUrls.isEmpty()) {
            return;
        }
        com.android.volley.toolbox.ImageLoader.ImageListener listener =
                new com.android.volley.toolbox.ImageLoader.ImageListener() {

                    @Override
                    public void onResponse(com.android.volley.toolbox.ImageLoader.ImageContainer response, boolean isImmediate) {
                        Bitmap photo = response.getBitmap();

                        if (photo != null && getActivity() != null) {
                            // Unlike a shared copy, the saved copy gets a timestamped title from
                            // finishLoading and is not deleted later, though its URI still
                            // replaces sharedImageUri.
                            String path = MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), photo, finishLoading(), null);
                            sharedImageUri = Uri.parse(path);
                            setHasMore(true);
                            messageHelper.showSuccess(getString(R.string.inline_image_save_success));
                        }
                    }

                    @Override
                    public void onErrorResponse(com.android.volley.VolleyError error) {
                        setHasMore(false);
                        messageHelper.showErrorResponse(ErrorLogger.toApiError(error));
                    }
                };
        imageLoader.get(imageUrls.get(galley.getCurrentItem()), listener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1 is the storage permission asked for by both menu actions, and
        // pendingAction picks which action to resume. Any other code goes to the superclass.
        if(requestCode == 1) {
            // Only a single granted result counts. A denial, or an empty result array such as an
            // interrupted request returns, shows the not-granted message.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if(pendingAction == 0) {
                    resetFooterHeight();
                } else {
                    updateViewState();
                }
            } else {
                Snackbar.make(rootView2, R.string.permissions_not_granted, Snackbar.LENGTH_SHORT).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /*
     * @return a timestamped title for a saved image.
     */
    private String finishLoading() {
        // Produces WB_JPEG_ followed by an eight-digit date, an underscore and a six-digit time.
        // The time comes from ServerTime.getServerDate() and is formatted in the default time
        // zone.
        SimpleDateFormat timeStampFormat = new SimpleDateFormat(
                "yyyyMMdd_HHmmss");
        return "WB_" + "JPEG_"
                + timeStampFormat.format(ServerTime.getServerDate());
    }

    @Override
    protected void loadContent() {
        // Without a single_url extra, the list is requested using the message uid, image id and
        // owner_witty_magic_word extras, and the result arrives in FileListCallback.
        if(singleUrl == null) {
            ApiRequests.getImageList(getActivity(), messageUid, imageId, new FileListCallback(), ownerMagicWord);
        } else {
            // A single URL needs no paging, so the prev and next buttons are hidden and one page
            // is shown without any request.
            navigationButtons.setVisibility(View.GONE);
            imageUrls.add(singleUrl);
            adapter3.notifyDataSetChanged();
            setHasMore(true);
        }
    }

    /**
     * Errors arrive as ApiError and successes as a JSONObject, matching the casts below.
     */
    private class FileListCallback implements ResponseCallback {

        @Override
        public void onError(Object response) {
            showError((ApiError) response);
        }

        @Override
        public void onSuccess(Object response) {
            loadFileList((JSONObject) response);
        }

        public void loadFileList(JSONObject response) {
            try {
                // A missing key or field throws JSONException, which ends the loop and lands in
                // the catch below.
                final JSONObject list = response.getJSONObject("file_entry_list");
                imageUrls.clear();
                int position = 0;
                // Entries are keyed by index; they are shown in reverse order
                for(int i = list.length() - 1; i >= 0; i--) {
                    JSONObject file = list.getJSONObject(i + "");
                    imageUrls.add(file.getString("thumbnail_url"));
                    if(file.getString("uid").equals(imageId)) {
                        // Key i lands at page n-1-i: with 3 entries, a match at key "0" is page 2.
                        // With no match the gallery opens on page 0. With several matches the
                        // lowest key wins, because it is visited last.
                        position = list.length() - 1 - i;
                    }
                }
                adapter3.notifyDataSetChanged();
                // Jumps without animation, and only after notifyDataSetChanged has given the pager
                // the new page count.
                galley.setCurrentItem(position, false);
                setHasMore(true);
            } catch (JSONException e) {
                // The adapter is still notified, because imageUrls was already cleared and may
                // hold entries added before the failure.
                adapter3.notifyDataSetChanged();
                setHasMore(false);
                messageHelper.showError(R.string.error_message_title, "No images found");
                e.printStackTrace();
            }
        }

        public void showError(ApiError response) {
            setHasMore(false);
            messageHelper.showErrorResponse(response);
        }
    }

    public void updateTitle(int position) {
        // With 5 images at position 1 the title reads "2 of 5 Images"; with zero or one image it
        // reads just "Image".
        if (imageUrls.size() > 1) {
            getActivity().setTitle((position + 1) + " of " + imageUrls.size() + " Images");
        } else
            getActivity().setTitle("Image");
    }
}
