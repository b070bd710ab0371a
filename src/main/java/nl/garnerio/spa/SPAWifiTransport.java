package nl.garnerio.spa;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;
import com.google.android.gms.iid.InstanceID;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import nl.garnerio.spa.database.PagingContentProvider;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.LoggerFactory;

public class SPAWifiTransport extends SPATransport {

    /**
     * JSON field names used in request bodies and paging data.
     */
    public static final String TAG_INEX_ID = "inex_id";
    public static final String TAG_OPERATION = "operation";
    public static final String TAG_PAGE_ID = "page_id";

    public static final String TAG_CLIENT_NAME = "clientname";
    public static final String TAG_CLIENT_ADDRESS = "clientaddress";
    public static final String TAG_CLIENT_CITY = "clientcity";
    public static final String TAG_CLIENT_POSTAL_CODE = "clientpostalcode";
    public static final String TAG_FIRE_ALARM = "firealarm";
    public static final String TAG_ALARM_TYPE = "alarmtype";
    public static final String TAG_ALARM_INTERVAL = "alarminterval";
    public static final String TAG_PRIORITY = "priority";
    public static final String TAG_CALLBACK_NUMBER = "callbacknumber";
    public static final String TAG_CALLBACK_EXTERNAL = "callbackexternal";
    public static final String TAG_CALLBACK_INTERNAL = "callbackinternal";
    public static final String TAG_DOC_INFO = "docinfo";
    public static final String TAG_DISPLAY_TEXT = "displaytext";
    public static final String TAG_BEEP_CODE = "beepcode";
    public static final String TAG_LETTERS = "letters";

    public static final int SPA_WIFI_OPERATION_REGISTER = 8;

    public static final String TAG_VIOS2_URL_TRIGGER = "vios2_url_trigger";
    public static final String TAG_VIOS2_URL_LIVE = "vios2_url_live";

    static String DEFAULT_GATEWAY_DNS ="pager-gateway.example";

    public static final String GCM_GATEWAY_URL_PAGING_RESPONSE = "/paging-response/";
    public static final String GCM_GATEWAY_URL_PAGING_RESPONSE_TAG = "pagingResponseTag";
    public static final String GCM_GATEWAY_URL_CHECKIN = "/api/v1/checkin/";
    public static final String GCM_GATEWAY_URL_CHECKIN_TAG = "checkinTag";

    //Broadcast intent actions for local registered receivers
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    static final String REGISTRATION_INEX_ERROR = "registrationInexError";
    public static final String REGISTRATION_INEX_COMPLETE = "registrationInexComplete";
    static final String REGISTRATION_INEX_RETRY = "registrationInexRetry";
    public static final String CONNECTIVITY_ERROR_GCM_GATEWAY = "connectivityErrorGcmGateway";
    public static final String FOUND_GCM_GATEWAY = "foundGcmGateway";

    private HashMap<String, String> customHeader = new HashMap<String, String>();
    private InstanceID instanceID;

    /**
     * Only stored and returned here; this class never sets it on its own.
     */
    private boolean GooglePlayServicesInstalled = false;

    public SPAWifiTransport(Context ctx) {
        super(ctx);
        customHeader.put("Authorization","ApiKey test:YOUR_API_KEY");

        // The InstanceID id is sent as unique_id in every request and also forms part of the
        // checkin URL.
        instanceID = InstanceID.getInstance(mContext);
        String newId = instanceID.getId();
        mLogger.warn("Received new ID : " + newId);
    }

    public static boolean validIP (String ip) {
        try {
            if ( ip == null || ip.isEmpty() ) {
                return false;
            }

            // split drops trailing empty strings, so "10.0.0.1." still gives four parts; the
            // endsWith check below rejects that form. An empty inner part such as "10..0.1" makes
            // parseInt throw, which returns false.
            String[] parts = ip.split( "\\." );
            if ( parts.length != 4 ) {
                return false;
            }

            for ( String s : parts ) {
                int i = Integer.parseInt( s );
                if ( (i < 0) || (i > 255) ) {
                    return false;
                }
            }
            // Needed because a trailing dot passes the four-part count above.
            if ( ip.endsWith(".") ) {
                return false;
            }

            return true;
        } catch (NumberFormatException nfe) {
            return false;
        }
    }

