/*
 * Holds the fields shared by list items: subject, short type code, favorite type code and mute
 * flag. populateFromJson fills the favorite type, mute flag and subject from a JSON record. The
 * title getters build SpannableStrings from the subject and add a mute icon when
 * shouldShowMuteIcon is true, and subclasses can widen that through isForcedMuted. getTypeName
 * turns typeCode into a label through the static typeLabels map.
 */
package com.torderel.android.items;

import android.text.SpannableString;
import android.text.TextUtils;

import com.equiis.collaborator.R;
import com.torderel.android.WBApplication;
import com.torderel.android.favorite.FavoriteType;
import com.torderel.android.listings.MessageItem;
import com.torderel.android.util.JsonUtils;
import com.torderel.android.util.UtilityFunctions;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BaseListItem {
    private String typeName;

    protected String typeCode;
    protected String subject;
    private String favoriteType;
    private boolean muted;

    /**
     * Short type codes map to labels, and both "pch" and "ch" give "Chat". Any code not listed
     * gives a null name.
     */
    public static final Map<String, String> typeLabels = new HashMap<>();
    static {
        typeLabels.put("t", "Task");
        typeLabels.put("e", "Event");
        typeLabels.put("c", "Call");
        typeLabels.put("st", "Sub-task");
        typeLabels.put("se", "Sub-event");
        typeLabels.put("sc", "Sub-call");
        typeLabels.put("m", "Message");
        typeLabels.put("pch", "Chat");
        typeLabels.put("ch", "Chat");
        typeLabels.put("i", "i");
    }

    /**
     * Returns whatever FavoriteType.ALL_TYPES holds for the stored code, so an unmapped code gives
     * null.
     */
    public FavoriteType getFavoriteType() {
        return FavoriteType.ALL_TYPES.get(favoriteType);
    }
    public void setFavoriteType(String favoriteTypeStr) {
        this.favoriteType = favoriteTypeStr;
    }
    public void setFavoriteType(FavoriteType t) { this.favoriteType = t.getKey(); }

    public void populateFromJson(JSONObject json) {
        // A missing favorite_type is stored as an empty string, which getFavoriteType then uses as
        // the lookup key.
        this.favoriteType = json.optString("favorite_type", "");
        // Only an is_muted value of exactly 1 marks the item muted.
        this.setMuted(UtilityFunctions.getJsonInt(json, "is_muted") == 1);
        this.subject = JsonUtils.optStringOrNull(json, "subject");
    }

    public boolean isMuted(){ return muted; }

    public void setMuted(boolean muted){
        this.muted = muted;
    }

    /**
     * When the mute icon applies, the icon is prefixed to the subject. Otherwise a null or empty
     * subject yields an empty span instead of null.
     */
    public SpannableString getDisplayTitle() {
        SpannableString span;
        if (shouldShowMuteIcon())
            span = UtilityFunctions.createIconPrefixedText(WBApplication.getInstance(), R.drawable.mute_icon, subject);
        else {
            span = new SpannableString("");
            if (!TextUtils.isEmpty(subject))
                span = new SpannableString(subject);
        }

        return span;
    }

    public void setSubject(String toMakeUp) {
        this.subject = toMakeUp;
    }

    public SpannableString getMutedTitle() {
        return UtilityFunctions.createIconPrefixedText(WBApplication.getInstance(), R.drawable.mute_icon, subject);
    }

    public SpannableString getSubjectText() {
        SpannableString span = new SpannableString("");
        if (!TextUtils.isEmpty(subject))
            span = new SpannableString(subject);

        return span;
    }
    /**
     * The icon shows when the item's own flag is set or when a subclass forces it through
     * isForcedMuted.
     */
    protected boolean shouldShowMuteIcon() {
        return isMuted() || isForcedMuted();
    }
    protected boolean isForcedMuted() { return false; }
    public boolean isReadOnly() { return false; }
    public boolean isClosed() { return false; }

    public String getTypeCode() { return typeCode; }

    // Resolved lazily from the type code and cached
    public String getTypeName() {
        // An unknown code leaves typeName null, so the lookup repeats on each call. A name that
        // was found stays cached even if typeCode later changes.
        if (typeName==null && typeCode != null) {
            typeName = typeLabels.get(typeCode);
        }
        return typeName;
    }
}
