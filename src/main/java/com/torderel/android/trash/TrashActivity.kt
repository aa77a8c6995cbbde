/*
 * Shows the trash screen by inflating the activity_trash layout when this ToolbarActivity subclass
 * is created.
 */
package com.torderel.android.trash

import android.os.Bundle
import com.equiis.collaborator.R
import com.torderel.android.ui.activity.ToolbarActivity

class TrashActivity : ToolbarActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Android requires onCreate overrides to call super.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trash)
    }
}
