/*
 * Wraps a plain EditText, inflated from clearable_edit_text, with a clear button shown only while
 * the field is focused and non-empty. Settings come from XML attributes or from the
 * singleLine/imeOptions constructor and wait in fields until init() copies them onto the inner
 * field; after that, setSingleLine acts on the field directly. The text watcher and the focus
 * listener share one rule for the button. The button's click empties the field, and the watcher
 * answers by hiding the button.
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.equiis.collaborator.R;
import com.torderel.android.model.Logger;
import com.torderel.android.res.Styleable;

public class WBEditTextClearable extends RelativeLayout {
    private final String tag = WBEditTextClearable.class.getSimpleName();
    private ImageButton clearButton;
    private EditText editText;
    private int inputType;
    private boolean singleLine;
    private int imeOptions;
    private int nextFocusDownId;
    private String hint;


    /**
     * For building the view in code: only single-line mode and IME options are taken, while the
     * input type stays 0 and the hint stays null.
     */
    public WBEditTextClearable(Context context, boolean singleLine, int imeOptions) {
        super(context);
        this.singleLine = singleLine;
        this.imeOptions = imeOptions;
        init();
    }

    public WBEditTextClearable(Context context) {
        super(context);
        init();
    }

    public WBEditTextClearable(Context context, AttributeSet attrs) {
        super(context, attrs);
        // XML attributes are read before init() because init() copies these fields onto the inner
        // field. The other constructors leave the field at 0, false and a null hint, except for
        // the values they are passed.
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, Styleable.WBEditTextClearable);
        final int N = typedArray.getIndexCount();
        for (int i = 0; i < N; ++i) {
            int attr = typedArray.getIndex(i);
            // Case numbers are positions in Styleable.WBEditTextClearable as returned by getIndex,
            // so reordering that array changes which field each value lands in. Unknown positions
            // are only logged.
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

    public WBEditTextClearable(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * The null initializer runs before any constructor body, so it never overwrites the inflater
     * that init() fetches.
     */
    private LayoutInflater inflater = null;

    void init() {
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.clearable_edit_text, this, true);
        editText = (EditText) findViewById(R.id.clearable_edit);
        editText.setSingleLine(singleLine);
        editText.setInputType(inputType);
        editText.setHint(hint);
        editText.setImeOptions(imeOptions);
        editText.setNextFocusDownId(nextFocusDownId);
        editText.setTypeface(Typeface.DEFAULT);
        clearButton = (ImageButton) findViewById(R.id.clearable_button_clear);
        clearButton.setVisibility(INVISIBLE);
        initClearButton();

        initListeners();
    }

    void initClearButton() {
        clearButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Empty text fires afterTextChanged with length 0, which hides the button.
                editText.setText("");

            }
        });
    }

    void initListeners() {
        editText.addTextChangedListener(new TextWatcher() {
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

                // hasFocus() belongs to the wrapper and is true while the inner field is focused.
                // Text such as "abc" set through setText() on an unfocused field keeps the button
                // hidden until focus arrives.
                if (s.length() > 0 && hasFocus()) {
                    clearButton.setVisibility(VISIBLE);
                } else {
                    clearButton.setVisibility(INVISIBLE);
                }
            }
        });
        editText.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // A focus change alone fires no text event, so the rule is repeated: focus with at
                // least one character shows the button, and anything else hides it.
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

    public Editable getText() {
        return editText.getText();
    }

    public void setText(String text) {
        editText.setText(text);
    }

    /**
     * Acts on the inner field only and leaves the singleLine field, which init() reads, unchanged.
     */
    public void setSingleLine(boolean singleLine) {
        editText.setSingleLine(singleLine);
    }

    public EditText getEditText() {
        return editText;
    }

    /**
     * Replaces only the reference. getText, setText, setSingleLine and the clear button's click
     * then use the new view, while both listeners stay on the inflated field.
     */
    public void setEditText(EditText editText) {
        this.editText = editText;
    }


}
