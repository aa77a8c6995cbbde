/*
 * Defines the fixed favourite types, each an icon, a display label and a key; the private
 * constructor limits instances to the constants and map entries created here. TYPES lists the five
 * selectable types in insertion order. ALL_TYPES puts CLEAR first and then those same five, and
 * SERVER_VALUES translates each key into its server value for getServerValue.
 */
package com.torderel.android.favorite;

import com.equiis.collaborator.R;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class FavoriteType {
  private int iconRes;
  private String label;
  private String key;

  public static final FavoriteType CLEAR = new FavoriteType(R.drawable.icon_unfavourite, "Clear", "");
  public static final FavoriteType USEFUL = new FavoriteType(R.drawable.ic_favorited, "Useful", "useful");
  /**
   * Shown by a list's favourite filter icon when more than one type is selected; it is in none of
   * the maps below and is never sent.
   */
  public static final FavoriteType MULTIPLE = new FavoriteType(R.drawable.ic_favorited, "Multiple", "multiple");
  public static final Map<String, FavoriteType> TYPES;
  public static final Map<String, FavoriteType> ALL_TYPES;
  public static final Map<String, String> SERVER_VALUES;

  static {
    TYPES = new LinkedHashMap<String, FavoriteType>();
    TYPES.put("useful", USEFUL);
    // These four have no named constant, so code reaches them only through the maps, and each key
    // has exactly one instance.
    TYPES.put("to_read", new FavoriteType(R.drawable.ic_to_read, "To read", "to_read"));
    TYPES.put("to_reply", new FavoriteType(R.drawable.ic_to_reply, "To reply", "to_reply"));
    TYPES.put("to_do", new FavoriteType(R.drawable.ic_to_do, "To do", "to_do"));
    TYPES.put("to_follow-up", new FavoriteType(R.drawable.ic_to_follow_up, "To follow-up", "to_follow-up"));
    ALL_TYPES = new LinkedHashMap<String, FavoriteType>();
    ALL_TYPES.put("", CLEAR);
    // Shares the instances in TYPES, so identity comparisons hold across both maps.
    ALL_TYPES.putAll(TYPES);
    SERVER_VALUES = new HashMap<String, String>();
    SERVER_VALUES.put("useful", "useful");
    SERVER_VALUES.put("to_read", "toread");
    SERVER_VALUES.put("to_reply", "toreply");
    SERVER_VALUES.put("to_do", "todo");
    SERVER_VALUES.put("to_follow-up", "tofollow");
    SERVER_VALUES.put("", "");
  }

  private FavoriteType(int iconRes, String label, String key) {
    this.iconRes = iconRes;
    this.label = label;
    this.key = key;
  }

  public int getIconRes() {
    return iconRes;
  }

  public String getLabel() {
    return label;
  }

  public String getKey() {
    return key;
  }

  /**
   * Looks the key up in SERVER_VALUES: "to_read" gives "toread", and MULTIPLE's key is absent, so
   * it gives null.
   */
  public String getServerValue() {
    return SERVER_VALUES.get(key);
  }

  public boolean isClear() {
    // Only the empty key counts; CLEAR is the one constant that has it.
    return key.equals("");
  }
}