    public void saveSharedPreferenceManuallyEnteredGCMGateway (String passedAddress) {
        // apply updates memory at once and writes to disk later, so a retrieve straight after a
        // save already sees the new value.
        SharedPreferences settings = mContext.getSharedPreferences(SPAGlobal.PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("ManualGcmGatewayAdress", passedAddress);
        editor.apply();
        mLogger.debug("saveSharedPreferenceManuallyEnteredGCMGateway() with value : " + passedAddress);
    }

    public String retrieveSharedPreferenceManuallyEnteredGCMGateway () {
        SharedPreferences mPrefs = mContext.getSharedPreferences(SPAGlobal.PREFS_NAME, Context.MODE_PRIVATE);
        // Null means no manual gateway was entered; buildGcmUrl then falls back to the prefix.
        String retrievedValue = mPrefs.getString("ManualGcmGatewayAdress", null);
        mLogger.debug("retrieveSharedPreferenceManuallyEnteredGCMGateway() with value : " + retrievedValue);
        return retrievedValue;
    }

    public void saveSharedPreferenceGCMGatewayPrefix (String passedPrefix) {
        SharedPreferences settings = mContext.getSharedPreferences(SPAGlobal.PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // The dot is stored with the prefix so that prefix + DEFAULT_GATEWAY_DNS forms a host
        // name: "abc" becomes "abc." and then "abc.pager-gateway.example".
        editor.putString("GcmGatewayPrefix", passedPrefix + ".");
        editor.apply();
        mLogger.debug("saveSharedPreferenceGCMGatewayPrefix() with value : " + passedPrefix + ".");
    }

    public String retrieveSharedPreferenceGCMGatewayPrefix () {
        SharedPreferences mPrefs = mContext.getSharedPreferences(SPAGlobal.PREFS_NAME, Context.MODE_PRIVATE);
        // Null means no prefix was saved. A saved value always ends with the dot added on save.
        String retrievedValue = mPrefs.getString("GcmGatewayPrefix", null);
        mLogger.debug("retrieveSharedPreferenceGCMGatewayPrefix() with value : " + retrievedValue);
        return retrievedValue;
    }

    public void saveGCMToken (String passedToken) {
        SharedPreferences settings = mContext.getSharedPreferences(SPAGlobal.PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("GcmToken", passedToken);
        editor.apply();
        // Only whether a token exists is logged, never the token itself.
        mLogger.debug("saveGCMToken() called, token present : " + (passedToken != null));
    }

    public String retrieveGCMToken () {
        SharedPreferences mPrefs = mContext.getSharedPreferences(SPAGlobal.PREFS_NAME, Context.MODE_PRIVATE);
        String retrievedValue = mPrefs.getString("GcmToken", null);
        mLogger.debug("retrieveGCMToken() called, token present : " + (retrievedValue != null));
        return retrievedValue;
    }

    public String retrieveGcmPagingResponseUrl () {
        return buildGcmUrl(GCM_GATEWAY_URL_PAGING_RESPONSE);
    }

    public String retrieveGcmCheckinUrl () {
        return buildGcmUrl(GCM_GATEWAY_URL_CHECKIN);
    }

    private String buildGcmUrl (String postfix) {
        String response = null;
        if ( retrieveSharedPreferenceManuallyEnteredGCMGateway() != null ) {
            response = "https://" + retrieveSharedPreferenceManuallyEnteredGCMGateway() + postfix;
        }
        else {
            if ( retrieveSharedPreferenceGCMGatewayPrefix() != null ) {
                response = "https://" + retrieveSharedPreferenceGCMGatewayPrefix() + DEFAULT_GATEWAY_DNS + postfix;
            }
            else {
                Intent in = new Intent(mContext, ConnectivityStateActivityWifi.class);
                in.putExtra("action", ConnectivityStateActivityWifi.FUNCTIONALITY_NO_CONNECTION);
                in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                mContext.startActivity(in);
            }
        }

        return response;
    }

    public void saveAppInitialized (boolean initialized) {
        SharedPreferences settings = mContext.getSharedPreferences(SPAGlobal.PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("AppInitialized", initialized);
        editor.apply();
        mLogger.debug("saveSharedPreferenceAppInitialized() with value : " + initialized);
    }

    @Override
    public boolean isAppInitialized () {
        SharedPreferences mPrefs = mContext.getSharedPreferences(SPAGlobal.PREFS_NAME, Context.MODE_PRIVATE);
        // Defaults to false, so a fresh install counts as uninitialized until
        // saveAppInitialized(true) is called.
        boolean retrievedValue = mPrefs.getBoolean("AppInitialized", false);
        mLogger.debug("isAppInitialized() with value : " + retrievedValue);
        return retrievedValue;
    }

    @Override
    public boolean hasConnectivity() {
        return hasDataConnectivity();
    }

    @Override
    public void checkConnectivityAndShowPopups(boolean whilstCheckinOperation) {
        mLogger.warn("checkConnectivityAndShowPopups() called with : " + whilstCheckinOperation );

        // During checkin or checkout, a popup appears only when the app is initialized and has no
        // data connection.
        if (whilstCheckinOperation) { //If this method has been invoked during checkin/checkout operation
            if (!hasDataConnectivity() && isAppInitialized()) {
                Intent in = new Intent(mContext, ConnectivityStateActivityWifi.class);
                in.putExtra("action", ConnectivityStateActivityWifi.FUNCTIONALITY_NO_CONNECTION);
                in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                mContext.startActivity(in);
            }
            else {
                mLogger.info("App has connectivity, returning from checkConnectivityAndShowPopups");
            }
        }
        else {
            // An uninitialized app always goes to InitializeActivity first, whatever the
            // connectivity.
            if (!isAppInitialized()) {
                mLogger.warn("App is not initialized, starting Initialization Activity...");
                Intent i = new Intent(mContext, InitializeActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(i);
            } else {
                mLogger.warn("Seems like app already has been initialized with GCM gateway address : "
                        + retrieveSharedPreferenceManuallyEnteredGCMGateway()
                );
                // Wi-Fi off shows action 4, and Wi-Fi on but not connected shows action 5. Wi-Fi
                // connected without data shows no popup.
                if (!hasDataConnectivity()) {
                    if (!isWifiEnabled()) {
                        Intent in = new Intent(mContext, ConnectivityStateActivityWifi.class);
                        in.putExtra("action", ConnectivityStateActivityWifi.FUNCTIONALITY_NO_WIFI_ENABLED);
                        in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        mContext.startActivity(in);
                    } else {
                        if (!isWifiConnected()) {
                            Intent in = new Intent(mContext, ConnectivityStateActivityWifi.class);
                            in.putExtra("action", ConnectivityStateActivityWifi.FUNCTIONALITY_NO_WIFI_CONNECTED);
                            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            mContext.startActivity(in);
                        }
                    }
                } else {
                    mLogger.info("App has connectivity, returning from checkConnectivityAndShowPopups");
                }
            }
        }
    }

    @Override
    public void processPagingMessage (PagingMessage message) {
        mLogger.debug("Entering processPagingMessage()");
        PagingWifi passedPagingMessage = (PagingWifi)message;

        // Id 0 marks a bulk request. Operation 0 targets every paging from one sender (inex_id),
        // operation 2 targets all pagings, and any other operation leaves the cursor null so
        // nothing changes.
        if(passedPagingMessage.getId() == 0) {
            Cursor temp = null;
            switch (passedPagingMessage.getOperatie()) {
                case SPAGlobal.INEX_OPERATION_REMOVE_ALARM:
                    mLogger.debug("processPagingMessage(), request to move all entries to HISTORY state from specific sender : " + passedPagingMessage.getInexId());
                    temp = mContext.getApplicationContext().getContentResolver().query(
                            PagingContentProvider.URI_PAGINGS,
                            null,
                            "inex_id = " + passedPagingMessage.getInexId(),
                            null,
                            null);
                    break;
                case SPAGlobal.INEX_OPERATION_REMOVE_ALL_ALARMS:
                    mLogger.debug("processPagingMessage(), request to move all entries to HISTORY state from all senders : " + passedPagingMessage.getInexId());
                    temp = mContext.getApplicationContext().getContentResolver().query(
                            PagingContentProvider.URI_PAGINGS,
                            null,
                            null,
                            null,
                            null);
                    break;
                default:break;
            }

            if(temp != null) {
                while(temp.moveToNext()){
                    ContentValues values = new ContentValues();

                    // In the bulk path only state 1 maps to 3; any other state, including ones
                    // already moved, is set to 4. sendAlarmHandledIntent fires for every matched
                    // row.
                    if (temp.getInt(
                            temp.getColumnIndex("pagingstate")
                    ) == PagingMessage.ANSWERED
                    )
                    {
                        values.put("pagingstate", PagingMessage.HISTORY_ANSWERED);
                    }
                    else {values.put("pagingstate", PagingMessage.HISTORY_DECLINED);}

                    mContext.getApplicationContext().getContentResolver().update(
                            PagingContentProvider.URI_PAGINGS,
                            values,
                            "p_id"
                                    + " = "
                                    + temp.getInt(temp.getColumnIndex("p_id")),
                            null
                    );

                    sendAlarmHandledIntent(temp.getInt(temp.getColumnIndex("p_id")));
                }
                temp.close();
            }
            else {
                mLogger.debug("processPagingMessage(), cursor was uninitialized");
            }
        }
        else if (passedPagingMessage.getId() > 0) {
            Cursor temp = mContext.getApplicationContext().getContentResolver().query(
                    PagingContentProvider.URI_PAGINGS,
                    null,
                    "p_id" + " = " + passedPagingMessage.getId(),
                    null,
                    null
            );

            if (temp != null) {
                mLogger.debug("Checked if pagingMessage existed, returned cursor has items : " + temp.moveToFirst());

                // Operation 1 on an existing id overwrites that row with the incoming values.
                // Operation 1 on an unknown id inserts it with pagingstate 0.
                if(passedPagingMessage.getOperatie() == SPAGlobal.INEX_OPERATION_ADD_ALARM && temp.moveToFirst()) {
                    temp.moveToFirst();
                    while (!temp.isAfterLast()) {
                        mLogger.debug("Updating PagingMessage with id : " + passedPagingMessage.getId());
                        mContext.getApplicationContext().getContentResolver().update(
                                PagingContentProvider.URI_PAGINGS,
                                passedPagingMessage.toContentValues(),
                                "p_id" + " = " + passedPagingMessage.getId(),
                                null
                        );
                        temp.moveToNext();
                    }
                } else if (passedPagingMessage.getOperatie() == SPAGlobal.INEX_OPERATION_ADD_ALARM && !temp.moveToFirst()) {
                    mLogger.debug("Saving PagingMessage with id : " + passedPagingMessage.getId());
                    passedPagingMessage.setPagingState(PagingMessage.OPEN);
                    mContext.getApplicationContext().getContentResolver().insert(
                            PagingContentProvider.URI_PAGINGS,
                            passedPagingMessage.toContentValues()
                    );
                } else if (temp.moveToFirst() && passedPagingMessage.getOperatie() == SPAGlobal.INEX_OPERATION_REMOVE_ALARM) {
                    temp.moveToFirst();
                    while (!temp.isAfterLast()) {
                        mLogger.debug("Moving PagingMessage with id : " + passedPagingMessage.getId() + " to history");
                        ContentValues values = new ContentValues();
                        values.put("operation", passedPagingMessage.getOperatie());
                        values.put("inex_id", passedPagingMessage.getInexId());
                        values.put("receivedtime", passedPagingMessage.getReceivedTime());
                        // In this single-message path, state 5 (stored after a successful accept)
                        // maps to 3 as well as state 1. All other states map to 4.
                        if (
                                temp.getInt(temp.getColumnIndex(
                                        "pagingstate"))== PagingMessage.ANSWERED
                                        || temp.getInt(temp.getColumnIndex(
                                        "pagingstate"))== PagingMessage.ACCEPTED
                                )
                        {
                            values.put("pagingstate", PagingMessage.HISTORY_ANSWERED);
                        }
                        else {values.put("pagingstate", PagingMessage.HISTORY_DECLINED);}
                        mContext.getApplicationContext().getContentResolver().update(
                                PagingContentProvider.URI_PAGINGS,
                                values,
                                "p_id" + " = " + passedPagingMessage.getId(),
                                null
                        );
                        temp.moveToNext();
                    }

                    // Sent once per message, after all matching rows have been updated.
                    sendAlarmHandledIntent(passedPagingMessage.getId());
                }
                temp.close();
            }
        }
    }

    public void registerMessage () {
        mLogger.debug("registerMessage() called");

        // If no gateway is stored yet, this waits 500 ms once and then tests again. The thread
        // calling this blocks for that time.
        if ( retrieveGcmCheckinUrl() == null) {
            try {
                mLogger.debug("No gateway ip address available, let's wait a little...");
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if ( retrieveGcmCheckinUrl() != null ) {
            HashMap<String, Object> hmap = new HashMap<String,Object>();
            hmap.put("unique_id", instanceID.getId());
            hmap.put("gcm_token", retrieveGCMToken());
            String version = ((SPAGlobal)mContext.getApplicationContext()).getVersionName();
            if ( version != null ) {
                hmap.put("version", version);
            }
            else {
                // "3.0" is sent when the application reports no version name;
                // deviceCheckingInMessage uses the same fallback.
                hmap.put("version", "3.0");
            }
            // Operation 8 is what CustomJsonObjectRequest checks to send the registration-complete
            // broadcast.
            hmap.put("operation", SPA_WIFI_OPERATION_REGISTER);

            CustomJsonObjectRequest req = new CustomJsonObjectRequest(
                    Request.Method.POST,
                    retrieveGcmCheckinUrl(),
                    new JSONObject(hmap),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // toString(10) pretty-prints the JSON with an indent of 10 spaces,
                                // for the log only.
                                mLogger.debug("Response:" + response.toString(10));
                            } catch (JSONException e) {
                                mLogger.error("Error in response : " + e.toString());
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    mLogger.error("Could not send register message : " + error);

                    // Registration failures are reported only by local broadcast, with no popup.
                    // The other requests here use popup error listeners instead.
                    Intent registeredSPA = new Intent(REGISTRATION_INEX_ERROR);
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(registeredSPA);
                }
            }
            );

            // Each request here uses a 20000 ms socket timeout and 5 retries through
            // SPARetryPolicy. setShouldRetryServerErrors(true) makes Volley apply that policy to
            // 5xx answers too, not only to timeouts.
            int socketTimeout = 20000;
            int retries = 5;
            RetryPolicy policy = new SPARetryPolicy(socketTimeout, retries);

            req.setRetryPolicy(policy)
                    .setShouldRetryServerErrors(true)
                    .setShouldCache(false)
            ;

            VolleySingleton.getInstance(mContext).addToRequestQueue(req, GCM_GATEWAY_URL_CHECKIN_TAG);
        }
    }

    @Override
    public void acceptPagingMessage(PagingMessage pagingMessage, final Activity activityToClose) {

        try {
            mLogger.debug("acceptPagingMessage() called with id : " + pagingMessage.getId());

            if ( retrieveGcmPagingResponseUrl() != null ) {
                final PagingWifi passedMessage = (PagingWifi) pagingMessage;

                HashMap<String,Object> hmap = new HashMap<String,Object>();
                hmap.put("unique_id", instanceID.getId());
                hmap.put(SPAWifiTransport.TAG_INEX_ID, passedMessage.getInexId());
                hmap.put(SPAWifiTransport.TAG_PAGE_ID, passedMessage.getId());

                // Operation 5 marks an accept. After a successful response the same value is
                // stored locally as pagingstate 5.
                hmap.put(SPAWifiTransport.TAG_OPERATION, SPAGlobal.SPA_OPERATION_ACCEPTED_ALARM);

                CustomJsonObjectRequest req = new CustomJsonObjectRequest(
                        Request.Method.POST,
                        retrieveGcmPagingResponseUrl(),
                        new JSONObject(hmap),
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    mLogger.debug("Response:" + response.toString(10));
                                    mLogger.debug("Update database with Paging-State set to answered");
                                    // The local state changes only after the gateway confirms. On
                                    // failure the row keeps its previous state and
                                    // customErrorListener shows the popup.
                                    passedMessage.setPagingState(PagingMessage.ACCEPTED);
                                    ContentValues values = new ContentValues();
                                    values.put("pagingstate", passedMessage.getPagingState());
                                    mContext.getContentResolver().update(
                                            PagingContentProvider.URI_PAGINGS,
                                            values,
                                            "p_id" + " = " + passedMessage.getId(),
                                            null
                                    );

                                    mLogger.debug("Creating and showing Toast with sms-accepted");
                                    ((SPAGlobal)mContext.getApplicationContext()).showCustomToastMessage(
                                            mContext.getString(R.string.accept_paging_toast_message),
                                            SPAGlobal.ICON_ACCEPT_ALARM,
                                            activityToClose,
                                            true
                                    );

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, new SPAWifiTransport.customErrorListener()
                );

                int socketTimeout = 20000;
                int retries = 5;
                RetryPolicy policy = new SPARetryPolicy(socketTimeout, retries);

                req.setRetryPolicy(policy)
                        .setShouldRetryServerErrors(true)
                        .setShouldCache(false)
                ;

                VolleySingleton.getInstance(mContext).addToRequestQueue(req, GCM_GATEWAY_URL_PAGING_RESPONSE_TAG);
            }
        }
        catch (Exception ioex) {
            mLogger.error("acceptPagingMessage(), io exception : " + ioex.toString());
        }
    }

    public boolean isGooglePlayServicesInstalled() {
        return GooglePlayServicesInstalled;
    }

    public void setGooglePlayServicesInstalled(boolean googlePlayServicesInstalled) {
        GooglePlayServicesInstalled = googlePlayServicesInstalled;
    }

    public void resolveGCMGatewayDNS () {
        mLogger.debug("Starting AsyncTaskRunner resolveDNS");
        AsyncTaskRunner resolveDNS = new AsyncTaskRunner();
        resolveDNS.execute();
    }

    @Override
    public void init(Context ctx) {
        // A null context is ignored, so the previous context and logger stay in place.
        if ( ctx != null ) {
            mContext = ctx;
            mLogger = LoggerFactory.getLogger("SPAWifiTransport");
        }
    }

    /**
     * Adds the shared custom headers and turns register responses and empty bodies into the
     * handling described below.
     */
    private class CustomJsonObjectRequest extends JsonObjectRequest {
        private int mAction = 0;
        public CustomJsonObjectRequest(int method, String url, JSONObject jsonRequest, Response.Listener listener, Response.ErrorListener errorListener) {
            super(method, url, jsonRequest, listener, errorListener);
            try {
                // A body without an "operation" key leaves mAction at 0, which matches no special
                // handling in parseNetworkResponse.
                mAction = jsonRequest.getInt(SPAWifiTransport.TAG_OPERATION);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
            mLogger.debug("CustomJsonObjectRequest.parseNetworkResponse{} called, with statusCode : " + response.statusCode);

            // mAction is the "operation" value from the request body, so only register requests
            // (operation 8) broadcast REGISTRATION_INEX_COMPLETE, and only on status 201. This
            // runs on a Volley worker thread before the response listener is called.
            if ( mAction == SPA_WIFI_OPERATION_REGISTER ) {
                if (response.statusCode == 201) {
                    Intent registeredSPA = new Intent(REGISTRATION_INEX_COMPLETE);
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(registeredSPA);
                }
            }
            try {
                if ( response.data.length == 0) {
                    // JsonObjectRequest cannot parse an empty body, so a response with no content
                    // is given "{}" instead. Without this, a 201 or 204 with no body would end up
                    // in the error listener rather than the success listener.
                    byte [] responseData = "{}".getBytes("UTF8");

                    response = new NetworkResponse(response.statusCode, responseData, response.headers, response.notModified);
                }
            } catch (UnsupportedEncodingException e2) {
                e2.printStackTrace();
            }

            return super.parseNetworkResponse(response);
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            mLogger.debug("CustomJsonObjectRequest.getHeaders{} called");
            // Every request gets this same map instance, so a change to customHeader affects all
            // later requests.
            return customHeader;
        }
    }

    private class customErrorListener implements Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
            mLogger.warn("Error sending volley-message : " + error);

            Intent in = new Intent(mContext, ConnectivityStateActivityWifi.class);
            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Timeouts and missing connections show action 100. A ServerError still starts the
            // activity, but without an action extra. Every other error shows action 3.
            if(error instanceof TimeoutError || error instanceof NoConnectionError) {
                in.putExtra("action", ConnectivityStateActivityWifi.FUNCTIONALITY_NO_GATEWAY_REACHABLE);
            }
            else if(error instanceof ServerError) {
                if (error.networkResponse.statusCode == 500) {
                    mLogger.error("Received Internal Server error from SPAGW");
                }
            }
            else {
                in.putExtra("action", ConnectivityStateActivityWifi.FUNCTIONALITY_NO_CONNECTION);
            }
            mContext.startActivity(in);
        }
    }

    @Override
    public void declinePagingMessage(PagingMessage message, final Activity activityToClose) {

        try {
            mLogger.debug("declinePagingMessage() called with id : " + message.getId());

            if ( retrieveGcmPagingResponseUrl() != null ) {
                final PagingWifi passedMessage = (PagingWifi) message;

                HashMap<String, Object> hmap = new HashMap<String, Object>();
                hmap.put("unique_id", instanceID.getId());
                hmap.put(SPAWifiTransport.TAG_INEX_ID, passedMessage.getInexId());
                hmap.put(SPAWifiTransport.TAG_PAGE_ID, passedMessage.getId());

                // Operation 2 marks a decline. After a successful response the same value is
                // stored locally as pagingstate 2.
                hmap.put(SPAWifiTransport.TAG_OPERATION, SPAGlobal.SPA_OPERATION_DECLINED_ALARM);

                CustomJsonObjectRequest req = new CustomJsonObjectRequest(
                        Request.Method.POST,
                        retrieveGcmPagingResponseUrl(),
                        new JSONObject(hmap),
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    mLogger.debug("Response:" + response.toString(10));

                                    mLogger.debug("Update database with Paging-State set to declined");
                                    passedMessage.setPagingState(PagingMessage.DECLINED);
                                    ContentValues values = new ContentValues();
                                    values.put("pagingstate", passedMessage.getPagingState());
                                    mContext.getContentResolver().update(
                                            PagingContentProvider.URI_PAGINGS,
                                            values,
                                            "p_id" + " = " + passedMessage.getId(),
                                            null
                                    );

                                    mLogger.debug("Creating and showing Toast with sms-declined text");
                                    ((SPAGlobal)mContext.getApplicationContext()).showCustomToastMessage(
                                            mContext.getString(R.string.decline_paging_toast_message),
                                            SPAGlobal.ICON_REFUSE_ALARM,
                                            activityToClose,
                                            true
                                    );

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, new SPAWifiTransport.customErrorListener()
                );

                int socketTimeout = 20000;
                int retries = 5;
                RetryPolicy policy = new SPARetryPolicy(socketTimeout, retries);

                req.setRetryPolicy(policy)
                        .setShouldRetryServerErrors(true)
                        .setShouldCache(false)
                ;

                VolleySingleton.getInstance(mContext).addToRequestQueue(req, GCM_GATEWAY_URL_PAGING_RESPONSE_TAG);
            }
        }
        catch (Exception ioex) {
            mLogger.error("declinePagingMessage(), io exception : " + ioex.toString());
        }
    }

    private class CheckinErrorListener implements Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
            mLogger.warn("Error sending checkin volley-message : " + error);

            Intent in;
            // A 404 triggers the retry broadcast and no popup. A null networkResponse (no HTTP
            // answer) falls through to the timeout and connection checks.
            if (error.networkResponse != null && error.networkResponse.statusCode == 404) {
                in = new Intent(REGISTRATION_INEX_RETRY);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(in);
            }
            else {
                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                    in = new Intent(mContext, ConnectivityStateActivityWifi.class);
                    in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    in.putExtra("action", ConnectivityStateActivityWifi.FUNCTIONALITY_NO_GATEWAY_REACHABLE);
                } else {
                    in = new Intent(mContext, ConnectivityStateActivityWifi.class);
                    in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    in.putExtra("action", ConnectivityStateActivityWifi.FUNCTIONALITY_NO_CONNECTION);
                }
                mContext.startActivity(in);
            }
        }
    }

    @Override
    public void deviceCheckingInMessage(final boolean checkingIn) {

        try {
            mLogger.debug("deviceCheckingInMessage() called with value : " + checkingIn);

            if ( retrieveGcmCheckinUrl() != null ) {

                mLogger.debug("Cancelling pending checkin/checkout requests... ");

                // Checkin and checkout share the GCM_GATEWAY_URL_CHECKIN_TAG with registerMessage.
                // Cancelling by that tag drops any queued checkin, checkout or register request,
                // so only the latest state change is still in flight.
                VolleySingleton.getInstance(mContext).cancelPendingRequests(GCM_GATEWAY_URL_CHECKIN_TAG);

                HashMap<String,Object> hmap = new HashMap<String,Object>();
                hmap.put("unique_id", instanceID.getId());
                hmap.put("gcm_token", retrieveGCMToken());
                String version = ((SPAGlobal)mContext.getApplicationContext()).getVersionName();
                if ( version != null ) {
                    hmap.put("version", version);
                }
                else {
                    hmap.put("version", "3.0");
                }
                // Operation 3 means checkin and 4 means checkout. The local checked-in status
                // changes only after the server answers successfully.
                if (checkingIn) {
                    hmap.put("operation", SPAGlobal.SPA_OPERATION_DEVICE_CHECKING_IN);
                }
                else { hmap.put("operation", SPAGlobal.SPA_OPERATION_DEVICE_CHECKING_OUT);}

                CustomJsonObjectRequest req = new CustomJsonObjectRequest(
                        Request.Method.PATCH,
                        retrieveGcmCheckinUrl() + instanceID.getId() + "/",
                        new JSONObject(hmap),
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    mLogger.debug("Response:" + response.toString(10));

                                    ((SPAGlobal)mContext.getApplicationContext()).setDeviceCheckedInStatus(checkingIn);
                                    ((SPAGlobal)mContext.getApplicationContext()).setUserDeclinedCheckout(false);

                                    Answers.getInstance().logLogin(new LoginEvent()
                                            .putMethod("Registration")
                                            .putCustomAttribute("Checkin", checkingIn?"Checkin":"Checkout")
                                            .putSuccess(true)
                                    );

                                    // After a successful checkout, every stored paging is moved
                                    // on: state 1 becomes 3 and any other state becomes 4.
                                    if ( !checkingIn ) {
                                        mLogger.info("Just checked out out so moving all active alarms to history !");
                                        Cursor temp = mContext.getContentResolver().query(
                                                PagingContentProvider.URI_PAGINGS,
                                                null,
                                                null,
                                                null,
                                                null);

                                        if (temp != null) {
                                            while (temp.moveToNext()) {

                                                ContentValues values = new ContentValues();

                                                if (temp.getInt(
                                                        temp.getColumnIndex("pagingstate")
                                                ) == PagingMessage.ANSWERED
                                                        )
                                                {
                                                    values.put("pagingstate", PagingMessage.HISTORY_ANSWERED);
                                                }
                                                else {values.put("pagingstate", PagingMessage.HISTORY_DECLINED);}

                                                mContext.getContentResolver().update(
                                                        PagingContentProvider.URI_PAGINGS,
                                                        values,
                                                        "p_id"
                                                                + " = "
                                                                + temp.getInt(temp.getColumnIndex("p_id")),
                                                        null
                                                );
                                            }

                                            temp.close();
                                        }
                                        else {
                                            mLogger.error("Paging content provider return null Cursor!");
                                        }
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, new SPAWifiTransport.CheckinErrorListener()
                );

                int socketTimeout = 20000;
                int retries = 5;
                RetryPolicy policy = new SPARetryPolicy(socketTimeout, retries);

                req.setRetryPolicy(policy)
                        .setShouldRetryServerErrors(true)
                        .setShouldCache(false)
                ;

                mLogger.debug("deviceCheckingInMessage() sending with operation : " + hmap.get("operation")
                        + ", version : " + hmap.get("version"));
                VolleySingleton.getInstance(mContext).addToRequestQueue(req, GCM_GATEWAY_URL_CHECKIN_TAG);
            }
        }
        catch (Exception ioex) {
            mLogger.error("deviceCheckingInMessage(), io exception : " + ioex.toString());
        }
    }

    @Override
    public void receivedPagingMessage(PagingMessage message) {

        try {
            mLogger.debug("receivedPagingMessage() called with id : " + message.getId());

            if ( retrieveGcmPagingResponseUrl() != null ) {

                final PagingWifi passedMessage = (PagingWifi) message;

                HashMap<String,Object> hmap = new HashMap<String,Object>();
                hmap.put("unique_id", instanceID.getId());
                hmap.put(SPAWifiTransport.TAG_INEX_ID, passedMessage.getInexId());
                hmap.put(SPAWifiTransport.TAG_PAGE_ID, passedMessage.getId());
                // The operation sent mirrors the message's own operation. Values other than 0 and
                // 1 send no "operation" key at all.
                if (passedMessage.getOperatie() == SPAGlobal.INEX_OPERATION_REMOVE_ALARM) {
                    hmap.put(SPAWifiTransport.TAG_OPERATION, SPAGlobal.SPA_OPERATION_REMOVED_ALARM);
                } else if (passedMessage.getOperatie() == SPAGlobal.INEX_OPERATION_ADD_ALARM) {
                    hmap.put(SPAWifiTransport.TAG_OPERATION, SPAGlobal.SPA_OPERATION_ADDED_ALARM);
                }

                CustomJsonObjectRequest req = new CustomJsonObjectRequest(
                        Request.Method.POST,
                        retrieveGcmPagingResponseUrl(),
                        new JSONObject(hmap),
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    mLogger.debug("Response:" + response.toString(10));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, new SPAWifiTransport.customErrorListener()
                );

                int socketTimeout = 20000;
                int retries = 5;
                RetryPolicy policy = new SPARetryPolicy(socketTimeout, retries);

                req.setRetryPolicy(policy)
                        .setShouldRetryServerErrors(true)
                        .setShouldCache(false)
                ;

                VolleySingleton.getInstance(mContext).addToRequestQueue(req, GCM_GATEWAY_URL_PAGING_RESPONSE_TAG);
            }
        }
        catch (Exception ioex) {
            mLogger.error("receivedPagingMessage(), io exception : " + ioex.toString());
        }
    }

    @Override
    public PagingMessage convertFromCursor(Cursor c) {
        PagingWifi newMessage = new PagingWifi();
        newMessage.convertFromCursor(c);
        return newMessage;
    }

    @Override
    public void setupTelephonyHooks() {
        //Define a listener that responds to phone service state changes
        if (phoneListener == null) {
            phoneListener = new PhoneCallListener();
        }
        telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE | PhoneStateListener.LISTEN_SERVICE_STATE);
    }

    private class PhoneCallListener extends SPATransport.PhoneCallListener{
        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            mLogger.debug("onServiceStateChanged called");

            String phonestate;

            switch( serviceState.getState() ) {
                case ServiceState.STATE_EMERGENCY_ONLY: phonestate = "STATE_EMERGENCY_ONLY"; break;
                case ServiceState.STATE_IN_SERVICE: phonestate = "STATE_IN_SERVICE"; break;
                case ServiceState.STATE_OUT_OF_SERVICE: phonestate = "STATE_OUT_OF_SERVICE"; break;
                case ServiceState.STATE_POWER_OFF: phonestate = "STATE_POWER_OFF"; break;
                default:
                    phonestate = "Unknown";
                    break;
            }

            // Only the numeric state and the time of the change are kept. The text above is used
            // for the log line only.
            SPAWifiTransport.this.GSM_CONNECTIVITY_STATUS = serviceState.getState();
            SPAWifiTransport.this.LAST_CONNECTIVITY_CHANGE_TIMESTAMP = System.currentTimeMillis();

            mLogger.debug("Phone-Service state via phonestatelistener : " + phonestate);
        }
    };

