/*
 * On a broadcast, starts the system service class resolved by name and schedules a repeating alarm
 * that reopens ServiceStarterActivity every five minutes. A boot broadcast adds a bootup extra to
 * the service intent, while a package replacement starts it without one.
 */
package nl.garnerio.spa;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SPAOnBootReceiver extends BroadcastReceiver {

    private static Logger mLogger = null;
    private final String TAG = getClass().getSimpleName();
    /**
     * 5 × 60 × 1000 = 300000 ms, used both as the first delay and as the repeat interval.
     */
    public static int ALARM_INTERVAL_5_MINS = 5 * 60 * 1000;

    @Override
    public void onReceive(Context context, Intent intent) {

        mLogger = LoggerFactory.getLogger(TAG);

        Class<?> reflectedClass = null;
        try {
            reflectedClass = Class.forName("nl.garnerio.spa.SPASystemServiceWifi");
        } catch (ClassNotFoundException e) {
            mLogger.error("Failed to instantiate nl.garnerio.spa.SPASystemServiceWifi");
        }

        if (reflectedClass != null) {
            Intent bootIntent = new Intent(context, reflectedClass);
            bootIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Any other action still starts the service, just without the bootup extra.
            if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
                mLogger.debug("Boot completed, starting SPA System Service");
                bootIntent.putExtra("bootup", true);
            } else if (intent.getAction().equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
                mLogger.debug("Package updated, re-starting SPA System Service...");
            }
            context.startService(bootIntent);
        } else {
            mLogger.warn("Problem, apparently not able to resolve needed SystemService class....");
        }

        /*
         * Set an alarm to run every now and then, to babysit our background service
         */
        Intent in = new Intent(context, ServiceStarterActivity.class);

        // Give the intent its own action so it is told apart from other alarm intents
        in.setAction("spa.babysit");
        in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Set SPA service babysitter
        mLogger.debug("Setting SPA babysitter");
        // Request code 0 with FLAG_UPDATE_CURRENT yields an equal PendingIntent each time, and
        // AlarmManager replaces an alarm set with an equal PendingIntent, so repeated broadcasts
        // keep one alarm rather than stacking them.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, in, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Inexact RTC_WAKEUP lets the system batch the alarm and wakes the device; the first run
        // comes 300000 ms from now.
        am.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + ALARM_INTERVAL_5_MINS, ALARM_INTERVAL_5_MINS, pendingIntent);
    }
}
