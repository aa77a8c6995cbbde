/*
 * LinearLayout whose selected state also shows or hides its child with id imgDelete.
 */
package com.torderel.android.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.equiis.collaborator.R;

public class TokenLayout extends LinearLayout {

    public TokenLayout(Context context) {
        super(context);
    }

    public TokenLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setSelected(boolean isSelected) {
        super.setSelected(isSelected);
        // Looked up on every call, so the layout must contain an imgDelete ImageView; GONE also
        // frees the space it took while deselected.
        ImageView imgDelete = (ImageView)findViewById(R.id.imgDelete);
        if (isSelected)
            imgDelete.setVisibility(View.VISIBLE);
        else imgDelete.setVisibility(View.GONE);
    }
}
