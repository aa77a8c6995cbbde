/*
 * Turns Contact objects into visual tokens inside a TokenCompleteTextView. When the library asks
 * for a span, buildSpanForObject inflates a token view through getViewForObject, records it in
 * tokenViews under the object and wraps it. removeObject drops that record, and
 * setInvalidForObject looks it up to recolour a token already shown. When the library asks
 * defaultObject for an object, it builds a new Contact from the raw typed string. Every token
 * object is cast to Contact, so T must be Contact or a subtype.
 */
package com.torderel.android.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.equiis.collaborator.R;
import com.tokenautocomplete.TokenCompleteTextView;
import com.torderel.android.WBApplication;
import com.torderel.android.model.Contact;
import com.torderel.android.util.UtilityFunctions;

import java.util.HashMap;
import java.util.List;

public class WBAutoCompleteTextView<T> extends TokenCompleteTextView<T> {
    /**
     * Maps each token object to its inflated view. Lookups use the object's equals and hashCode,
     * so any Contact equal to a token's object finds that token's view.
     */
    private HashMap<T, View> tokenViews;
    private ImageLoader imageLoader;
    private ImageLoader.ImageListener imageLoaderConfig;
    private int whichTextview;
    private int whichScreen;
    private String tokenString;


    public WBAutoCompleteTextView(Context context) {
        super(context);
        init();
    }

    public WBAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WBAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Applies the enabled-colour rule of getViewForObject to a token already drawn. The object
     * must have passed through buildSpanForObject and not been removed since, or no view is found
     * for it.
     */
    public void setInvalidForObject(T object) {
        View tokenView = tokenViews.get(object);
        Contact currContact = (Contact) object;
        if (currContact.getEnabled()) {
            ((View) tokenView.findViewById(R.id.lltoken)).setBackgroundResource(R.drawable.edit_text_rectangular_shape_error);
            ((TextView) tokenView.findViewById(R.id.tokenText)).setTextColor(getContext().getResources().getColor(R.color.white));
        } else {
            ((View) tokenView.findViewById(R.id.lltoken)).setBackgroundResource(R.drawable.edit_text_rectangular_shape);
            ((TextView) tokenView.findViewById(R.id.tokenText)).setTextColor(getContext().getResources().getColor(R.color.black));
        }

    }

    private void init() {

        this.allowDuplicates(false);
        super.performBestGuess(false);
        this.setWhichTextview(0);
        this.setWhichScreen(0);
        Log.i("autocomplete", "setWhichTextview : 0 , setWhichScreen : 0");

        // isInEditMode() is true in the layout editor, where the application instance is not
        // fetched and imageLoader stays null. getViewForObject uses the loader only for contacts
        // that have a thumbnail URL.
        if (!isInEditMode()) {
            Context context = getContext();
            if (context != null) {
                imageLoaderConfig = ImageLoader.getImageListener(new ImageView(context), 0, 0);
            }
            imageLoader = WBApplication.getInstance().getImageLoader();
        }

        tokenViews = new HashMap<T, View>();
    }

    @Override
    protected TokenCompleteTextView<T>.TokenImageSpan buildSpanForObject(T obj) {
        if (obj == null) {
            return null;
        }
        // The view is stored before wrapping so setInvalidForObject and removeObject() can find it by the
        // same object.
        View tokenView = getViewForObject(obj);
        tokenViews.put(obj, tokenView);
        return new TokenImageSpan(tokenView, obj, (int) maxTextWidth());
    }

    @Override
    public void removeObject(T obj) {
        super.removeObject(obj);
        // Dropping the entry keeps the map in step with the tokens after super.removeObject() has run.
        tokenViews.remove(obj);
    }


