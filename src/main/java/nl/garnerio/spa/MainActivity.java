package nl.garnerio.spa;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.commonsware.cwac.security.RuntimePermissionUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main UI activity of SPA Wifi.
 */
public class MainActivity extends AppCompatActivity implements ActionBar.TabListener {
    /**
     * Activity Tag.<br>
     */
    private final String TAG = this.getClass().getSimpleName();

    /**
     * SLF4J Logger
     */
    private static Logger mLogger = null;

    /**
     * A reference to our SPA Transport instance.
     */
    private SPATransport spaTransport;

    /**
     * Bundle key under which the selected tab index is saved and restored.
     */
    protected static final String STATE_SELECTED_NAVIGATION_ITEM = "selected_navigation_item";
    private View decorView;

    /**
     * Set once the missing permissions were asked for, so a denial does not bring the request back
     * on every resume.
     */
    private boolean permissionsRequested = false;


    @Override
    protected void onResume() {
        super.onResume();
        // Seeing as permissions are added for >= api 23, check if that is the case and act accordingly
        if (!permissionsRequested)
            checkAndRequestPermissions();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        mLogger = LoggerFactory.getLogger(TAG);

        mLogger.info("MainActivity Started.");

        spaTransport = SPAGlobal.getSPATransport();

        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);

        // Tab order sets the positions 0 and 1 that onTabSelected maps to fragments.
        ActionBar.Tab tabMessages = actionBar.newTab().setText("Actief");
        ActionBar.Tab tabWarnings = actionBar.newTab().setText("Afgehandeld");
        actionBar.addTab(tabMessages.setTabListener(this));
        actionBar.addTab(tabWarnings.setTabListener(this));

        // TODO improve this for a generic container
        //Check if SPA service is running, if not, start it.

