/*
 * Binds a list of FileItem attachments to list rows, each showing a remote thumbnail or an icon
 * chosen by file extension, the name, the size label and the upload state. getView reads each
 * item's progress to pick one of three looks: finished (100), failed (-1, with a retry button) or
 * in flight (bar filled to the value). Delete and retry taps are passed back by row position to
 * listeners the owner registers. updateProgress lets the owner move one row's bar without
 * rebinding the whole list. The showProgress flag, fixed at construction, shows or hides the
 * progress area and delete button for every row.
 */
package com.torderel.android.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.equiis.collaborator.R;
import com.torderel.android.WBApplication;
import com.torderel.android.model.FileItem;
import com.torderel.android.ui.view.ThumbnailImageView;
import com.torderel.android.util.UtilityFunctions;

import java.util.ArrayList;
import java.util.HashMap;

public class AttachmentsAdapter extends BaseAdapter
{
    private final String TAG = "WBAttachmentsAdapter";

    /**
     * Caches the child views of one inflated row; it is stored as the row's tag so that a recycled
     * row skips the findViewById lookups.
     */
    public static class AttachmentViewHolder
    {
        ThumbnailImageView thumbnail;
        TextView name;
        TextView size;
        ImageView deleteButton;
        ProgressBar progressBar;
        ImageView retryButton;
        RelativeLayout progressLayout;
    }

    private Context context;
    private ArrayList<FileItem> attachments;
    private int layoutResId;
    private com.android.volley.toolbox.ImageLoader imageLoader;
    private OnDeleteListener deleteListener;
    /**
     * Set once by the constructor; when false, every row hides its progress layout and delete
     * button, whatever the item's progress.
     */
    private boolean showProgress;
    private OnRetryListener retryListener;

    /**
     * Maps a lowercase, trimmed file type to its icon drawable; getView falls back to ic_unknown
     * for any type not present. Several types share an icon, such as csv, ods and the xls family.
     * Keys with a dot, like tar.gz, match only when the item's file type is exactly that string.
     */
    public static HashMap<String, Integer> EXTENSION_ICONS = new HashMap<String, Integer>();