    @Override
    protected View getViewForObject(Object obj) {
        Contact currContact = (Contact) obj;
        LayoutInflater l = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout view = (LinearLayout) l.inflate(R.layout.contact_token, (ViewGroup) getParent(), false);
        TextView nameTV = (TextView) ViewUtils.findCachedView(view, R.id.tokenText);

        nameTV.setText(currContact.getDisplayName());
        ImageView iconView = ((ImageView) ViewUtils.findCachedView(view, R.id.tokenImage));
        // A non-empty URL with no handle is always loaded, with the greyed logo as placeholder and
        // on error. With a handle, the URL is loaded only if its trimmed form is non-empty and not
        // the word "null" in any case, so "NULL" or "  " shows ic_team. An empty URL gives the
        // greyed logo unless both handle and first name are present, which gives ic_team.
        if (!TextUtils.isEmpty(currContact.getThumbnailUrl())) {

            if (TextUtils.isEmpty(currContact.getHandle())) {
                imageLoader.get(currContact.getThumbnailUrl(), ImageLoader.getImageListener(iconView, R.drawable.wb_logo_greyed, R.drawable.wb_logo_greyed));
            } else {
                if (currContact.getThumbnailUrl() != null && !TextUtils.isEmpty(currContact.getThumbnailUrl().trim()) && !currContact.getThumbnailUrl().trim().equalsIgnoreCase("null")) {
                    imageLoader.get(currContact.getThumbnailUrl(), ImageLoader.getImageListener(iconView, R.drawable.wb_logo_greyed, R.drawable.wb_logo_greyed));
                } else {
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_team));
                }
            }
        } else {
            if (TextUtils.isEmpty(currContact.getHandle())) {
                ((ImageView) view.findViewById(R.id.tokenImage)).setImageResource(R.drawable.wb_logo_greyed);
            } else if (TextUtils.isEmpty(currContact.getFirstName())) {
                ((ImageView) view.findViewById(R.id.tokenImage)).setImageResource(R.drawable.wb_logo_greyed);
            } else {
                ((ImageView) view.findViewById(R.id.tokenImage)).setImageResource(R.drawable.ic_team);

            }
        }
        // Enabled contacts get the error background with white text, and all others the plain
        // background with black text.
        if (currContact.getEnabled()) {
            ((View) view.findViewById(R.id.lltoken)).setBackgroundResource(R.drawable.edit_text_rectangular_shape_error);
            ((TextView) view.findViewById(R.id.tokenText)).setTextColor(getContext().getResources().getColor(R.color.white));
        } else {
            ((View) view.findViewById(R.id.lltoken)).setBackgroundResource(R.drawable.edit_text_rectangular_shape);
            ((TextView) view.findViewById(R.id.tokenText)).setTextColor(getContext().getResources().getColor(R.color.black));
        }

        return (view);
    }


    @Override
    protected T defaultObject(String string) {
        Contact contact = null;
        // A valid email is passed as the third Contact constructor argument with the other strings
        // empty; any other text gives a Contact whose string arguments are all empty. A match with
        // an existing token's email is only logged and a new Contact is still returned, so typing
        // an address already present yields a second Contact, which the duplicate setting made in
        // init() then governs.
        if (UtilityFunctions.isValidEmail(string)) {
            for (Contact existingContact : (List<Contact>) (List) this.getObjects()) {
                if (existingContact.getEmail().equals(string)) {
                    Log.e("TokenAutoComplete", "This email address already exist");
                }
            }
            contact = new Contact("", "", string, "", "", "", null);
        } else {
            Log.e("TokenAutoComplete", "Not an Email address");
            contact = new Contact("", "", "", "", "", "", null);
        }
        return (T) contact;
    }

    /**
     * Which text field of its screen this is; the screens set it when they build the field.
     */
    public void setWhichTextview(int whichTextview) {
        this.whichTextview = whichTextview;
    }

    public int getWhichTextview() {
        return whichTextview;
    }

    /**
     * The screen the field is on; WbAutoCompleteForTag sizes its token text by it.
     */
    public void setWhichScreen(int whichScreen) {
        this.whichScreen = whichScreen;
    }

    public int getWhichScreen() {
        return whichScreen;
    }

    /**
     * The character that starts a token in the typed text, such as "@" for a mention.
     */
    public void setTokenString(String tokenString) {
        this.tokenString = tokenString;
    }

    public String getTokenString() {
        return tokenString;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }
}
