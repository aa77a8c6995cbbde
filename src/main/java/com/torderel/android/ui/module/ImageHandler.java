/*
 * Turns each img tag into an object-replacement character covered by an image span. The span is
 * sized from the tag's width and height or the picture's own size, scaled by screen density and
 * capped at a maximum width. Cached pictures are used right away. Otherwise a placeholder is shown
 * while a GIF is fetched with OkHttp into byteArrayCache, or another image is requested through
 * the shared Volley ImageLoader. Every async completion calls the ImageReadyListener, so a later
 * pass over the same HTML finds the cached bytes, or finds the URL in uniqueStrings and draws the
 * broken image. Named images are also queued on messageDetail as MediaItems.
 */
package com.torderel.android.ui.module;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.equiis.collaborator.R;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.torderel.android.AppSettings;
import com.torderel.android.WBApplication;
import com.torderel.android.detail.ByteArrayCache;
import com.torderel.android.detail.GifTextView;
import com.torderel.android.detail.MessageDetail;
import com.torderel.android.detail.UniqueStringRegistry;
import com.torderel.android.detail.media.MediaItem;

import net.nightwhistler.htmlspanner.SpanStack;
import net.nightwhistler.htmlspanner.TagNodeHandler;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.htmlcleaner.TagNode;

import pl.droidsonroids.gif.GifDrawable;

public class ImageHandler extends TagNodeHandler {

    private String TAG = "WBImageHandler";
    private final Context context;
    private ImageLoadCallback imageCallback;
    private ImageLoader imageLoader;
    private final int maxWidth;
    private final float density;
    private ImageReadyListener listener;
    /**
     * Volley listener bound to a throwaway ImageView with no default or error image; used only for
     * loads already in the cache.
     */
    private ImageLoader.ImageListener loadHandle;
    /**
     * URLs whose load failed are added here; a URL found here is drawn as the broken image and is
     * not queued as media.
     */
    private UniqueStringRegistry uniqueStrings;
    private ByteArrayCache byteArrayCache;
    private final String magicWord;
    private final MessageDetail messageDetail;

    public ImageHandler(Context context, ImageReadyListener listener, int imgMaxSize,String magicWord, final MessageDetail messageDetail) {
        this.imageCallback = new ImageLoadCallback();
        this.imageLoader = WBApplication.getInstance().getImageLoader();
        this.uniqueStrings = UniqueStringRegistry.getInstance();
        this.context = context;
        loadHandle = ImageLoader.getImageListener(
                new ImageView(context), 0, 0);
        this.maxWidth = imgMaxSize;
        this.density = context.getResources().getDisplayMetrics().density;
        this.listener = listener;
        byteArrayCache = ByteArrayCache.getInstance();
        this.magicWord = magicWord;
        this.messageDetail = messageDetail;
    }

