// Stand-in for the Answers kit of the Fabric SDK (not served by any registry): events are written
// to the log instead of to the analytics service.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logCustom(CustomEvent event) {
        Log.i("Answers", "custom event " + event);
    }

    public void logLogin(LoginEvent event) {
        Log.i("Answers", "login event " + event);
    }
}
