package com.torderel.android.ui.view;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.equiis.collaborator.R;
import com.tokenautocomplete.TokenCompleteTextView;
import com.torderel.android.model.Contact;
import com.torderel.android.model.HashTag;
import com.torderel.android.model.Logger;
import com.torderel.android.util.StyledTextBuilder;
import com.torderel.android.util.UtilityFunctions;

import java.util.List;

/**
 * Token field whose tokens are built from Contact or HashTag objects.
 */
public class WbAutoCompleteForTag<T> extends WBAutoCompleteTextView<T> {

    public WbAutoCompleteForTag(Context context) {
        super(context);
        init();
    }

    public WbAutoCompleteForTag(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WbAutoCompleteForTag(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Runs from every constructor after the super constructor. It sets '@' and '#' as split
     * characters and starts on screen 0, which keeps the layout's default token text size. A typed
     * '@' or '#' passes the library's input filter, which would drop it, and stays in the text:
     * the screens look for the word that it starts.
     */
    public void init() {
        setHorizontallyScrolling(false);
        allowDuplicates(false);
        performBestGuess(false);
        setDeletionStyle(TokenCompleteTextView.TokenDeleteStyle.Clear);
        setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Delete);
        setSplitChar(new char[]{'@', '#'});
        final InputFilter tokenFilter = getFilters()[0];
        setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                if (source.length() == 1 && (source.charAt(0) == '@' || source.charAt(0) == '#')) {
                    return null;
                }
                return tokenFilter.filter(source, start, end, dest, dstart, dend);
            }
        }});
        setTokenString("@");
        setLongClickable(true);
        setWhichTextview(1);
        setWhichScreen(0);
        Logger.logInfo("autocomplete", "setWhichTextview : 1 , setWhichScreen : 0");
    }

    /**
     * A picked token replaces the word typed after '@' or '#'. The library writes its first split
     * char, '@', and then the text given here, which ends in a split char and so stays as it is:
     * "#", the token string and a space. The typed char gives way, so the token is the word "@#@"
     * that the screens count and TagTextProcessor marks up.
     */
    @Override
    protected void replaceText(CharSequence text) {
        int typed = Math.max(TextUtils.lastIndexOf(getText(), '@', getSelectionEnd() - 1),
                TextUtils.lastIndexOf(getText(), '#', getSelectionEnd() - 1));
        super.replaceText("#" + getTokenString() + " ");
        if (typed >= 0 && getText().toString().startsWith("@#" + getTokenString(), typed + 1)) {
            getText().delete(typed, typed + 1);
        }
    }

    @Override
    protected View getViewForObject(Object object) {

        // An object that is neither Contact nor HashTag still gets an inflated token, but its text
        // is never set.
        LayoutInflater l = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Contact contact = null;
        HashTag hashTag = null;
        if (object instanceof Contact) {
            contact = (Contact) object;
        } else if (object instanceof HashTag) {
            hashTag = (HashTag) object;

        }
        LinearLayout view = (LinearLayout) l.inflate(R.layout.tag_token,
                (ViewGroup) getParent(), false);
        // Caches child lookups in the token view's tag, so that tag must not be used for anything
        // else.
        TextView tv = (TextView) ViewUtils.findCachedView(view, R.id.tagName);
        if (object instanceof Contact) {
            tv.setText(createContactText(contact.getDisplayName()));

        } else if (object instanceof HashTag) {
            tv.setText(createGroupText(hashTag.getText()));

        }
        // Only screens 11 and 12 override the text size, to 16 and 15. Any other screen keeps the
        // size from the layout.
        switch (getWhichScreen()) {
            case 11:
                tv.setTextSize(16);
                break;
            case 12:
                tv.setTextSize(15);
                break;
        }
        return view;
    }

    public StyledTextBuilder createContactText(String name) {
        return new StyledTextBuilder().appendHighlight(name);
    }

    public StyledTextBuilder createGroupText(String name) {
        return new StyledTextBuilder().appendColored(name, -3997551);

    }

    /**
     * Returns null for text that is not a valid email. Otherwise it builds a new Contact with the
     * text as the third constructor argument and the other arguments empty or null.
     */
    @Override
    protected T defaultObject(String text) {
        T fav = null;
        if (UtilityFunctions.isValidEmail(text)) {
            List<Object> contacts = (List<Object>) (List) getObjects();
            for (Object contact : contacts) {

                if (contact instanceof Contact && ((Contact) contact).getEmail().equals(text)) {
                    Log.e("TokenAutoComplete", "This email address already exist");
                }
            }
            fav = (T) new Contact("", "", text, "", "", "", null);
        } else {
            Log.e("TokenAutoComplete", "Not an Email address");
        }
        return fav;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }
}
