/*
 * Wraps an AutoCompleteTextView, inflated from clearable_autocomplete, together with a clear
 * button that shows only while the inner field has focus and holds text. XML attributes are first
 * stored in fields, and init() then copies them onto the inner field, so they must be set before
 * init() runs. A text watcher and a focus listener apply the same visibility rule to the button.
 * Tapping the button empties the field, and the watcher then hides the button.
 */
package com.torderel.android.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.equiis.collaborator.R;
import com.torderel.android.model.Logger;
import com.torderel.android.res.Styleable;

public class WBAutoCompleteTextClearable extends RelativeLayout {
    private final String tag = WBAutoCompleteTextClearable.class.getSimpleName();
    private ImageButton clearButton;
    private AutoCompleteTextView autoCompleteText;
    private int inputType;
    private int imeOptions;
    private int nextFocusDownId;
    private boolean singleLine;
    private String hint;

    public WBAutoCompleteTextClearable(Context context) {
        super(context);
        init();

    }


    public WBAutoCompleteTextClearable(Context context, AttributeSet attrs) {
        super(context, attrs);
        // getIndex returns a position within the Styleable.WBAutoCompleteClearable array, so cases
        // 0 to 4 follow that array's order; any other position is only logged.
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, Styleable.WBAutoCompleteClearable);
        final int N = typedArray.getIndexCount();
        for (int i = 0; i < N; ++i) {
            int attr = typedArray.getIndex(i);
            switch (attr) {
                case 0: // next focus down id
                    nextFocusDownId = typedArray.getResourceId(attr, 0);
                    break;
                case 1: // single line
                    singleLine = typedArray.getBoolean(attr, false);
                    break;
                case 2: // input type
                    inputType = typedArray.getInt(attr, 0);
                    break;
                case 3: // ime options
                    imeOptions = typedArray.getInt(attr, 0);
                    break;
                case 4: // hint
                    hint = typedArray.getString(attr);
                    break;


                default:
                    Logger.logInfo(tag, "Unknown attribute for " + getClass().toString() + ": " + attr);
                    break;
            }
        }
        typedArray.recycle();
        init();
    }

    /**
     * Reads nothing from attrs, so the inner field keeps input type 0, IME options 0, multi-line
     * mode, no next-focus id and a null hint, as with the one-argument constructor.
     */
    public WBAutoCompleteTextClearable(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.clearable_autocomplete, this, true);
        autoCompleteText = (AutoCompleteTextView) findViewById(R.id.clearable_autocomplete);
        autoCompleteText.setSingleLine(singleLine);
        autoCompleteText.setHint(hint);
        autoCompleteText.setInputType(inputType);
        autoCompleteText.setImeOptions(imeOptions);
        autoCompleteText.setNextFocusDownId(nextFocusDownId);
        autoCompleteText.setTypeface(Typeface.DEFAULT);
        this.setNextFocusDownId(nextFocusDownId);
        clearButton = (ImageButton) findViewById(R.id.clearable_autocomplete_button_clear);
        // A freshly inflated field is empty and unfocused, so the button starts hidden.
        clearButton.setVisibility(INVISIBLE);
        initClearButton();

        initListeners();
    }

    void initClearButton() {
        clearButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Setting empty text fires afterTextChanged with length 0, which hides the button
                // again.
                autoCompleteText.setText("");

            }
        });
    }

    void initListeners() {
        autoCompleteText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {


            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {


            }

            @Override
            public void afterTextChanged(Editable s) {

                // hasFocus() is asked of this wrapper, which is true while the inner field holds
                // focus. Text such as "abc" set through setText() on an unfocused field leaves the
                // button hidden until focus arrives.
                if (s.length() > 0 && hasFocus()) {
                    clearButton.setVisibility(VISIBLE);
                } else {
                    clearButton.setVisibility(INVISIBLE);
                }
            }
        });
        autoCompleteText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // A focus change fires no text event, so the watcher's rule is repeated here:
                // gaining focus with text shows the button, and gaining focus on empty text or
                // losing focus hides it.
                if (hasFocus) {
                    EditText et = (EditText) v;
                    if (et.getText().length() > 0) {
                        clearButton.setVisibility(VISIBLE);
                    } else {
                        clearButton.setVisibility(INVISIBLE);
                    }
                } else {
                    clearButton.setVisibility(INVISIBLE);
                }
            }
        });


    }

    /**
     * Returns the inner field's live Editable, so edits made through it change the field and fire
     * the watcher.
     */
    public Editable getText() {
        return autoCompleteText.getText();
    }

    public void setText(String text) {
        autoCompleteText.setText(text);
    }

    public void setAdapter(ArrayAdapter<String> arrayAdapter) {
        autoCompleteText.setAdapter(arrayAdapter);
    }

    public AutoCompleteTextView getAutoCompleteTextView() {
        return autoCompleteText;
    }

    /**
     * Replaces only the reference. getText, setText, setAdapter and the clear button's click then
     * act on the new view, while the watcher and focus listener stay on the inflated one.
     */
    public void setAutoCompleteTextView(AutoCompleteTextView autoCompleteText) {
        this.autoCompleteText = autoCompleteText;
    }

}
