// Stand-in for the Cast framework's controller of a cast device: an empty screen.
package com.google.android.gms.cast.framework.media.widget;

import android.app.Activity;

public class ExpandedControllerActivity extends Activity {
}
