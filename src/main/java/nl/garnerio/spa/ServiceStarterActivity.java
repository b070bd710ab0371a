/*
 * Runs with no visible UI. On each launch it decides whether to start SPASystemServiceWifi, arms a
 * five-minute repeating alarm that relaunches it with the "spa.babysit" action, resumes check-in
 * state once the transport reports it is initialized, and then finishes. The service class is
 * looked up by name at runtime. Only a babysit launch scans the running services, so any other
 * action starts the service and re-arms the alarm.
 */
package nl.garnerio.spa;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts the system service if it is not running and schedules a repeating
 * babysitter alarm that checks on it again.
 */
public class ServiceStarterActivity extends Activity {

    private final String TAG = getClass().getSimpleName();

    /**
     * Milliseconds: 1000 * 60 * 5 = 300000.
     */
    public static int ALARM_INTERVAL_5_MINS = (1000 * 60 *5);
    public static int ALARM_INTERVAL_10_MINS = (1000 * 60 * 10);
    public static int ALARM_INTERVAL_15_MINS = (1000 * 60 * 15);

    Class reflectedClass=null;
    private static Logger mLogger=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

	 mLogger = LoggerFactory.getLogger(TAG);

        boolean startService = true;

        Intent in = getIntent();

        try {
            reflectedClass = Class.forName("nl.garnerio.spa.SPASystemServiceWifi");
        } catch(ClassNotFoundException e) {
            mLogger.error("Failed to instantiate nl.garnerio.spa.SPASystemServiceWifi");
        }

        if (in.getAction().equals("spa.babysit")) {
            mLogger.debug("Checking SPA babysitter...");

            ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

            // Integer.MAX_VALUE asks for every running service. A class-name match suppresses both
            // the restart and the re-arming of the alarm.
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
		 if(reflectedClass == null ) {
	            mLogger.warn("Apparently we could not find the needed class through reflection...");
		} else {
                	if (reflectedClass.getName().equals(service.service.getClassName())) {
		   	 	mLogger.debug("Service is still running, not starting it anew");
                    		startService = false;
               		}
	    	}
            }
        }

        if (startService) {
            mLogger.debug("Starting service, not running at the moment");
	    if(reflectedClass != null)
		startService(new Intent(this, reflectedClass));

            Intent newin = new Intent(getBaseContext(), ServiceStarterActivity.class);
            newin.setAction("spa.babysit");
            newin.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mLogger.debug("Setting SPA babysitter");
            // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent, so setting
            // the alarm again replaces the earlier alarm instead of adding a second one.
            PendingIntent pendingIntent = PendingIntent.getActivity(getBaseContext(), 0, newin, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager am = (AlarmManager) getBaseContext().getSystemService(Context.ALARM_SERVICE);
            // The first run comes about 5 minutes from now, then roughly every 5 minutes. Being
            // inexact, the system may batch or shift it.
            am.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + ALARM_INTERVAL_5_MINS,
                    ALARM_INTERVAL_5_MINS, pendingIntent);
        }

	// do a spa.checkin action if we're done with initialization only!!
        if (SPAGlobal.getSPATransport().isAppInitialized()) {
	    ((SPAGlobal) getApplicationContext()).resumeCheckInState(false, true);
        } else {
	    Log.d(TAG,"onCreate: Not showing resumeCheckinState because we're not initialized");
	}

        // Finishing right away keeps this activity from ever staying on screen.
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }
}