    static
    {
        EXTENSION_ICONS.put("ai", R.drawable.ic_ai);
        EXTENSION_ICONS.put("asm", R.drawable.ic_asm);
        EXTENSION_ICONS.put("avi", R.drawable.ic_avi);
        EXTENSION_ICONS.put("blank", R.drawable.ic_blank);
        EXTENSION_ICONS.put("bmp", R.drawable.ic_bmp);
        EXTENSION_ICONS.put("c", R.drawable.ic_c);
        EXTENSION_ICONS.put("cpp", R.drawable.ic_cpp);
        EXTENSION_ICONS.put("cs", R.drawable.ic_csharph);
        EXTENSION_ICONS.put("csv", R.drawable.ic_xls);
        EXTENSION_ICONS.put("cdr", R.drawable.ic_cdr);
        EXTENSION_ICONS.put("db", R.drawable.ic_db);
        EXTENSION_ICONS.put("doc", R.drawable.ic_doc);
        EXTENSION_ICONS.put("docm", R.drawable.ic_doc);
        EXTENSION_ICONS.put("docx", R.drawable.ic_docx);
        EXTENSION_ICONS.put("dot", R.drawable.ic_doc);
        EXTENSION_ICONS.put("dotx", R.drawable.ic_doc);
        EXTENSION_ICONS.put("dwf", R.drawable.ic_dwf);
        EXTENSION_ICONS.put("dxf", R.drawable.ic_dxf);
        EXTENSION_ICONS.put("eps", R.drawable.ic_eps);
        EXTENSION_ICONS.put("flv", R.drawable.ic_flv);
        EXTENSION_ICONS.put("folder", R.drawable.ic_folder);
        EXTENSION_ICONS.put("gif", R.drawable.ic_gif);
        EXTENSION_ICONS.put("h", R.drawable.ic_h);
        EXTENSION_ICONS.put("ico", R.drawable.ic_ico);
        EXTENSION_ICONS.put("igs", R.drawable.ic_igs);
        EXTENSION_ICONS.put("jpeg", R.drawable.ic_jpeg);
        EXTENSION_ICONS.put("jpg", R.drawable.ic_jpeg);
        EXTENSION_ICONS.put("jpe", R.drawable.ic_jpeg);
        EXTENSION_ICONS.put("jfif", R.drawable.ic_jpeg);
        EXTENSION_ICONS.put("js", R.drawable.ic_js);
        EXTENSION_ICONS.put("m4a", R.drawable.ic_m4a);
        EXTENSION_ICONS.put("mov", R.drawable.ic_mov);
        EXTENSION_ICONS.put("mp3", R.drawable.ic_mp3);
        EXTENSION_ICONS.put("mp4", R.drawable.ic_mp4);
        EXTENSION_ICONS.put("mpg", R.drawable.ic_mpg);
        EXTENSION_ICONS.put("mpeg", R.drawable.ic_mpg);
        EXTENSION_ICONS.put("ods", R.drawable.ic_xls);
        EXTENSION_ICONS.put("one", R.drawable.ic_one);
        EXTENSION_ICONS.put("pdf", R.drawable.ic_pdf);
        EXTENSION_ICONS.put("php", R.drawable.ic_php);
        EXTENSION_ICONS.put("png", R.drawable.ic_png);
        EXTENSION_ICONS.put("ppt", R.drawable.ic_ppt);
        EXTENSION_ICONS.put("pptx", R.drawable.ic_ppt);

        EXTENSION_ICONS.put("ppsm", R.drawable.ic_ppt);
        EXTENSION_ICONS.put("ppsx", R.drawable.ic_ppt);
        EXTENSION_ICONS.put("pps", R.drawable.ic_ppt);
        EXTENSION_ICONS.put("prt", R.drawable.ic_prt);
        EXTENSION_ICONS.put("psd", R.drawable.ic_psd);
        EXTENSION_ICONS.put("ra", R.drawable.ic_ra);
        EXTENSION_ICONS.put("rar", R.drawable.ic_rar);
        EXTENSION_ICONS.put("rtf", R.drawable.ic_txt);
        EXTENSION_ICONS.put("svg", R.drawable.ic_svg);
        EXTENSION_ICONS.put("swf", R.drawable.ic_swf);
        EXTENSION_ICONS.put("tar", R.drawable.ic_tar);
        EXTENSION_ICONS.put("tar.gz", R.drawable.ic_tar);
        EXTENSION_ICONS.put("tar.xz", R.drawable.ic_tar);
        EXTENSION_ICONS.put("tif", R.drawable.ic_jpeg);
        EXTENSION_ICONS.put("tiff", R.drawable.ic_jpeg);
        EXTENSION_ICONS.put("txt", R.drawable.ic_txt);
        EXTENSION_ICONS.put("unknown", R.drawable.ic_unknown);
        EXTENSION_ICONS.put("vob", R.drawable.ic_vob);
        EXTENSION_ICONS.put("wav", R.drawable.ic_wav);
        EXTENSION_ICONS.put("wma", R.drawable.ic_wma);
        EXTENSION_ICONS.put("wmv", R.drawable.ic_wmv);
        EXTENSION_ICONS.put("xaml", R.drawable.ic_xaml);
        EXTENSION_ICONS.put("xls", R.drawable.ic_xls);
        EXTENSION_ICONS.put("xlsx", R.drawable.ic_xls);
        EXTENSION_ICONS.put("xlsm", R.drawable.ic_xls);
        EXTENSION_ICONS.put("xltx", R.drawable.ic_xls);

        EXTENSION_ICONS.put("xlam", R.drawable.ic_xls);
        EXTENSION_ICONS.put("xla", R.drawable.ic_xls);
        EXTENSION_ICONS.put("xml", R.drawable.ic_xml);
        EXTENSION_ICONS.put("zip", R.drawable.ic_zip);
        EXTENSION_ICONS.put("apk", R.drawable.ic_apk);
    }

    /**
     * Rows built through this constructor have showProgress set to false.
     */
    public AttachmentsAdapter(Context context, int resource, ArrayList<FileItem> fileList)
    {
        this.context = context;
        this.layoutResId = resource;
        this.attachments = fileList;
        imageLoader = WBApplication.getInstance().getImageLoader();
        this.showProgress = false;
    }

