/*
 * Obtains a fresh GCM token on the intent service's worker thread and registers it with the SPA
 * gateway through the shared Wi-Fi transport. onHandleIntent handles each delivered intent; a
 * retry intent first revokes the current token, then both paths call attemptTokenRegistration.
 * That method deletes and requests the token, fetches the transport, saves the token on it, sends
 * the registration, records the outcome in the sentTokenToServer preference and broadcasts
 * registrationComplete locally on success. saveToken and sendRegistrationToServer depend on
 * spaTransport having been fetched earlier in that same try block.
 */
package nl.garnerio.spa;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//Asynchronous task to handle GCM key registration
public class RegistrationIntentService extends IntentService {

    /**
     * Static, yet reassigned by every constructor call.
     */
    private static Logger mLogger = null;
    private static final String TAG = "RegistrationIntService";
    private SharedPreferences sharedPreferences;
    /**
     * Cast from SPAGlobal's transport; if that transport is of another kind the cast throws, and
     * the catch block records a failed registration.
     */
    private SPAWifiTransport spaTransport;

    public RegistrationIntentService() {
        super(TAG);
        mLogger = LoggerFactory.getLogger(TAG);
    }

    //Main method, attempts to retrieve the GCM token then registers SPA to SPAgateway
    @Override
    protected void onHandleIntent(Intent intent) {

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // When the extra is absent it defaults to false, so a plain start intent takes the
        // first-try path.
        boolean registrationRetry = intent.getBooleanExtra("registrationInexRetry", false);

        if(!registrationRetry){
            mLogger.info("Attempting first try registration");
            attemptTokenRegistration();
        }
        else{
            mLogger.info("Attempting re-registration of SPA to SPAGW");
            InstanceID instanceID = InstanceID.getInstance(this);
            try {
                instanceID.deleteToken(getString(R.string.gcm_defaultSenderId), "GCM");
            } catch (IOException e) {
                // A failed revoke is only logged; registration is attempted anyway.
                mLogger.error("Failed to revoke token for GCM!");
            }
            attemptTokenRegistration();
        }
    }

    //Actual registration
    private void attemptTokenRegistration(){
        String token = null;

        try {
            // R.string.gcm_defaultSenderId (the Sender ID) is derived from google-services.json
            InstanceID instanceID = InstanceID.getInstance(this);
            instanceID.deleteToken(getString(R.string.gcm_defaultSenderId), "GCM");
            mLogger.warn("Trying to use SenderId (from google-services.json) : " + getString(R.string.gcm_defaultSenderId));
            token = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
                    "GCM", null);
            mLogger.info("GCM Registration Token received");

            spaTransport = (SPAWifiTransport) SPAGlobal.getSPATransport();

            // Save the token that was received from Google
            saveToken(token);

            // Register SPA at the SPA gateway
            sendRegistrationToServer();

            // Written true only after saving and sending both return without throwing; any
            // exception in the try writes false instead, so the flag reflects the latest attempt.
            sharedPreferences.edit().putBoolean("sentTokenToServer", true).apply();

            // Notify local listeners that registration is complete
            Intent registrationComplete = new Intent("registrationComplete");
            LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);

        }catch (Exception e) {
            // Listeners receive no broadcast for a failure, only this log line and the false flag.
            mLogger.warn("Failed to complete token refresh : " + e.toString());
            sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();

        }

    }

    private void saveToken(String token) {
        spaTransport.saveGCMToken(token);
    }

    private void sendRegistrationToServer() {
            spaTransport.registerMessage();

    }
}
