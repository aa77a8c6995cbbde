/*
 * Screen host that runs the toolbar base activity's setup and then inflates the secure contacts
 * layout.
 */
package com.torderel.android.sc.presentation.ui.activities

import android.os.Bundle
import com.equiis.collaborator.R
import com.torderel.android.ui.activity.ToolbarActivity

class SecureContactsActivity : ToolbarActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_secure_contacts)
    }
}