    public AttachmentsAdapter(Context context, int resource, ArrayList<FileItem> fileList, boolean showProgress)
    {
        this.context = context;
        this.layoutResId = resource;
        this.attachments = fileList;
        imageLoader = WBApplication.getInstance().getImageLoader();
        this.showProgress = showProgress;
    }

    public void setDeleteListener(OnDeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    public int getCount()
    {
        return attachments.size();
    }

    public Object getItem(int position)
    {
        return attachments.get(position);
    }

    /**
     * Every row reports the same id of -1, so ids cannot tell rows apart.
     */
    public long getItemId(int position)
    {
        return -1;
    }

    /**
     * Binds the row at position, reusing convertView and its holder when the list passes one in.
     * Because rows are recycled, every visibility and colour that varies by item is set on each
     * call, in every branch, so nothing from the previous item carries over.
     */
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        View view = convertView;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        AttachmentViewHolder holder;
        if (convertView == null)
        {

            // With a null parent the inflater builds no parent LayoutParams, so layout_ attributes
            // on the row's root element are not applied.
            view = inflater.inflate(layoutResId, null);

            holder = new AttachmentViewHolder();
            holder.progressLayout = (RelativeLayout) view.findViewById(R.id.rlProgress);
            holder.thumbnail = (ThumbnailImageView) view
                    .findViewById(R.id.iv_attachment_img);
            holder.name = (TextView) view.findViewById(R.id.tv_attachment_name);
            holder.size = (TextView) view.findViewById(R.id.tv_attachment_size);
            holder.deleteButton = (ImageView) view.findViewById(R.id.imgDelete);
            holder.progressBar = (ProgressBar) view.findViewById(R.id.progressupload);
            holder.retryButton = (ImageView) view.findViewById(R.id.imgRetryAttachment);

            view.setTag(holder);
        }
        else
        {
            holder = (AttachmentViewHolder) view.getTag();
        }

        if (showProgress)
        {
            holder.progressLayout.setVisibility(View.VISIBLE);
            holder.deleteButton.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.progressLayout.setVisibility(View.GONE);
            holder.deleteButton.setVisibility(View.GONE);
        }
        // Retry starts hidden on every bind; only the failed branch below turns it back on.
        holder.retryButton.setVisibility(View.INVISIBLE);


        final FileItem item = attachments.get(position);

        // Load the thumbnail if there is one, else show the icon for the file extension
        if (!TextUtils.isEmpty(item.getThumbnailUrl()))
        {
            // Icon passed to loadSizedImage along with the item. A file type of " JPG " becomes
            // "jpg" after lowercasing and trimming and maps to ic_jpeg; an unmapped or empty type
            // leaves ic_unknown.
            Integer placeHolder = R.drawable.ic_unknown;
            if (!TextUtils.isEmpty(item.getFileType()))
            {
                String extension = item.getFileType().toLowerCase().trim();
                if (EXTENSION_ICONS.containsKey(extension))
                {
                    placeHolder = EXTENSION_ICONS.get(extension);
                }
            }

            holder.thumbnail.loadSizedImage(item, placeHolder);
        }
        else
        {
            // With no thumbnail URL, the extension icon is the final image: "docx" gives ic_docx,
            // while "xyz" and an empty type both give ic_unknown.
            if (!TextUtils.isEmpty(item.getFileType()))
            {
                String extension = item.getFileType().toLowerCase().trim();
                if (EXTENSION_ICONS.containsKey(extension))
                {

                    holder.thumbnail.setImageResource(EXTENSION_ICONS.get(extension));
                }
                else
                {
                    holder.thumbnail.setImageResource(R.drawable.ic_unknown);
                }
            }
            else
            {
                holder.thumbnail.setImageResource(R.drawable.ic_unknown);
            }
        }

        holder.name.setText(item.getName());
        holder.size.setText(item.getSizeLabel());

        // A progress of -1 marks a failed upload
        if (item.getProgress() == 100)
        {
            holder.progressBar.setVisibility(View.GONE);
            holder.name.setTextColor(context.getResources().getColor(R.color.black));
            holder.size.setTextColor(context.getResources().getColor(R.color.black));
        }
        else if (item.getProgress() == -1)
        {
            // The red tint goes through the tint list on Lollipop and newer, and through a colour
            // filter on the progress drawable before that.
            holder.progressBar.setVisibility(View.VISIBLE);
            if (UtilityFunctions.isAtLeastLollipop())
            {
                holder.progressBar.setProgressTintList(ColorStateList.valueOf(Color.RED));
            }
            else
            {
                holder.progressBar.getProgressDrawable().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
            }


            // After tinting, the bar itself is hidden and the retry button shown in its place,
            // with the name and size drawn in red.
            holder.retryButton.setVisibility(View.VISIBLE);
            holder.progressBar.setVisibility(View.INVISIBLE);

            holder.name.setTextColor(context.getResources().getColor(R.color.red));
            holder.size.setTextColor(context.getResources().getColor(R.color.red));
        }
        else
        {
            // Any other value, such as 37, fills the bar to 37 with the selector colour; the int
            // cast drops any fractional part.
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.progressBar.setProgress((int) item.getProgress());

            if (UtilityFunctions.isAtLeastLollipop())
            {
                holder.progressBar.setProgressTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.selector)));
            }
            else
            {
                holder.progressBar.getProgressDrawable().setColorFilter(context.getResources().getColor(R.color.selector), PorterDuff.Mode.SRC_IN);
            }


            holder.name.setTextColor(context.getResources().getColor(R.color.black));
            holder.size.setTextColor(context.getResources().getColor(R.color.black));

        }

        // The click handler below needs a final reference to this row's holder.
        final AttachmentViewHolder capturedHolder = holder;

        // A new listener is installed on every bind, replacing the one left from the row's
        // previous item. retryListener is called without a null check, so setRetryListener must
        // have been called before any retry tap.
        holder.retryButton.setOnClickListener(new View.OnClickListener()
        {
            @SuppressLint("NewApi")
            @Override
            public void onClick(View v)
            {
                retryListener.onRetry(position);
                // Resetting progress to 0 moves the item out of the failed state, so the rebind
                // caused by notifyDataSetChanged takes the in-flight branch and draws an empty bar
                // with the selector tint.
                item.setProgress(0);
                // The red colour filter is cleared first so the failed colour does not stay on the
                // drawable beneath the selector colour.
                capturedHolder.progressBar.getProgressDrawable().clearColorFilter();

                if (UtilityFunctions.isAtLeastLollipop())
                {
                    capturedHolder.progressBar.setProgressTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.selector)));
                }
                else
                {
                    capturedHolder.progressBar.getProgressDrawable().setColorFilter(context.getResources().getColor(R.color.selector), PorterDuff.Mode.SRC_IN);
                }

                capturedHolder.name.setTextColor(context.getResources().getColor(R.color.black));
                capturedHolder.size.setTextColor(context.getResources().getColor(R.color.wb_light_grey));
                capturedHolder.retryButton.setVisibility(View.INVISIBLE);
                capturedHolder.progressBar.setVisibility(View.VISIBLE);
                notifyDataSetChanged();
            }
        });

        // This handler only forwards the position; removing the item from the list and notifying
        // is left to the listener.
        holder.deleteButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                if (deleteListener != null)
                {
                    deleteListener.onDelete(position);
                }

            }
        });
        return view;
    }

    /**
     * Refreshes only the progress bar inside v, a row view the caller already holds, from the
     * item's current progress. Colours and visibility are not touched, so a change to 100 or -1
     * still needs a full rebind to show the finished or failed look.
     */
    public void updateProgress(int position, View v)
    {
        FileItem item = attachments.get(position);
        ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.progressupload);

        progressBar.setProgress((int) item.getProgress());
    }

    public void setRetryListener(OnRetryListener retryListener)
    {
        this.retryListener = retryListener;
    }


    public interface OnDeleteListener
    {
        public void onDelete(int position);
    }

    public interface OnRetryListener
    {
        public void onRetry(int position);
    }
}