    @Override
    public void handleTagNode(TagNode node, SpannableStringBuilder builder,
                     int start, int end, SpanStack spanner) {
        String src = node.getAttributeByName("src");
        String height = node.getAttributeByName("height");
        String width = node.getAttributeByName("width");

        Drawable drawable = null;

        int startName = 0;
        int endName = 0;

        if (src != null) {
            // Replaces the {magic_word} placeholder with the constructor's value, or with the
            // current user's magicWord2 when none was given.
            src = src.replace("{magic_word}",magicWord != null ? magicWord : AppSettings.getCurrentUser().magicWord2);
            startName = src.lastIndexOf("/");
            endName = src.lastIndexOf(".");
        }

        String name = null;

        if (endName >= startName && endName != -1 && startName != -1) {
            name = src.substring(startName + 1, endName);
        }

        // Only a "px" suffix is removed; a missing attribute becomes "0", which later means the
        // picture's own size is used.
        if (height != null)
            height = height.replace("px", "");
        else
            height = "0";

        if (width != null)
            width = width.replace("px", "");
        else
            width = "0";

        if (!TextUtils.isEmpty(src)) {
            Bitmap bitmap = null;
            // A URL already recorded as failed shows the broken image at its own size, ignoring
            // the tag's dimensions.
            if(uniqueStrings.contains(src)) {
                drawable = context.getResources().getDrawable(R.drawable.img_broken);
                bitmap = ((BitmapDrawable) drawable).getBitmap();
                height = "0";
                width = "0";
            } else if("wbImgNotSynced".equals(src)) {
                drawable = context.getResources().getDrawable(R.drawable.img_not_synced);
                bitmap = ((BitmapDrawable) drawable).getBitmap();
                height = "0";
                width = "0";
            } else if(GifTextView.isGifUrl(src)) {
                final String url = src;
                byte[] input = byteArrayCache.get(url);

                // null means no earlier fetch of this URL has stored bytes yet.
                if(null == input) {
                    Request request = new Request.Builder()
                            .url(url)
                            .addHeader("Content-Type", "image/gif")
                            .build();

                    OkHttpClient client = new OkHttpClient();
                    // The request runs off the main thread; the listener is only called through a
                    // Handler on the main looper.
                    client.newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(Request request, IOException e) {
                            // Recording the failure makes the next pass draw the broken image
                            // instead of fetching again.
                            uniqueStrings.add(url);
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onImageReady();
                                }
                            });
                        }

                        @Override
                        public void onResponse(Response response) throws IOException {
                            // A non-2xx reply is recorded as a failure; either way the listener is
                            // notified once.
                            if (response.isSuccessful()) {
                                byte[] input = response.body().bytes();
                                byteArrayCache.put(url, input);
                            } else {
                                uniqueStrings.add(url);
                            }
                            Handler mainHandler = new Handler(Looper.getMainLooper());
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onImageReady();
                                }
                            });
                            response.body().close();
                        }
                    });

                    // Placeholder drawn until the bytes arrive and the text is rebuilt.
                    drawable = context.getResources().getDrawable(R.drawable.ic_next_white);
                    bitmap = ((BitmapDrawable) drawable).getBitmap();
                } else {
                    try {
                        GifDrawable gifDrawable = new GifDrawable(input);
                        drawable = gifDrawable;
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A decoding failure leaves the tag out entirely: nothing is appended or
                        // pushed.
                        return;
                    }
                }

            } else {
                // When imageLoader.isCached(src, 0, 0) is true, the bitmap is taken right away and a null
                // result leaves the tag out. Otherwise the load reports to imageCallback, and a
                // 1x1 placeholder fills the slot.
                if (imageLoader.isCached(src, 0, 0)) {
                    bitmap = imageLoader.get(src, loadHandle)
                            .getBitmap();
                    if (bitmap == null) {
                        return;
                    }

                    // Create the drawable and pass it to our ImageSpan
                    drawable = new BitmapDrawable(bitmap);
                } else {
                    // A new callback for each load, because each one must remember its own URL for
                    // error reporting.
                    imageCallback = new ImageLoadCallback();
                    imageCallback.setUrl(src);

                    imageLoader.get(src, imageCallback);
                    // Unless the tag gives both dimensions, the span stays 1x1 before density
                    // scaling.
                    drawable = context.getResources().getDrawable(R.drawable.img_1x1);
                    bitmap = ((BitmapDrawable) drawable).getBitmap();
                }
            }

            // Object replacement character that the pushed span covers.
            builder.append("\uFFFC");
            int newWidth = 0;
            int newHeight = 0;
            if(drawable instanceof GifDrawable) {
                ((GifDrawable) drawable).start();
                newWidth = ((GifDrawable) drawable).getIntrinsicWidth();
                newHeight = ((GifDrawable) drawable).getIntrinsicHeight();
            } else {
                newWidth = bitmap.getWidth();
                newHeight = bitmap.getHeight();
            }
            // Tag dimensions are used only when both are present and non-zero; one alone is
            // ignored.
            if ( !TextUtils.isEmpty(width) && !TextUtils.isEmpty(height) && !width.equals("0") && !height.equals("0")) {
                newWidth = Integer.parseInt(width);
                newHeight = Integer.parseInt(height);
            }

            // Compound assignment truncates to int, e.g. 101 at density 1.5 gives 151.
            newHeight *= density;
            newWidth *= density;

            int maxWidth = this.maxWidth;
            // On Android release 6.0 the width cap is 8 dp narrower.
            if("6.0".equals(Build.VERSION.RELEASE) || "6.0.0".equals(Build.VERSION.RELEASE)) {
                maxWidth -= 8.0f * density;
            }

            // Height is scaled by the same ratio, e.g. 800x400 with a 400 cap becomes 400x200.
            if (newWidth > maxWidth) {
                newHeight = (int) ((float) newHeight
                        * ((float) maxWidth / newWidth));
                newWidth = maxWidth;
            }

            TagNode parent = node.getParent();
            // Inside a table cell, both sides are divided by the number of child nodes of the
            // cell's parent, e.g. 600 wide with 3 children gives 200.
            if(parent.toString().equals("td")) {
                int divisor = parent.getParent().getAllChildren().size();
                newWidth = newWidth / divisor;
                newHeight = newHeight / divisor;
            }

            // These bounds set the span's width and line height in LoadedImageSpan.getSize.
            drawable.setBounds(0, 0, newWidth, newHeight);

            // Failed URLs, including ones drawn as broken above, are not queued as media.
            if(uniqueStrings.contains(src))
                name = null;

            if(!TextUtils.isEmpty(name)) {
                // Queued with the tag's raw height and width strings, before the px removal.
                MediaItem item = new MediaItem(name, src, node.getAttributeByName("height"), node.getAttributeByName("width"));
                messageDetail.addPending(item);
            }
            spanner.pushSpan(new LoadedImageSpan(drawable, src,name),
                    start, builder.length());
        }
    }

    /**
     * ImageSpan that exposes its source URL and derived name, and makes its line as tall as the
     * drawable.
     */
    public class LoadedImageSpan extends ImageSpan {

        private WeakReference<Drawable> drawableRef;
        private String source;
        private String name;
        private int savedDescent = 0;

        public LoadedImageSpan(Drawable d, String source,String name) {
            super(d);
            this.source = source;
            this.name = name;
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end,
                           Paint.FontMetricsInt fm) {
            Drawable d = loadDrawable();
            Rect rect = d.getBounds();

            // The extra height goes below the baseline. Example: bounds bottom 100, descent 10,
            // ascent -40 gives descentOffset 50, descent and bottom 60, ascent and top -40. When
            // the drawable is shorter than the text, the values kept from an earlier call
            // (initially 0) are reused.
            if (fm != null) {
                if(rect.bottom - (fm.descent - fm.ascent)  >= 0) {
                    savedDescent = fm.descent;
                    descentOffset = rect.bottom - (fm.descent - fm.ascent);
                }
                fm.descent = descentOffset + savedDescent;
                fm.bottom = fm.descent;

                fm.ascent = -rect.bottom + fm.descent;
                fm.top = fm.ascent ;
            }

            // The span's width is the drawable's right bound from setBounds.
            return rect.right;
        }

        private int descentOffset = 0;

        /**
         * Holds the drawable only weakly and asks ImageSpan.getDrawable again once it has been
         * collected.
         */
        private Drawable loadDrawable() {
            Drawable drawable = null;
            if (drawableRef != null) {
                drawable = drawableRef.get();
            }

            if (drawable == null) {
                drawable = getDrawable();
                drawableRef = new WeakReference<Drawable>(drawable);
            }

            return drawable;
        }

        @Override
        public String getSource() {
            return this.source;
        }

        public String getName() {
            return this.name;
        }
    }

    /**
     * Volley listener for one uncached URL; setUrl must be called before the request, or an error
     * response throws.
     */
    private class ImageLoadCallback implements ImageLoader.ImageListener {
        private String url;

        public void setUrl(String url) {
            this.url = url;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            if(url == null) {
                throw new IllegalStateException("url must not null");
            }
            uniqueStrings.add(url);
            listener.onImageReady();
        }

        @Override
        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
            // Only a response whose getBitmap() is non-null triggers a redraw.
            if (null != response.getBitmap()) {
                listener.onImageReady();
            }
        }
    }

    public interface ImageReadyListener {

        /**
         * Called when an image from a HTML img tag has finished loading or
         * failed to load, so the text can be redrawn.
         */
        void onImageReady();
    }
}
