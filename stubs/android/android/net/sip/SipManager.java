// Stand-in for the platform's SIP API, which the Android 15 classes used to build and run here
// no longer hold: whether SIP can be used, as the platform reports it through its feature list.
package android.net.sip;

import android.content.Context;
import android.content.pm.PackageManager;

public class SipManager {
    public static boolean isApiSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SIP);
    }
}