    /**
     * Name lookup is network I/O and Android rejects it on the main thread, so it runs in
     * doInBackground. The resolved address is only logged; callers learn the outcome from the
     * broadcasts.
     */
    private class AsyncTaskRunner extends AsyncTask<Void, Void, Void> {

        String value = null;
        InetAddress returned = null;
        @Override
        protected Void doInBackground(Void... params) {

            try {
                // getByName either returns an address or throws UnknownHostException, so reaching
                // the next line means the lookup succeeded.
                returned = InetAddress.getByName(
                        retrieveSharedPreferenceGCMGatewayPrefix() + DEFAULT_GATEWAY_DNS
                );
                if (returned != null) {
                    value = returned.getHostAddress();
                }

                mLogger.debug("AsyncTaskRunner, doInBackground(), returned ip address : " + value
                        + " for prefix : "
                        + retrieveSharedPreferenceGCMGatewayPrefix()
                        + DEFAULT_GATEWAY_DNS
                );
            }
            catch (UnknownHostException e) {
                mLogger.warn("solveGCMGatewayDNS(), unknowHost exception : " + e.toString());
                // The failure broadcast is sent from the background thread. The success broadcast
                // waits for onPostExecute, which runs on the main thread.
                Intent gcmGatewayNotFound = new Intent(CONNECTIVITY_ERROR_GCM_GATEWAY);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(gcmGatewayNotFound);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // value stays null when the lookup failed, so exactly one of the two broadcasts is
            // sent per run.
            if ( value != null ) {
                Intent gcmGatewayFound = new Intent(FOUND_GCM_GATEWAY);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(gcmGatewayFound);
            }
        }

    }

}
