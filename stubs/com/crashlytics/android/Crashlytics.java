// Stand-in for Crashlytics (com.crashlytics.android.Crashlytics, not served on Maven Central):
// the crash-reporting kit; with no service behind it, crashes are reported nowhere.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
