package nl.garnerio.spa;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives the push messages of the gateway. The paging comes as a JSON string under "message";
 * it is stored through the transport and handed to the service, as SMSReceiver does for an SMS.
 */
public class SPAGcmListenerService extends GcmListenerService {

    private final String TAG = this.getClass().getSimpleName();
    private static Logger mLogger = null;

    @Override
    public void onMessageReceived(String from, Bundle data) {
        mLogger = LoggerFactory.getLogger(TAG);
        mLogger.info("Received push message from : " + from);

        PagingWifi paging = new PagingWifi();
        try {
            paging.parseMessage(data.getString("message"));
            paging.setReceivedTime(System.currentTimeMillis());
            SPAGlobal.getSPATransport().processPagingMessage(paging);

            Intent p = new Intent(this, SPASystemServiceWifi.class);
            p.setAction("spa.smsreceiver");
            p.putExtra("smsId", paging.getId());
            startService(p);
        } catch (Exception ex) {
            mLogger.error("Error trying to parse received push message : " + ex.toString());
        }
    }
}
