/*
 * Shows the image-view layout inside the base toolbar activity, with no further logic.
 */
package com.torderel.android.ui.activity;

import android.os.Bundle;

import com.equiis.collaborator.R;

public class MyImageViewActivity extends ToolbarActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wb_image_view);
    }

}
