/*
 * Builds a vertical panel of option rows from OptionItem entries, with 1 dp dividers between them,
 * and routes row clicks to listeners. Each row's tag holds its index in the items list. onClick
 * uses that index to notify the builder-wide listener first and then the item's own listener. Each
 * createLayout call replaces the stored items, so clicks resolve against the most recently built
 * list.
 */
package com.torderel.android.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.equiis.collaborator.R;
import com.torderel.android.WBApplication;
import com.torderel.android.ui.view.CircularImageView;

import java.util.ArrayList;
import java.util.Collections;

@SuppressWarnings("deprecation") public class OptionsLayoutBuilder implements View.OnClickListener {
  private ImageLoader imageLoader;
  private LayoutInflater inflater;
  private ArrayList<OptionItem> items;
  private Context context;
  private OnItemClickListener listener;
  /**
   * Holds xdpi, the screen's horizontal pixels per inch, which dpToPx uses as its density.
   */
  private final float density;

  public OptionsLayoutBuilder(Context context) {
    this.context = context;
    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    density = context.getResources().getDisplayMetrics().xdpi;
  }

  public void setListener(OnItemClickListener listener) {
    this.listener = listener;
  }

  @Override
  public void onClick(View v) {
    if (listener != null) {
      // The tag is the index set in createLayout.
      int clickedPosition = (int) v.getTag();
      listener.onItemClick(clickedPosition);
    }
    // Both listeners get the same index, and the item's own listener runs second.
    int clickedPosition = (int) v.getTag();
    OptionItem selectedItem = items.get(clickedPosition);
    if (selectedItem.listener != null) {
      selectedItem.listener.onItemClick(clickedPosition);
    }
  }

  public View createLayout(ArrayList<OptionItem> items) {
    this.items = items;
    LinearLayout layoutWrap = new LinearLayout(context);
    ViewGroup.LayoutParams params =
        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    layoutWrap.setLayoutParams(params);
    layoutWrap.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.rectangle));
    layoutWrap.setOrientation(LinearLayout.VERTICAL);
    // A divider comes before the first row and after each row, so n labelled items give n + 1
    // dividers.
    layoutWrap.addView(createDivider());
    for (int i = 0; i < items.size(); i++) {
      OptionItem item = items.get(i);
      // Items with a null label get no row, but they still use up an index. Tags therefore match
      // positions in items, not in the layout.
      if (item.label != null) {
        View wrapItem = createItemView(item, false);
        wrapItem.setTag(i);
        wrapItem.setOnClickListener(OptionsLayoutBuilder.this);

        layoutWrap.addView(wrapItem);
        layoutWrap.addView(createDivider());
      }
    }
    return layoutWrap;
  }

  /**
   * Builds the same panel as the list overload, but centerAlign rows are centered and use a fixed
   * label colour.
   */
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1) public View createLayout(ArrayList<OptionItem> items,
      boolean centerAlign) {
    this.items = items;
    LinearLayout layoutWrap = new LinearLayout(context);
    ViewGroup.LayoutParams params =
        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    layoutWrap.setLayoutParams(params);
    layoutWrap.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.rectangle));
    layoutWrap.setOrientation(LinearLayout.VERTICAL);
    layoutWrap.addView(createDivider());
    for (int i = 0; i < items.size(); i++) {
      OptionItem item = items.get(i);
      if (item.label != null) {
        View wrapItem = createItemView(item, centerAlign);
        wrapItem.setTag(i);
        wrapItem.setOnClickListener(OptionsLayoutBuilder.this);

        layoutWrap.addView(wrapItem);
        layoutWrap.addView(createDivider());
      }
    }
    return layoutWrap;
  }

  /**
   * Copies the arguments into a new list and builds left-aligned rows from it.
   */
  public View createLayout(OptionItem... items) {
    this.items = new ArrayList<>();
    Collections.addAll(this.items, items);
    return createLayout(this.items);
  }

  private View createItemView(OptionItem item, boolean centerAlign) {
    // The row is inflated without a parent, so its layout params are set further down.
    RelativeLayout itemWrap = (RelativeLayout) inflater.inflate(R.layout.dialog_raw, null);
    TextView label = (TextView) itemWrap.findViewById(R.id.tv_label);
    TextView subLabel = (TextView) itemWrap.findViewById(R.id.tv_sub_label);
    CircularImageView imageAttach = (CircularImageView) itemWrap.findViewById(R.id.iv_image_attach);

    label.setText(item.label);
    label.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.wb_dialog_textsize));
    if (centerAlign) {
      itemWrap.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
      label.setTextColor(Color.parseColor("#24678F"));
    }

    if (item.subLabel != null) {
      subLabel.setVisibility(View.VISIBLE);
      subLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX,
          context.getResources().getDimension(R.dimen.wb_dialog_sublabel_textsize));
      subLabel.setText(item.subLabel);
    } else {
      // An unused sub label or image view is removed from the row rather than hidden.
      itemWrap.removeView(subLabel);
    }

    if (item.imageUrl != null) {
      imageLoader = WBApplication.getInstance().getImageLoader();
      // The image loads asynchronously, with the greyed logo shown both while loading and on
      // error.
      imageLoader.get(item.imageUrl, ImageLoader.getImageListener(imageAttach, R.drawable.wb_logo_greyed, R.drawable.wb_logo_greyed));
      imageAttach.setVisibility(View.VISIBLE);
    } else {
      itemWrap.removeView(imageAttach);
    }

    itemWrap.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
    int padding = dpToPx(15);
    itemWrap.setPadding(padding, padding, padding, padding);
    return itemWrap;
  }

  private View createDivider() {
    View divider = new View(context);
    divider.setBackgroundColor(context.getResources().getColor(R.color.wb_lightest_grey));
    divider.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(1)));
    return divider;
  }

  private int dpToPx(int dpValue) {
    // Scales dp by density / DENSITY_DEFAULT (160) and rounds. For example, an xdpi of 320 gives
    // dpToPx(15) = 30.
    return Math.round((float) dpValue * (float) (density / (float) DisplayMetrics.DENSITY_DEFAULT));
  }

  public interface OnItemClickListener {
    void onItemClick(int position);
  }

  /**
   * An entry with a null label gets no row. A null subLabel or imageUrl removes that view from the
   * row. The listener receives the row's index on click.
   */
  public static class OptionItem {
    public String label;
    public String subLabel;
    public String imageUrl;
    public OnItemClickListener listener;

    public OptionItem(String label, String subLabel) {
      this.label = label;
      this.subLabel = subLabel;
    }

    public OptionItem(String label, String subLabel, String imageUrl) {
      this.label = label;
      this.subLabel = subLabel;
      this.imageUrl = imageUrl;
    }

    public OptionItem(String label, String subLabel, OnItemClickListener listener) {
      this.label = label;
      this.subLabel = subLabel;
      this.listener = listener;
    }

    public OptionItem(String label) {
      this.label = label;
    }
  }
}