        boolean startService = true;
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Match is by class name only. The loop does not stop on a match, and a name lookup
        // failure just leaves startService true.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            Class<?> targetClass;
            try {
                targetClass = Class.forName("nl.garnerio.spa.SPASystemServiceWifi");
                if (targetClass.getName().equals(service.service.getClassName())) {
                    mLogger.debug("Service is still running, not starting it anew");
                    startService = false;
                }
            } catch (ClassNotFoundException e) {
                mLogger.error("Failed to instantiate SPASystemServiceWifi");
            }
        }
        if (startService) {
            mLogger.debug("Starting ServiceStarterActivity");
            Intent in = new Intent(this, ServiceStarterActivity.class);
            // The custom action and NEW_TASK are what ServiceStarterActivity is launched with. It
            // is only launched when no matching service was found.
            in.setAction("spa.babysit");
            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(in);
        }

        // now and then Google restricts some cool stuff. Are we on Marshmallow?
        checkMarshmallowBatteryOptimizations();

        // Shove up quick abort popup if needed.
        spaTransport.checkConnectivityAndShowPopups(false);

    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restore the previously serialized current tab position.
        if (savedInstanceState.containsKey(STATE_SELECTED_NAVIGATION_ITEM)) {
            // Assumes the saved index is a valid tab position, either 0 or 1.
            getSupportActionBar().setSelectedNavigationItem(
                    savedInstanceState.getInt(STATE_SELECTED_NAVIGATION_ITEM));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Serialize the current tab position.
        outState.putInt(STATE_SELECTED_NAVIGATION_ITEM, getSupportActionBar()
                .getSelectedNavigationIndex());
    }

    public static void setHasEmbeddedTabs(Object inActionBar, boolean inHasEmbeddedTabs) {
        // Hack to call hidden method ActionBar.setHasEmbeddedTabs(boolean);
        Class<?> actionBarClass = inActionBar.getClass();
        // This class holds the real action bar one level up, so the search starts at its
        // superclass.
        if ("android.support.v7.app.ActionBarImplJB".equals(actionBarClass.getName()))
            actionBarClass = actionBarClass.getSuperclass();

        try {
            // Unwraps the inner mActionBar when present. If it is missing, the outer object is
            // used as is.
            Field actionBar = actionBarClass.getDeclaredField("mActionBar");
            actionBar.setAccessible(true);
            inActionBar = actionBar.get(inActionBar);
            actionBarClass = inActionBar.getClass();
        } catch (IllegalAccessException | IllegalArgumentException | NoSuchFieldException e) {
            // best-effort, so swallow any potential failures
        }
        try {
            Method methodSetHasEmbeddedTabs =
                    actionBarClass.getDeclaredMethod("setHasEmbeddedTabs", Boolean.TYPE);
            methodSetHasEmbeddedTabs.setAccessible(true);
            // Any reflection failure is ignored, so on other action bar classes this call does
            // nothing.
            methodSetHasEmbeddedTabs.invoke(inActionBar, inHasEmbeddedTabs);
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException | IllegalArgumentException e) {
            // best-effort, so swallow any potential failures
        }
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // If this is the first tab, show the actual message fragment, else show the history one.
        if(tab.getPosition() == 0){
            ActualFragment actualFragment = new ActualFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.container, actualFragment).commit();
        }
        else if(tab.getPosition() == 1) {
            HistoryFragment historyFragment = new HistoryFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.container, historyFragment).commit();
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

    }


    /**
     * Check if we're running on a version equal or above API 23, aka Marshmallow, and if so; check for permissions
     */
    public void checkAndRequestPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            RuntimePermissionUtils utils = new RuntimePermissionUtils(this);
            // Returns the subset of SPA_REQ_PERMISSIONS not yet granted.
            String[] perm_not_granted = utils.netPermissions(SPAGlobal.SPA_REQ_PERMISSIONS);

            // If there are some that weren't granted [yet], request them
            if (perm_not_granted.length > 0) {
                mLogger.info("Requesting unheld permissions: ");

            /*
             * Display in log which permissions we'll need to request[if any]
             */
                for (String perm : perm_not_granted)
                    mLogger.info("\t" + perm);

            /*
             * Start an Android request to grant the selected permissions
             */
                requestPermissions(perm_not_granted, 1);
                permissionsRequested = true;

            } else {
                mLogger.info("All permissions already granted, not requesting any new permissions");
            }
        }
    }

    /**
     * After requesting the app holds the permissions, this is called.<br>
     * Previous request probably failed when number of results is 0.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        /*
         * Check request code, as this might be another permission request!
         */
        if (requestCode == 1) {
            // An empty result means the request was cancelled, so it is requested again. Denials
            // are only logged, not retried here.
            if (grantResults.length == 0) {
                mLogger.debug("Permission request got interrupted, retrying");
                checkAndRequestPermissions();
            } else {
                mLogger.debug("Checking if permission was granted...");
                for (int idx = 0; idx < grantResults.length; idx++) {
                        mLogger.debug("Permission " + permissions[idx] + ((grantResults[idx] == PackageManager.PERMISSION_GRANTED) ? " Granted" : " Denied"));
                }
            }
        }
    }


    /**
     * We check if we're on Android Marshmallow, and check if SPA is on the battery optimization whitelist.<br>
     * If not, request this so that SPA is not killed during Doze.<br>
     */
    private void checkMarshmallowBatteryOptimizations() {
        mLogger.info("Checking if we're running on Marshmallow to see if we should request ignoring battery optimization");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mLogger.info("This is Android Marshmallow or higher, checking whitelist...");

            PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
            // The package name is hard-coded and differs from the Java package. It must equal the
            // installed application id, or the check and prompt target another app.
            if (pm.isIgnoringBatteryOptimizations("nl.garnerio.spa.v21ip")) {
                mLogger.info("nl.garnerio.spa.v21ip already on the whitelist, doing nothing...");
            } else {
                mLogger.info("nl.garnerio.spa.v21ip not on the whitelist, requesting Doze exemption!");
                Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:nl.garnerio.spa.v21ip"));
                // Needed to start the settings screen as a new task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
        else {
            mLogger.info("Not running on Marshmallow or higher, skipping check");
        }
    }
}
