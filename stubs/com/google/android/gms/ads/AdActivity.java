// Stand-in for the ad SDK's AdActivity, which is not rebuilt here: a plain Activity, so that the
// battery receiver can finish any open one on unplug.
package com.google.android.gms.ads;

import android.app.Activity;

public class AdActivity extends Activity {
}
