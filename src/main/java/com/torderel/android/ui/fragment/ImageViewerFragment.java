/*
 * Shows one image from a URL in a zoomable PhotoView, with SimpleListFragment's loadContent doing
 * the fetch. GIF URLs, as judged by GifTextView.isGifUrl, come from the shared ByteArrayCache when
 * present; otherwise they are downloaded with OkHttp, decoded into a GifDrawable off the UI thread
 * and cached. Other URLs go through the application's Volley ImageLoader. The outcome is reported
 * to the base class with setHasMore(true) on success or setHasMore(false) with a snackbar error on
 * failure. loadContent uses fields set in onCreateView, so it cannot run before the view exists.
 */
package com.torderel.android.ui.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.equiis.collaborator.R;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.torderel.android.WBApplication;
import com.torderel.android.api.ErrorLogger;
import com.torderel.android.detail.ByteArrayCache;
import com.torderel.android.detail.GifTextView;
import com.torderel.android.ui.view.SnackbarHelper;

import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;
import uk.co.senab.photoview.PhotoView;

public class ImageViewerFragment extends SimpleListFragment {

    private SnackbarHelper statusView;
    private ByteArrayCache imageCache;
    private String imageUrl;
    private ImageLoader imageLoader;
    private PhotoView imageView;

    /**
     * Use this instead of the constructor: the URL is stored under "url" in the arguments, which
     * onCreate reads back and which survive fragment recreation.
     */
    public static ImageViewerFragment newInstance(final String url) {
        ImageViewerFragment fragment = new ImageViewerFragment();
        final Bundle args = new Bundle();
        args.putString("url", url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageUrl = getArguments().getString("url");
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the root layout params from the XML are not resolved
        // against any container.
        View view = inflater.inflate(R.layout.fragment_image_loader, null);
        imageView = (PhotoView) view.findViewById(R.id.iv_image_view_image_scale);
        imageLoader = WBApplication.getInstance().getImageLoader();
        statusView = new SnackbarHelper(getActivity());
        imageCache = ByteArrayCache.getInstance();
        return  view;
    }

    @Override
    protected void loadContent() {
        if (GifTextView.isGifUrl(imageUrl)) {
            // Cache hit: the stored bytes are decoded on the current thread and the network is
            // skipped.
            byte[] array = imageCache.get(imageUrl);
            if (array != null) {
                try {
                    imageView.setImageDrawable(new GifDrawable(array));
                } catch (final IOException e) {
                    e.printStackTrace();
                } finally {
                    // Sits in finally, so setHasMore(true) runs whether or not the cached bytes
                    // decode.
                    setHasMore(true);
                }
            } else {
                final OkHttpClient client = new OkHttpClient();
                final Request request = new Request.Builder()
                        .url(imageUrl)
                        .addHeader("Content-Type", "image/gif")
                        .build();
                // enqueue runs the call asynchronously, so both callbacks arrive on an OkHttp
                // background thread, not the main thread.
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(final Request request, final IOException e) {
                        // Posted to the image view so the UI changes run on the main thread.
                        imageView.post(new Runnable() {
                            @Override
                            public void run() {
                                setHasMore(false);
                                statusView.showErrorText("Something went wrong!");
                            }
                        });
                    }

                    @Override
                    public void onResponse(final Response response) throws IOException {
                        // The whole body is read into memory because both GifDrawable and the
                        // cache take a complete byte array.
                        final byte[] bytes = response.body().bytes();
                        // Decoding runs off the UI thread. If it throws, nothing is cached and
                        // the failure is reported like a network error.
                        final GifDrawable drawable;
                        try {
                            drawable = new GifDrawable(bytes);
                        } catch (final IOException e) {
                            onFailure(response.request(), e);
                            return;
                        }
                        imageView.post(new Runnable() {
                            @Override
                            public void run() {
                                imageView.setImageDrawable(drawable);
                                // Stored only after a successful decode, so the next load of this
                                // URL takes the cache-hit branch above.
                                imageCache.put(imageUrl, bytes);
                                setHasMore(true);
                            }
                        });
                        // The bytes were read before this point, so closing the body does not
                        // affect the posted runnable.
                        response.body().close();
                    }
                });
            }
        } else {
            // Volley may call onResponse first with isImmediate true and a null bitmap when the
            // image is not cached, then again with the bitmap once loaded; the null check skips
            // that first call.
            imageLoader.get(imageUrl, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(final ImageLoader.ImageContainer response, final boolean isImmediate) {
                    final Bitmap bitmap = response.getBitmap();
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                        setHasMore(true);
                    }
                }

                @Override
                public void onErrorResponse(final VolleyError error) {
                    setHasMore(false);
                    // ErrorLogger.toApiError converts the Volley error so its message can be shown
                    // in the snackbar.
                    statusView.showErrorText(ErrorLogger.toApiError(error).message);
                }
            });
        }
    }

}
