package nl.garnerio.spa;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The periodic health check that SPASystemServiceWifi schedules. Without data connectivity it
 * shows the lost-connection popup; with it, it sends the current check-in state to the gateway
 * again, so the check-in listeners handle the gateway's answer.
 */
public class HealthCheckJobservice extends JobService {

    private final String TAG = this.getClass().getSimpleName();
    private static Logger mLogger = null;

    @Override
    public boolean onStartJob(JobParameters params) {
        mLogger = LoggerFactory.getLogger(TAG);
        SPATransport spaTransport = SPAGlobal.getSPATransport();

        if (!spaTransport.isAppInitialized()) {
            mLogger.debug("onStartJob(), app is not initialized, nothing to check");
        } else if (!spaTransport.hasDataConnectivity()) {
            mLogger.warn("onStartJob(), health check failed: no data connectivity");
            Intent in = new Intent(this, ConnectivityStateActivityWifi.class);
            in.putExtra("action", ConnectivityStateActivityWifi.FUNCTIONALITY_LOST_CONNECTION);
            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivity(in);
        } else {
            mLogger.debug("onStartJob(), sending the check-in state to the gateway");
            spaTransport.deviceCheckingInMessage(((SPAGlobal) getApplicationContext()).getDeviceCheckedInStatus());
        }
        // All work is handed on, so the job is done
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
