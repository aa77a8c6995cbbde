/*
 * Builds, in code, a vertical list of favourite-type rows and reports clicks in one of two modes.
 * createTypeView sets only the type listener, so rows show no checkbox and a click just reports
 * its type. createFilterView also sets an apply listener and the caller's selection set; each
 * row's checkbox then toggles that set in place, and the clear and apply buttons hand it to the
 * apply listener. The mode depends on whether applyListener has ever been set on this instance, so
 * createTypeView after createFilterView still builds filter rows.
 */
package com.torderel.android.favorite;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.equiis.collaborator.R;

import java.util.Map;
import java.util.Set;

public class FavoriteFilterView implements View.OnClickListener {

  public interface OnTypeSelectedListener {
    void onTypeSelected(FavoriteType favType);
  }

  public interface OnFilterApplyListener {
    void onFilterApply(Set<FavoriteType> favTypes);
  }

  private Context context;
  private final float dpi;
  private final LayoutInflater inflater;

  private OnTypeSelectedListener typeListener;
  private OnFilterApplyListener applyListener;

  private Set<FavoriteType> selectedTypes;

  public FavoriteFilterView(Context context) {
    this.context = context;
    this.dpi = context.getResources().getDisplayMetrics().xdpi;
    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  public View createTypeView(OnTypeSelectedListener typeListener, boolean clear) {
    this.typeListener = typeListener;
    // clear picks ALL_TYPES, which adds the Clear row ahead of the five selectable types.
    return clear ? buildLayout(FavoriteType.ALL_TYPES) : buildLayout(FavoriteType.TYPES);
  }

  public View createFilterView(OnFilterApplyListener applyListener, Set<FavoriteType> selectedTypes) {
    this.applyListener = applyListener;
    this.selectedTypes = selectedTypes;
    return buildLayout(FavoriteType.TYPES);
  }

  private View buildLayout(Map<String, FavoriteType> types) {
    LinearLayout layout = new LinearLayout(context);
    layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));
    layout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.rectangle));
    layout.setOrientation(LinearLayout.VERTICAL);

    // Both maps are LinkedHashMaps, so rows appear in insertion order.
    for (Map.Entry<String, FavoriteType> e : types.entrySet()) {
      View item = buildItem(e.getValue(), false);
      layout.addView(item);
    }

    // The clear and apply bar is added only in filter mode; this view handles both clicks.
    if (applyListener != null) {
      View operation = LayoutInflater.from(context).inflate(R.layout.favorite_operation_bar,
          layout, false);
      View clear = operation.findViewById(R.id.clear);
      clear.setOnClickListener(this);
      View apply = operation.findViewById(R.id.apply_filter);
      apply.setOnClickListener(this);
      layout.addView(operation);
    }

    return layout;
  }

  private View buildItem(FavoriteType favType, boolean clear) {
    // Inflated with no parent, so layout attributes on the item's root are not applied.
    View item = inflater.inflate(R.layout.favorite_type_item, null);
    ImageView icon = (ImageView) item.findViewById(R.id.iv_icon);
    TextView title = (TextView) item.findViewById(R.id.tv_title);
    CheckBox option = (CheckBox) item.findViewById(R.id.cb_favorite);

    if (applyListener == null) {
      option.setVisibility(View.GONE);
      item.setOnClickListener(new TypeClickListener(favType, null));
    } else {
      // selectedTypes must be non-null in filter mode. FavoriteType does not override equals, so
      // contains matches by identity; this works because each key has one shared instance.
      option.setChecked(selectedTypes.contains(favType));
      item.setOnClickListener(new TypeClickListener(favType, option));
    }
    icon.setImageResource(favType.getIconRes());
    title.setText(favType.getLabel());

    return item;
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
    case R.id.clear:
      // Empties the caller's own set, not a copy.
      selectedTypes.clear();
      // falls through: clearing also applies the (now empty) filter
    case R.id.apply_filter:
      applyListener.onFilterApply(selectedTypes);
      break;
    }
  }

  private class TypeClickListener implements View.OnClickListener {
    private FavoriteType type;
    private CheckBox checkBox;

    public TypeClickListener(FavoriteType type, CheckBox checkBox) {
      this.type = type;
      this.checkBox = checkBox;
    }

    @Override
    public void onClick(View v) {
      if (typeListener != null)
        typeListener.onTypeSelected(type);

      if (applyListener != null) {
        // checkBox is null in type mode; the applyListener check keeps this branch to filter rows.
        boolean check = !checkBox.isChecked();
        checkBox.setChecked(check);

        if (check) {
          selectedTypes.add(type);
        } else {
          selectedTypes.remove(type);
        }
      }
    }
  }
}
