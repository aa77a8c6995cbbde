/*
 * Adds per-tab badges to a TabLayout. getBadge finds or builds a TabBadge for a tab, and that
 * badge's setters only record the wanted count, visibility and icon. apply then writes the
 * recorded state into the tab's custom view and installs that view on the tab. Badges are cached
 * by tab position, so repeated calls for the same tab object return the same TabBadge with its
 * pending state. Until apply runs, nothing on screen changes.
 */
package com.torderel.android.ui.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.equiis.collaborator.R;

public class BadgeTabLayout extends TabLayout {

    /**
     * Keyed by tab position; a cached badge is reused only while it belongs to the Tab object
     * that sits at that position now.
     */
    private final SparseArray<TabBadge> badges = new SparseArray<TabBadge>();

    public BadgeTabLayout(Context context) {
        super(context);
    }

    public BadgeTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BadgeTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Loads a drawable by resource id, using the theme-aware overload from API 21 on; a
     * NullPointerException from either call yields null, which apply then treats as no icon to
     * set.
     */
    private static Drawable getCompatDrawable(Context context, int id) {
        Drawable result;
        try {
            if (Build.VERSION.SDK_INT < 21)
                result = context.getResources().getDrawable(id);
            else
                result = context.getResources().getDrawable(id, context.getTheme());
        } catch (NullPointerException e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    /**
     * Builds the badge text: non-negative values up to 999 print as they are and larger ones are
     * capped at "999"; negatives get a minus sign before the formatted magnitude, so 1500 gives
     * "999", -42 gives "-42" and Integer.MIN_VALUE gives "-999".
     */
    private static String formatBadgeCount(int val) {
        // Integer.MIN_VALUE cannot be negated, so it is treated as the largest magnitude
        if (val < 0) return '-' + formatBadgeCount(val == Integer.MIN_VALUE ? Integer.MAX_VALUE : -val);
        if (val <= 999) return Integer.toString(val);
        return "999";
    }

    /**
     * Get (Initialize if necessary) the badge for the specified tab
     */
    public TabBadge getBadge(int index) {
        // getTabAt returns null for a position with no tab, which the overload below rejects with
        // IllegalArgumentException.
        return getBadge(this.getTabAt(index));
    }

    /**
     * Get (Initialize if necessary) the badge for the specified tab
     */
    public TabBadge getBadge(TabLayout.Tab tab) {
        if (tab == null) {
            throw new IllegalArgumentException("Tab must not be null");
        }
        TabBadge result = badges.get(tab.getPosition());
        // A cached entry whose tab is no longer the one at this position is replaced, so a
        // different tab at a reused position does not inherit another tab's badge.
        if (result == null || result.tab != tab) {
            result = new TabBadge(this, tab);
            badges.put(tab.getPosition(), result);
        }
        return result;
    }

    public final static class TabBadge {
        final Context context;
        final TabLayout.Tab tab;
        final View view;
        ImageView icon;
        TextView badgeView;
        /**
         * Integer.MIN_VALUE marks a count that was never set or could not be read from the badge
         * text; applying it unchanged shows "-999".
         */
        int count = Integer.MIN_VALUE;
        boolean visible = false;
        Drawable iconDrawable;
        Integer tintColor;

        /**
         * Reuses the tab's existing custom view if it has one, else inflates tab_custom_icon
         * without attaching it; visibility, count and icon are then seeded from that view, so a
         * badge rebuilt for an already badged tab starts from what is shown.
         */
        private TabBadge(TabLayout container, TabLayout.Tab tab) {
            this.context = container.getContext();
            this.tab = tab;
            if (tab.getCustomView() != null) {
                this.view = tab.getCustomView();
            } else {
                this.view = LayoutInflater.from(container.getContext()).inflate(R.layout.tab_custom_icon, container, false);
            }
            if (this.view != null) {
                this.icon = (ImageView) this.view.findViewById(R.id.tab_icon);
                this.badgeView = (TextView) this.view.findViewById(R.id.tab_badge);
            }

            if (this.badgeView != null) {
                this.visible = this.badgeView.getVisibility() == View.VISIBLE;
                try {
                    // Text that is not an integer, including empty text, leaves count at
                    // Integer.MIN_VALUE.
                    this.count = Integer.parseInt(this.badgeView.getText().toString());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    this.count = Integer.MIN_VALUE;
                }
            }
            if (this.icon != null) {
                this.iconDrawable = this.icon.getDrawable();
            }
        }

        public TabBadge setVisible(boolean visible) {
            this.visible = visible;
            return this;
        }

        public TabBadge setIcon(int drawableId) {
            this.iconDrawable = getCompatDrawable(this.context, drawableId);
            return this;
        }

        public TabBadge setCount(int count) {
            this.count = count;
            return this;
        }

        public void apply() {
            if (this.view == null) return;
            if (badgeView != null) {
                badgeView.setText(formatBadgeCount(this.count));
                if (this.visible) {
                    badgeView.setVisibility(View.VISIBLE);
                    // Counts above 99 use the _16font dimension and smaller ones
                    // FONT_SIZE_XTRA_SMALL; both go in as pixels because getDimension already
                    // returns pixels.
                    if (count > 99)
                        badgeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen._16font));
                    else
                        badgeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.FONT_SIZE_XTRA_SMALL));
                } else {
                    badgeView.setVisibility(View.INVISIBLE);
                }
            }
            if (icon != null && iconDrawable != null) {
                // mutate() gives this drawable its own state, so the color filter set next does
                // not spread to other drawables loaded from the same resource.
                icon.setImageDrawable(iconDrawable.mutate());
                if (tintColor != null) {
                    iconDrawable.setColorFilter(this.tintColor, PorterDuff.Mode.MULTIPLY);
                }
            }
            // Done last so the tab shows the updated view; for a freshly inflated view this is the
            // step that attaches it to the tab.
            tab.setCustomView(view);
        }
    }
}
