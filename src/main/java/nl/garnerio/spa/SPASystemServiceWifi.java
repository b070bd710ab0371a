/*
 * Runs as a background service that watches connectivity broadcasts and the results of silent
 * re-registration, keeps a periodic health-check job scheduled, and opens a connectivity status
 * screen after a network loss. onCreate registers a system receiver for CONNECTIVITY_ACTION and a
 * local receiver for three registration actions, and onDestroy removes both and cancels any
 * pending delayed check. When connectivity drops and no other network is offered, the network
 * receiver posts a delayed runnable on the shared handler. That runnable re-reads the active
 * network and starts ConnectivityStateActivityWifi with a no-wifi or wifi-connected action. The
 * static mRetrying flag limits silent re-registration to one attempt per lost registration.
 */
package nl.garnerio.spa;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SPASystemServiceWifi extends SPASystemService {
	/**
	 * The runtime simple class name serves both as the logcat tag and as the slf4j logger name set
	 * in onCreate.
	 */
	private final String TAG = this.getClass().getSimpleName();
	private NetworkChangeReceiver mNwReceiver;
	private InexReRegistrationReceiver mInexReceiver;
	/**
	 * Assigned only in onCreate, yet both receivers and the runnable log through it, so they
	 * depend on onCreate having run first.
	 */
	private static Logger mLogger = null;
	/**
	 * Created with the service, so delayed connectivity checks run on the thread that created the
	 * service.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Static, so it is shared by every instance; it is true from the start of a silent
	 * re-registration until that attempt completes or a second retry request arrives.
	 */
	private static boolean mRetrying=false;

	public SPASystemServiceWifi() {
		super();
	}

	@Override
	public void onCreate() {
		super.onCreate();

		mLogger = LoggerFactory.getLogger(TAG);
		mLogger.info("SPA_IP Service Started.");
        IntentFilter intf = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		mNwReceiver = new NetworkChangeReceiver();
		registerReceiver(mNwReceiver, intf);

		/**
		 * Listens for the results of the silent re-registration to the
		 * communication gateway in the background.
		 */
		IntentFilter filterInexRegistration = new IntentFilter("registrationInexRetry");
		filterInexRegistration.addAction("registrationInexComplete");
		filterInexRegistration.addAction("registrationInexError");

		mInexReceiver = new InexReRegistrationReceiver();
		// Local broadcasts reach only receivers in this process, so these registration results
		// come from within the app.
		LocalBroadcastManager.getInstance(this).registerReceiver(
				mInexReceiver,
				filterInexRegistration);

	}

    @Override
    public void onDestroy() {
        super.onDestroy();
        mLogger.warn("SPA_IP service stopping!");
        // The pending runnable must be removed along with the receivers, otherwise a check posted
        // before shutdown could still start an activity after the service is gone.
        unregisterReceiver(mNwReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mInexReceiver);
		mHandler.removeCallbacks(checkConnectivityChangedTimeTask);
    }

	/**
	 * The callback for when the service is started
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int ret = super.onStartCommand(intent, flags, startId);
		Log.d(TAG, "onStartCommand: Checking if healthcheck job is running");

		// Check if an healthcheck job is already running, if not, start it
		JobScheduler js = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
		// getAllPendingJobs returns every job this app has scheduled, so any pending job, not only
		// the health check, stops a new one from being scheduled.
		if (js.getAllPendingJobs().isEmpty()) {
			Log.d(TAG, "onStartCommand: Starting HealthCheck job");
			ComponentName serviceName = new ComponentName(this, HealthCheckJobservice.class);
			// Job id 1 with a three-minute period (180000 ms), persisted so that it survives a
			// reboot.
			JobInfo ji = new JobInfo.Builder(1, serviceName)
					.setPeriodic(3 * 60 * 1000) // every three minutes
					.setPersisted(true)
					.build();

			if (js.schedule(ji) == JobScheduler.RESULT_FAILURE) {
				Log.e(TAG, "onStartCommand: Failed to schedule healthcheck job!!!!");
			}
		} else {
			Log.d(TAG, "onStartCommand: Not starting new healthcheck job, found:");
			for (JobInfo job : js.getAllPendingJobs()) {
				Log.d(TAG, "job: " + job.getService().flattenToShortString());
			}
		}

		// Passes the base class's return value through unchanged, so the base class decides the
		// restart behaviour.
		return ret;
	}

	private class InexReRegistrationReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// First retry: sets the flag and starts RegistrationIntentService with the retry
			// extra. A second retry while the flag is set only clears it, so a third retry starts
			// a fresh attempt: retry→true and start, retry→false, retry→true and start.
			if (intent.getAction().equals("registrationInexRetry")) {
				if (!mRetrying) {
					mRetrying = true;
					mLogger.debug("Registration to the SPAGW was lost, attempting silent re-registration...");
					Intent in = new Intent(SPASystemServiceWifi.this, RegistrationIntentService.class);
					in.putExtra("registrationInexRetry",true);
					startService(in);
				} else {
					mLogger.debug(" Already tried to re-register to SPA, leaving resolution to the user. STarting InitializeActivity");
					mRetrying = false;
				}
			} else if ((intent.getAction().equals("registrationInexComplete")) && (mRetrying)) {
				mRetrying = false;
				mLogger.debug("Silent re-registration to the SPA successful");
			}
		}
	}


	/**
	 * No active network reports no wifi, and an active wifi network reports connected. Any other
	 * active type, such as mobile, starts nothing.
	 */
	private Runnable checkConnectivityChangedTimeTask = new Runnable() {
		@Override
		public void run() {
			mLogger.debug("checkConnectivityChangedTimeTask.run() called...");
			ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			if (netInfo == null) {
				mLogger.debug("checkConnectiviyChangedTimeTask() Wifi DISCONNECTED state");
				Intent in = new Intent(getApplicationContext(), ConnectivityStateActivityWifi.class);
				in.putExtra("action", ConnectivityStateActivityWifi.FUNCTIONALITY_NO_WIFI_CONNECTED);
				// NEW_TASK is required to start an activity from a service context. CLEAR_TOP
				// brings an existing instance forward instead of stacking another one.
				in.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(in);
			} else if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				mLogger.debug("checkConnectiviyChangedTimeTask() Wifi is connected");
				Intent in = new Intent(getApplicationContext(), ConnectivityStateActivityWifi.class);
				in.putExtra("action", ConnectivityStateActivityWifi.FUNCTIONALITY_WIFI_CONNECTED);
				in.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(in);
			}
		}
	};

    public class NetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo ni = cm.getActiveNetworkInfo();
                NetworkInfo other_ni = intent.getParcelableExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);
                // With no active network, the other-network extra signals a possible failover, so
                // no check is scheduled and the user is not yet told.
                if (ni == null) {	// ni is lost!!
                    if (other_ni != null) {	// not the only network, switch over
                        mLogger.warn("Other network info available, system might be failing over to {}. Not notifying user yet...", other_ni.getTypeName());
                    } else {
                        mLogger.debug("Network connectivity lost, initiating holdoff...");
                        // Removing before posting restarts the 5000 ms hold-off on each loss.
                        // Losses at 0 s and 3 s give a single check at 8 s.
                        mHandler.removeCallbacks(checkConnectivityChangedTimeTask);
                        mHandler.postDelayed(checkConnectivityChangedTimeTask, 5000);
                    }
                } else {	// something new available, what?
                    // A returning network is only logged. A check that is already pending is not
                    // cancelled, so it still runs and reports whatever state it finds then.
                    if (intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false)) {
                        mLogger.warn("System failed over to network type {}, state {}", ni.getTypeName(), ni.getState().toString());
                    } else {
                        mLogger.warn("System got {}, network type {}", ni.getState().toString(), ni.getTypeName());

                    }
                }
            }
        }
    }
}
