/*
 * Base class for the app's transports. It holds the context, answers connectivity questions from
 * the telephony, connectivity and wifi managers, and dials call-back numbers, then tracks whether
 * those calls were answered. Subclasses supply initialization, popups, telephony hooks and
 * paging-message handling. makePhoneCall(PagingMessage) records the message on phoneListener
 * before dialling. When the call later returns to idle, the listener reads the newest call-log
 * entry, and if it matches the call-back number and lasted at least a second, it marks the paging
 * answered through PagingContentProvider. This class reads telephonyManager, phoneListener and
 * GSM_CONNECTIVITY_STATUS but never assigns them.
 */
package nl.garnerio.spa;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.sip.SipManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.CallLog;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

import nl.garnerio.spa.database.PagingContentProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SPATransport {

    /**
     * This fixed string is also the slf4j logger name created by the constructor.
     */
    final protected String TAG = "SPAWifiTransport";
    /**
     * Static, so every construction reassigns the one shared logger.
     */
    protected static Logger mLogger;
    TelephonyManager telephonyManager;
    PhoneCallListener phoneListener;
    /**
     * Caps how many call-log rows are dumped to the log, not how many are read.
     */
    private static int maxNumberCallLog = 5;
    /**
     * Set on OFFHOOK and cleared after the call log is processed at IDLE. An IDLE that follows
     * only ringing, with no off-hook, therefore does nothing.
     */
    private boolean isPhoneCalling = false;
    /**
     * Compared against ServiceState.STATE_IN_SERVICE, which is 0. Until something else stores a
     * value here, hasPhoneConnectivity depends only on SIM readiness.
     */
    int GSM_CONNECTIVITY_STATUS = 0;
    long LAST_CONNECTIVITY_CHANGE_TIMESTAMP = 0;
    Context mContext;

    public SPATransport(Context ctx) {
        // mContext has no initializer, so it is null in every new instance and the constructor
        // always stores ctx and a fresh logger.
        if (mContext == null) {
            mContext = ctx;
            mLogger = LoggerFactory.getLogger(TAG);
        }
    }

    public int getConnectivityState() {
        mLogger.debug("getConnectivityState() called and returning : " + this.GSM_CONNECTIVITY_STATUS);
        return this.GSM_CONNECTIVITY_STATUS;
    }

    /**
     * Default does nothing, so subclasses that need setup override it.
     */
    void init(Context ctx) {
        // implemented by transport subclass
    }

    public abstract boolean isAppInitialized();

    public abstract boolean hasConnectivity();

    /**
     * Requires both a ready SIM and an in-service state. An in-service value with no SIM still
     * gives false.
     */
    public boolean hasPhoneConnectivity() {
        return isTelephonyEnabled() && (getConnectivityState() == ServiceState.STATE_IN_SERVICE);
    }

    public boolean hasDataConnectivity() {
        boolean connected = false;

        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // From Lollipop on, any connected network counts, not only the default one; for example, a
        // connected wifi that is not the default still gives true. Older releases check only the
        // active network.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Network[] networklist = cm.getAllNetworks();
            // An empty network list leaves the result false.
            if (networklist.length != 0) {
                for (Network nw : networklist) {
                    NetworkInfo ni = cm.getNetworkInfo(nw);
                    if (ni != null && ni.isConnected()) {
                        connected = true;
                    }
                }
            }
        } else {
            NetworkInfo ni = cm.getActiveNetworkInfo();
            connected = ni != null && ni.isConnected();
        }
        mLogger.debug("hasConnectivity returning " + ((connected) ? "true" : " false"));
        return connected;
    }

    public void sendAlarmHandledIntent(int id) {
        mLogger.debug("sendAlarmHandledIntent called with id : " + id);
        Intent i = new Intent();
        i.setAction("nl.garnerio.spa.intent.action.ALARM_HANDLED");
        i.putExtra("id", id);
        // Sent as a normal app-wide broadcast through the application context, carrying the paging
        // id in the "id" extra.
        mContext.getApplicationContext().sendBroadcast(i);
    }

    public abstract void checkConnectivityAndShowPopups(boolean forceUserPopup);

    public abstract void setupTelephonyHooks();

    /**
     * An inner class, so it reads and writes the enclosing transport's mContext and
     * isPhoneCalling.
     */
    public class PhoneCallListener extends PhoneStateListener {

        String LOG_TAG = "nl.garnerio.spa.SPAGlobal.phonecallListener";
        public PagingMessage alarmBeingCalled = null;
        /**
         * This logger shadows the outer static mLogger inside the listener.
         */
        private Logger mLogger = LoggerFactory.getLogger(LOG_TAG);

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {

            if (TelephonyManager.CALL_STATE_RINGING == state) {
                mLogger.debug("RINGING, number: " + incomingNumber);
            }

            if (TelephonyManager.CALL_STATE_OFFHOOK == state) {
                mLogger.debug("OFFHOOK, call was answered !");
                isPhoneCalling = true;
            }

            if (state == TelephonyManager.CALL_STATE_IDLE) {
                mLogger.debug("IDLE");

                // wait for phone to go in idle state
                if (isPhoneCalling) {
                    // Wait 1 second before processing the log, otherwise the log
                    // will not be there...
                    try {
                        // Blocks the thread delivering this callback for the full second.
                        Thread.sleep(1000);
                    } catch (InterruptedException i) {
                        mLogger.warn("Problem with sleeping...");
                    }

                    // Sorting by date descending puts the most recent call at position 0.
                    Cursor c = mContext.getContentResolver().query(
                            CallLog.Calls.CONTENT_URI, null, null, null,
                            CallLog.Calls.DATE + " DESC");
                    if (c != null) {
                        mLogger.debug(" ---- Complete received calls log following ----");
                        while (c.moveToNext()) {
                            // The loop walks every row but logs only positions 0 to 4. With 20
                            // rows, 5 are logged.
                            if (c.getPosition() < maxNumberCallLog) {
                                String number = c.getString(c.getColumnIndex(CallLog.Calls.NUMBER));
                                String duration = c.getString(c.getColumnIndex(CallLog.Calls.DURATION));
                                String callDate = c.getString(c.getColumnIndex(CallLog.Calls.DATE));

                                SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy HH:mm");
                                // The DATE column holds epoch milliseconds, so it is parsed as a
                                // long before formatting.
                                String dateString = formatter.format(new Date(Long.parseLong(callDate)));

                                mLogger.debug("Date : " + dateString + " --- Number : " + number + " --- Duration : " + duration);

                            }
                        } // end while
                        Log.d(TAG, "--------------------------------------------------");
                        // The while loop left the cursor past the end, so it is rewound to the
                        // newest entry. This returns false when the call log is empty.
                        if (c.moveToPosition(0)) {
                            String number = c.getString(c.getColumnIndex(CallLog.Calls.NUMBER));
                            String duration = c.getString(c.getColumnIndex(CallLog.Calls.DURATION));
                            mLogger.debug("Last Called number : " + number + " for " + duration + " seconds");

                            // Here we check if the number was the same as the one
                            // we called for the paging, if a paging was called back at all...
                            // if that's the case,
                            if ((Integer.parseInt(duration) >= 1) && (alarmBeingCalled != null) && (alarmBeingCalled.getTerugBelNummer().contains(number))) {

                                mLogger.debug("Phone call took longer than 1 second and it was the right number, now change paging state to answered for paging-id : " + alarmBeingCalled.getId() + " !");
                                /*
                                Here we do a check if we move the paging to history, or set it to answered.
                                This check is based on if the paging is already moved to history, then set it to HISTORY_ANSWERED, else set it to answered...
                                 */

                                // get the paging using the paging id.
                                Cursor cur = mContext.getContentResolver().query(PagingContentProvider.URI_PAGINGS, null, "p_id = " + alarmBeingCalled.getId(), null, null);

                                // If the row is missing or the cursor is null, the state stays
                                // OPEN and the update below takes the ANSWERED branch.
                                int pageState = PagingMessage.OPEN;
                                if (cur != null) {
                                    if (cur.moveToFirst()) {
                                        pageState = cur.getInt(cur.getColumnIndex("pagingstate"));
                                    } else {
                                        mLogger.warn("Retrieving paging details from database , cursor seems empty !");
                                    }
                                    cur.close();
                                } else {
                                    mLogger.warn("Retrieved paging details from database, got null cursor!!!");
                                }


                                // Only HISTORY_DECLINED becomes HISTORY_ANSWERED. Every other
                                // state, OPEN included, becomes ANSWERED.
                                if (pageState == PagingMessage.HISTORY_DECLINED) {
                                    mLogger.debug("Paging was already moved to History, so overwrite it with state PagingSMS.HISTORY_ANSWERED ");
                                    ContentValues values = new ContentValues();
                                    values.put("pagingstate", PagingMessage.HISTORY_ANSWERED);
                                    mContext.getContentResolver().update(PagingContentProvider.URI_PAGINGS, values, "p_id = " + alarmBeingCalled.getId(), null);
                                } else {
                                    mLogger.debug("Paging was not in History, so change state to answered");
                                    ContentValues values = new ContentValues();
                                    values.put("pagingstate", PagingMessage.ANSWERED);
                                    mContext.getContentResolver().update(PagingContentProvider.URI_PAGINGS, values, "p_id = " + alarmBeingCalled.getId(), null);
                                }
                            }
                        }
                        c.close();
                    } else {
                        mLogger.warn("Could not retrieve the call log !!!");
                    }
                    mLogger.debug("Setting isCalling to false !!!");
                    // Cleared whether or not the call matched, so only the next off-hook re-arms
                    // processing.
                    isPhoneCalling = false;

                }
            }
        }

        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
        }

    }

    public boolean isTelephonyEnabled() {
        // A null telephonyManager gives false rather than failing.
        boolean result = (telephonyManager != null && telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY);
        mLogger.debug("isTelephonyEnabled() called and returning : " + result);
        return result;
    }

    public abstract void acceptPagingMessage(PagingMessage paging, Activity activity);

    public abstract void declinePagingMessage(PagingMessage paging, Activity activity);

    public abstract void deviceCheckingInMessage(boolean subscribe);

    void makePhoneCall(PagingMessage message) {
        // phoneListener must already exist. The stored message is what the IDLE handler later
        // compares against the call log.
        phoneListener.alarmBeingCalled = message;
        makePhoneCall(message.getTerugBelNummer());
    }

    public void makePhoneCall(String number) {
        // The dialler treats ',' as a pause, so "0201234567P12" dials "0201234567,12".
        String dialnumber = number.replace("P", ",");
        mLogger.debug("makePhoneCall(), trying to call : " + dialnumber);
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (isTelephonyEnabled()) {
            mLogger.debug("makePhoneCall(), telephonyenabled, thus calling with tel:");
            callIntent.setData(Uri.parse("tel:" + dialnumber));
            mContext.startActivity(callIntent);
        } else {
            // Without telephony, a wifi connection that is both connected and enabled still dials
            // through tel:.
            if (isWifiConnected() && isWifiEnabled()) {
                mLogger.debug("makePhoneCall(), WIFIBUILD and enabled and connected, thus calling with sip:");
                mLogger.debug("SIP api available: {}", SipManager.isApiSupported(mContext) ? "Yes" : "No");
                // Use regular telephony calling on wifi devices too
                mLogger.debug("makePhoneCall(), reset to telephony...:");
                callIntent.setData(Uri.parse("tel:" + dialnumber));
                mContext.startActivity(callIntent);
            } else if ((isWifiConnected() && isWifiEnabled()) || !isTelephonyEnabled()) {
                mLogger.error("No Telephony enabled !!!");
            } else {
                mLogger.debug("makePhoneCall(), WIFIBUILD not enabled or connected and thelephony enabled, thus calling with tel:");
                callIntent.setData(Uri.parse("tel:" + dialnumber));
                mContext.startActivity(callIntent);
            }
        }
    }

    public abstract void receivedPagingMessage(PagingMessage paging);

    public abstract void processPagingMessage(PagingMessage paging);

    public abstract PagingMessage convertFromCursor(Cursor c);

    boolean isWifiEnabled() {
        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);

        boolean wifiEnabled = wifiManager.isWifiEnabled();

        mLogger.debug("isWifiEnabled value : " + wifiEnabled);
        return wifiEnabled;
    }

    boolean isWifiConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Queries the wifi network by type, independent of which network is currently active.
        NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // Only CONNECTED counts, so a wifi that is still CONNECTING gives false.
        boolean value = (wifiInfo.getState() == NetworkInfo.State.CONNECTED);

        mLogger.debug("isWifiConnected value : " + value);

        return value;
    }

    public void showIncomingPageActivity(PagingMessage m) {

        // Only add-alarm operations with a positive id open the screen. Other operations and ids
        // of 0 or less are ignored.
        if (m.getOperatie() == SPAGlobal.INEX_OPERATION_ADD_ALARM && m.getId() > 0) {
            mLogger.debug("Starting IncomingPageActivity, adding paging_index with number : " + m.getId());
            Intent in = new Intent(mContext, IncomingPageActivity.class);
            // NEW_TASK with CLEAR_TASK starts the activity in a fresh task, clearing any existing
            // one it belongs to.
            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            in.putExtra("PAGING_INDEX", m.getId());
            mContext.startActivity(in);
        }

    }

}
