/*
 * Acts as the app-wide Application object: on creation it starts crash reporting and logging, then
 * builds one shared transport by reflection that other code reaches through the static
 * getSPATransport(). It keeps the device's checked-in flag and the last originating address in the
 * private SPAPrefs preferences, and a declined-checkout flag in memory only. resumeCheckInState()
 * combines the battery plug state from isPlugged() with the stored check-in flag to either launch
 * DeviceCheckoutActivity or send a silent check-in through the transport. Helpers show a
 * full-screen custom toast that can close its activity, format times, look for ringtone files and
 * vibrate. Many methods log through the static logger that onCreate() sets up, and only
 * showCustomToastMessage() creates it when it is missing.
 */
package nl.garnerio.spa;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SPAGlobal extends Application {

    public final static String PREFS_NAME = "SPAPrefs";
    protected final String DEFAULT_ORIGINATING_ADDRESS = "4444";
    protected String SENT = "sent", DELIVERED = "delivered";
    final int maxShownHistoryItems = 50;
    final public static int NO_ALARM_ID = -1;

    /**
     * Operation codes 0 to 4 form one numbering, and the SPA_OPERATION_ codes below reuse 0 to 7
     * in a separate numbering, so a bare int does not tell which set it belongs to.
     */
    public final static int INEX_OPERATION_REMOVE_ALARM = 0;
    public final static int INEX_OPERATION_ADD_ALARM = 1;
    public final static int INEX_OPERATION_REMOVE_ALL_ALARMS = 2;
    public final static int INEX_OPERATION_EXECUTE_COMMAND = 3;
    public final static int INEX_OPERATION_INITIALIZE_INEX = 4;

    public final static int SPA_OPERATION_REMOVED_ALARM = 0;
    public final static int SPA_OPERATION_ADDED_ALARM = 1;
    public final static int SPA_OPERATION_DECLINED_ALARM = 2;
    public final static int SPA_OPERATION_DEVICE_CHECKING_IN = 3;
    public final static int SPA_OPERATION_DEVICE_CHECKING_OUT = 4;
    public final static int SPA_OPERATION_ACCEPTED_ALARM = 5;
    public final static int SPA_OPERATION_INITIALIZED = 6;
    public final static int SPA_OPERATION_INITIALIZATION_REQUEST = 7;

    /**
     * Icon selectors accepted by showCustomToastMessage(); they start at 1.
     */
    public static final int ICON_INFO = 1;
    public static final int ICON_ACCEPT_ALARM = 2;
    public static final int ICON_REFUSE_ALARM = 3;

    /**
     * Phone, storage, SMS and contacts permissions kept together in one package-visible array; on
     * newer Android these are dangerous permissions that need a runtime grant.
     */
    static final String[] SPA_REQ_PERMISSIONS =
            new String[]{
                    Manifest.permission.CALL_PHONE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.SEND_SMS,
                    Manifest.permission.READ_SMS,
                    Manifest.permission.RECEIVE_SMS,
                    Manifest.permission.READ_CONTACTS
            };

    private final String TAG = "SPAGlobal";
    /**
     * Shared by all instances and by showCustomToastThread; stays null until startLogging() runs.
     */
    private static Logger mLogger = null;
    /**
     * Static so getSPATransport() works without the Application instance; it is built from the
     * application context, which lives as long as the process.
     */
    @SuppressLint("StaticFieldLeak")
    private static SPATransport mSPATransport = null;

    /**
     * Whether or not the user declined checkout,
     * so it doesn't always get prompted or auto checked out.
     */
    private boolean userDeclinedCheckout = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Crash reporting and Answers are registered first, so failures in the steps below are
        // reported.
        Fabric.with(this, new Crashlytics(), new Answers());
        startLogging();
        Class<?> reflectedclass;
        try {
            // The transport class is loaded by name and built through its single-Context
            // constructor with the application context.
            reflectedclass = Class.forName("nl.garnerio.spa.SPAWifiTransport");
            Constructor<?> constructor;
            constructor = reflectedclass.getConstructor(new Class[]{Context.class});
            mSPATransport = (SPATransport) constructor.newInstance(getApplicationContext());
        }
        catch(ClassNotFoundException ce) {
            mLogger.error("Failed to instantiate SPASystemServiceWifi");
        }
        catch(InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException ie) {
            mLogger.error("Error during instantiation of SPASystemServiceWifi!");
            ie.printStackTrace();
        }
        mSPATransport.setupTelephonyHooks();
    }

    /**
     * Stored under the key originatingAdress with apply(), which updates the in-memory preferences
     * at once and writes to disk in the background.
     */
    public void saveSharedPreferenceLastKnownOriginatingAdress(String passedAddress) {
        //We need an Editor object to make preference changes.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("originatingAdress", passedAddress);

        // Commit the edits!
        editor.apply();
        mLogger.debug("saveSharedPreferenceLastKnownOriginatingAdress() with value : " + passedAddress);
    }

    public String retrieveSharedPreferenceLastKnownOriginatingAdress() {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Returns null when no address has been saved yet.
        String retrievedValue = preferences.getString("originatingAdress", null);
        mLogger.debug("restoreSharedPreferenceLastKnownOriginatingAdress() with value : " + retrievedValue);

        return retrievedValue;
    }

    /**
     * The flag lives only in this Application object, so it resets to false when the process
     * restarts; resumeCheckInState() reads it to skip the check-out offer.
     */
    public boolean isUserDeclinedCheckout() {
        mLogger.debug("Entering isUserDeclinedCheckout() and returning value : " + userDeclinedCheckout);
        return userDeclinedCheckout;
    }

    public void setUserDeclinedCheckout(boolean userDeclinedCheckout) {
        mLogger.debug("Entering setUserDeclinedCheckout() and setting value to : " + userDeclinedCheckout);
        this.userDeclinedCheckout = userDeclinedCheckout;
    }

    /**
     * Replaces the static logger each time it runs; onCreate() calls it before the transport is
     * built so the error paths can log.
     */
    public void startLogging() {
        mLogger = LoggerFactory.getLogger(TAG);
    }

    /**
     * Returns null until onCreate() has assigned the transport.
     */
    public static SPATransport getSPATransport() {
        return mSPATransport;
    }

    // Thread to use when closing a custom Toast...
    public class showCustomToastThread extends Thread {
        Activity activityToClose;

        public showCustomToastThread(Activity passedActivity) {
            activityToClose = passedActivity;
        }

        @Override
        public void run() {
            try {
                mLogger.debug("showCustomToastThread(), closing activity : " + activityToClose.getClass().getSimpleName());
                // 3500 ms matches the platform's long toast duration, so the activity finishes at
                // about the time the toast shown by showCustomToastMessage() goes away.
                Thread.sleep(3500);
                // Close the activity after showing the toast
                activityToClose.finish();
            } catch (Exception e) {
                // Any failure, including an interrupt during the wait, is only printed, and the
                // activity is then not finished.
                e.printStackTrace();
            }
        }
    }

    public void showCustomToastMessage(String message, int iconToUse, Activity passedActivity, boolean closeActivity) {
        // Unlike the other methods, this one creates the logger when it does not exist yet.
        if(mLogger == null)
            startLogging();

        mLogger.debug("Entering showCustomToastMessage() Creating and showing custom Toast");
        View layout;
        // Without an activity the layout is inflated through the application context's inflater
        // with no parent; otherwise the activity's inflater and its toast_layout_root view are
        // used.
        if (passedActivity == null)
            layout = ((LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custom_toast_layout, null);
        else {
            LayoutInflater inflater = passedActivity.getLayoutInflater();
            layout = inflater.inflate(R.layout.custom_toast_layout, (ViewGroup) passedActivity.findViewById(R.id.toast_layout_root));
        }

        TextView text = layout.findViewById(R.id.custom_toast_textview);
        // The message is parsed as HTML, so markup renders and a literal < has to be escaped by
        // the caller.
        text.setText(Html.fromHtml(message));
        ImageView image = layout.findViewById(R.id.custom_toast_imageview);

        // Any other value falls back to the info icon.
        switch (iconToUse) {
            case ICON_INFO:
                image.setImageResource(R.drawable.icon_info_102x102);
                break;
            case ICON_ACCEPT_ALARM:
                image.setImageResource(R.drawable.icon_accepteren_102x102);
                break;
            case ICON_REFUSE_ALARM:
                image.setImageResource(R.drawable.icon_afwijzen_3_102x102);
                break;
            default:
                image.setImageResource(R.drawable.icon_info_102x102);
                break;
        }

        // The toast is built on the application context, so it does not depend on passedActivity.
        Toast toast = new Toast(this);
        // Gravity.FILL stretches the custom view across the whole screen.
        toast.setGravity(Gravity.FILL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();

        if (closeActivity) {
            // The toast has already been shown; this thread only finishes the activity after the
            // wait.
            Thread closeIt = new showCustomToastThread(passedActivity);
            closeIt.start();
        }
    }

    public String getVersionName() {
        String versionName = null;
        try {
            // versionName stays null when the package lookup fails; the stack trace is printed.
            PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(),0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * Makes sure for now that everything is in check (like charging device, checked-in/not checked-in state).
     */
    public void resumeCheckInState(boolean showButtons, boolean showUI) {

        mLogger.debug("resumeCheckInState() called with showButtons : " + showButtons + " and showUI : " + showUI +
                ", last known check-in state is : " + getDeviceCheckedInStatus());

        // Three outcomes: unplugged and not checked in leads to a check-in, through the activity
        // when showUI is set and silently otherwise; plugged, checked in and checkout not declined
        // opens the check-out activity; every other combination does nothing. For example, plugged
        // while not checked in falls through to the final branch.
        if (!isPlugged() && !getDeviceCheckedInStatus()) {
            // Check in, either through the UI or silently
            if (showUI) {
                mLogger.debug("Device is not plugged in, is not checked in, and UI should be shown, so " +
                        "DeviceCheckoutActivity intent is fired to check-in!");
                Intent in = new Intent(this, DeviceCheckoutActivity.class);
                // NEW_TASK is needed to start an activity from the Application context; CLEAR_TOP
                // reuses an existing instance and EXCLUDE_FROM_RECENTS keeps it out of the recents
                // list.
                in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                in.putExtra("action", DeviceCheckoutActivity.FUNCTIONALITY_CHECK_IN);
                in.putExtra("showbuttons", showButtons);
                startActivity(in);
            } else {
                mLogger.debug("Device is not plugged in, is not checked in, and UI should not be shown, so sending invisible check-in");
                // This path does not change the stored checked-in flag itself.
                getSPATransport().deviceCheckingInMessage(true);
            }
        } else if (isPlugged() && getDeviceCheckedInStatus() && !isUserDeclinedCheckout()) {
            // Device is charging while checked in, so offer check-out
            mLogger.debug("Device is plugged in, is checked in, and UI should be shown, so " +
                    "DeviceCheckoutActivity intent is fired to check-out!");
            Intent in = new Intent(this, DeviceCheckoutActivity.class);
            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            in.putExtra("action", DeviceCheckoutActivity.FUNCTIONALITY_CHECK_OUT);
            // Buttons are forced on for check-out whatever showButtons says, and showUI is not
            // consulted in this branch.
            in.putExtra("showbuttons", true);
            startActivity(in);
        } else {
            mLogger.debug("resumeCheckInState() - No tests evaluate to true, so doing nothing...");
        }
    }


    public boolean isPlugged() {

        boolean isPlugged = false;

        mLogger.debug("isPlugged() called");

        // A null receiver returns the current sticky battery broadcast without registering
        // anything, so nothing has to be unregistered.
        Intent intent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        // A missing extra yields -1, which matches no plug type and so counts as not plugged.
        int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

        isPlugged = plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB;

        // Wireless charging is only counted above API 16.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)
            isPlugged = isPlugged || plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS;

        // Logs the raw plug code, not the boolean result.
        mLogger.debug("isPlugged() returned : " + plugged);
        return isPlugged;
    }


    public boolean getDeviceCheckedInStatus() {
        mLogger.debug("getDeviceCheckedInStatus() called");
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Defaults to false, so a fresh install counts as not checked in.
        boolean checkedIn = preferences.getBoolean("checkedIn", false);
        mLogger.debug("getDeviceCheckedInStatus() returned : " + checkedIn);
        return (checkedIn);
    }


    public void setDeviceCheckedInStatus(boolean checkedIn) {
        mLogger.debug("setDeviceCheckedInStatus() called with value : " + checkedIn);
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Written with commit(), which writes to disk synchronously before returning, unlike the
        // apply() used for the originating address.
        editor.putBoolean("checkedIn", checkedIn);

        // Commit the edits!
        editor.commit();
        mLogger.debug("setDeviceCheckedInStatus(), exiting method");
    }

    public String convertDateToString(long timeInMilliSeconds) {

        // Uses the full numeric date-time pattern.
        return convertDateToString(timeInMilliSeconds, false);
    }

    public String convertDateToString(long timeInMilliSeconds, boolean splitdate) {
        String result;

        if (splitdate) {
            // formatSameDayTime shows only the time when the moment falls on the current day and
            // only the date otherwise, both in MEDIUM style.
            result = (String) DateUtils.formatSameDayTime(timeInMilliSeconds, System.currentTimeMillis(), DateFormat.MEDIUM, DateFormat.MEDIUM);
        } else {
            Date tempdate = new Date(timeInMilliSeconds);
            // Fixed numeric day-month-year pattern with 24-hour time in the default time zone; the
            // locale only affects how digits are rendered.
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());
            result = sdf.format(tempdate);
        }

        return result;
    }

    /**
     * Checks if an external ringtone exists in the Ringtones directory of
     * the user's external storage area.
     *
     * @return true if the ringtone exists and false if it does not.
     */
    boolean hasExternalStoragePublicRingtone(String ringtoneName) {
        // ringtoneName is taken as a file name inside the shared public Ringtones directory.
        File path = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_RINGTONES);
        File file = new File(path, ringtoneName);
        return (file.exists());
    }

    public void vibrate() {
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        if (v.hasVibrator()) {
            // Values alternate off and on, starting with a 0 ms delay: five 500 ms pulses with 300
            // ms pauses, 5 × 500 + 5 × 300 = 4000 ms in total; the -1 below plays the pattern
            // once.
            long[] pattern = {0, 500, 300, 500, 300, 500, 300, 500, 300, 500, 300};
            // Vibrate in pattern for a few seconds, without repeating
            v.vibrate(pattern, -1);
        } else {
            mLogger.warn("vibrate(), actually no vibrator available :(");
        }
    }
}
