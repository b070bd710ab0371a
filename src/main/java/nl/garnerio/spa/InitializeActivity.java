package nl.garnerio.spa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.iid.InstanceID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This activity is used for a <b>number of</b> things.<br>
 *
 * It takes care of:<br>
 * - Google Play Services check, showing the resolution dialog if not available.<br>
 * - GCM token registration.<br>
 * - Entering of GCM Gateway prefix.<br>
 * - DNS resolving of GCM Gateway based prefix.<br>
 * - Manual entering of GCM Gateway IP-address.<br>
 * - Showing the Inex registration result.<br>
 */
public class InitializeActivity extends AppCompatActivity  {

    /**
     * The simple class name also serves as the SLF4J logger name.
     */
    private final String TAG = this.getClass().getSimpleName();

    /*
     * Keep track of these, we re-register the BroadCastReceiver on each OnStart().
     */
    private static boolean registrationComplete = false;
    /**
     * These flags are static so that they survive recreate() and new instances of this activity
     * for as long as the process lives. All five must be true before the app is saved as
     * initialized. Only registrationComplete and gcmGatewayRegistered are ever set back to false,
     * and only by their error broadcasts.
     */
    private static boolean gcmGatewayFound = false;
    private static boolean playServicesInstalled = false;
    private static boolean gcmGatewayRegistered = false;
    private static boolean gcmGatewayPrefixEntered = false;



    /**
     * Views are looked up once in onCreate and reused by the receiver and click listeners.
     */
    private Button mEnterGatewayButton, mGatewayPrefixButton;
    private EditText mGatewayPrefixEditText, mGatewayAddressEditText;
    private ProgressBar mGcmRegistrationProgressBar, mGatewayRegistrationProgressBar, mInexRegistrationProgressBar;
    private TextView mGcmInformationTextView, mGatewayInformationTextView, mGatewayWifiWarningTextView, mInexRegistrationTextView;
    private CheckBox mPlayServicesInstalledCheckBox;
    private IntentFilter filterUiUpdates;
    private SPAWifiTransport spaTransport;
    private InstanceID instanceID;
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    /**
     * SLF4J Logger
     */
    private static Logger mLogger = null;
    /**
     * Play Services request code for easy reference
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_initialize);

        // mLogger is static but only assigned here, so the receiver and listeners rely on onCreate
        // having run first.
        mLogger = LoggerFactory.getLogger(TAG);
        mLogger.info("InitializeActivity onCreate()");

        /*
         * Final checks to see if SPA setup is ready to roll. Mainly:<br>
         * 1) Check if Google Play Services are available, else show the resolution dialog.<br>
         * 2) Check if we've gotten a succesful GCM token registration.<br>
         */
        mGcmRegistrationProgressBar = findViewById(R.id.gcmRegistrationProgressBar);
        mGatewayRegistrationProgressBar = findViewById(R.id.gatewayConnectivityProgressBar);
        mGcmInformationTextView = findViewById(R.id.gcmRegistrationTextView);
        mGatewayInformationTextView = findViewById(R.id.gatewayConnectivityTextView);
        mGatewayAddressEditText = findViewById(R.id.gatewayConnectivityEditText);
        mPlayServicesInstalledCheckBox = findViewById(R.id.play_services_installed_checkbox);
        mEnterGatewayButton = findViewById(R.id.ipAddressOkButton);
        mGatewayWifiWarningTextView = findViewById(R.id.gatewayWifiWarning);
        mInexRegistrationTextView = findViewById(R.id.inexRegisteredTextView);
        mInexRegistrationProgressBar = findViewById(R.id.inexRegistrationProgressBar);
        mGatewayPrefixEditText = findViewById(R.id.gcmPrefixEditText);
        mGatewayPrefixButton = findViewById(R.id.gcmPrefixOkButton);
        // The prefix button stays usable even when there is no connectivity, because the
        // no-connectivity branch below does not hide the prefix input.
        mGatewayPrefixButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLogger.debug("Entered gateway prefix...");
                // if we have valid input, shove it in the frankenstein
                if (mGatewayPrefixEditText.getText().toString().trim().length() > 0) {
                    // Trim that prefix, strings are ugly enough :-P
                    String temp = mGatewayPrefixEditText.getText().toString().trim();
                    // Save prefix in sharedPrefs
                    spaTransport.saveSharedPreferenceGCMGatewayPrefix(temp);
                    // Pop toast
                    Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.gcm_valid_gcm_prefix_entered), Toast.LENGTH_LONG);
                    toast.show();
                    // Set gcmGatewayPrefixEntered to true and check if we're okay now
                    gcmGatewayPrefixEntered = true;
                    // This runs before the gateway is known, so it only completes setup if the
                    // other four flags were already set by an earlier pass.
                    checkEverythingInstalled();
                    // Check if we've already entered a custom IP Address, if not and connectivity, send to resolver
                    if (spaTransport.retrieveSharedPreferenceManuallyEnteredGCMGateway() == null &&
                            spaTransport.hasConnectivity()) {
                        mLogger.warn("No GCM Gateway IP-Address known, starting DNS resolve...");
                        // Nothing more happens here. gcmGatewayFound is set only when a
                        // foundGcmGateway broadcast arrives at the receiver below.
                        spaTransport.resolveGCMGatewayDNS();
                    }
                    // Else if we already found a user action IP entered, skip the hassle
                    else if (spaTransport.retrieveSharedPreferenceManuallyEnteredGCMGateway() != null) {
                        // A saved manual address wins over DNS and does not need connectivity.
                        mLogger.debug("Retrieved cached Gateway IP-Address");
                        // hide resolver UI again
                        mGatewayRegistrationProgressBar.setVisibility(View.GONE);
                        mGatewayAddressEditText.setVisibility(View.GONE);
                        mEnterGatewayButton.setVisibility(View.GONE);
                        // same for resolver text to set progress
                        mGatewayInformationTextView.setVisibility(View.VISIBLE);
                        mGatewayInformationTextView.setText(getString(R.string.found_ip_address_gcm) +spaTransport.retrieveSharedPreferenceManuallyEnteredGCMGateway());
                        // A manually entered address counts as a found gateway without any
                        // resolve.
                        gcmGatewayFound = true;
                        // start GCM registration after hiding resolver stuff
                        startGCMRegistrationService();
                    }
                    // else warn again, have to ++frankenstein to be safe ;-)
                    else {
                        // Reached only when no manual address is saved and there is no
                        // connectivity, so nothing is started.
                        mLogger.warn("Looks like we have a strange situation. Gateway found : " + gcmGatewayFound + " , connectivity : " + spaTransport.hasConnectivity() + " , entered gateway address : " + spaTransport.retrieveSharedPreferenceManuallyEnteredGCMGateway());
                    }
                }
                // If user input is invalid, pop shiny hygienic toasts
                else {
                    mLogger.debug("Entered gateway prefix was empty");
                    Toast toast = Toast.makeText(getApplicationContext(),getString(R.string.gcm_invalid_gcm_prefix_entered), Toast.LENGTH_LONG);
                    toast.show();
                }

            }
        });



        // Find the SPA Transport using global switcher
        spaTransport = (SPAWifiTransport) SPAGlobal.getSPATransport();
        // Used only to show getId() to the user after registration.
        instanceID = InstanceID.getInstance(this);

        // Check if we have connectivity, if no connectivity; throw message.
        if (!spaTransport.hasConnectivity()) {
            if (!spaTransport.isWifiEnabled()) {
                mGatewayWifiWarningTextView.setVisibility(View.VISIBLE);
                // Html.fromHtml lets the string resources carry markup.
                mGatewayWifiWarningTextView.setText(Html.fromHtml(getString(R.string.no_wifi_enabled_message)));
            }
            else if (!spaTransport.isWifiConnected()) {
                mGatewayWifiWarningTextView.setVisibility(View.VISIBLE);
                mGatewayWifiWarningTextView.setText(Html.fromHtml(getString(R.string.no_wifi_connected_message)));
            }
            else {
                mGatewayWifiWarningTextView.setVisibility(View.VISIBLE);
                mGatewayWifiWarningTextView.setText(Html.fromHtml(getString(R.string.no_data_connectivity_message)));
            }
            // hide GCM registration forms
            mGatewayInformationTextView.setVisibility(View.GONE);
            mGcmInformationTextView.setVisibility(View.GONE);
            mGcmRegistrationProgressBar.setVisibility(View.GONE);
            mInexRegistrationProgressBar.setVisibility(View.GONE);
            mInexRegistrationTextView.setVisibility(View.GONE);
            // hide same for resolver
            mGatewayInformationTextView.setVisibility(View.GONE);
            mGatewayRegistrationProgressBar.setVisibility(View.GONE);
            mGatewayAddressEditText.setVisibility(View.GONE);
            mEnterGatewayButton.setVisibility(View.GONE);
        }


        // Set a BroadCast Receiver
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            // On getting a BroadCast, do some UI thingies
            @Override
            public void onReceive(Context context, Intent intent) {
                // If we get confirmation to UI that we've gotten our GCM Token
                if(intent.getAction().equals("registrationComplete")){
                    // These action strings must match the filter built below and the names used by
                    // senders; they are plain literals, not shared constants.
                    mLogger.debug("Received broadcast of type : SPAGlobalWifi.REGISTRATION_COMPLETE");
                    // Update the UI with a succesful result.
                    // stop spinner
                    mGcmRegistrationProgressBar.setVisibility(View.GONE);
                    // get token result
                    boolean sentToken = PreferenceManager
                            .getDefaultSharedPreferences(context)
                            .getBoolean("sentTokenToServer", false);

                    //if GCM token was recieved succesfully
                    if (sentToken) {
                        // Update textview to show message, color, etc etc
                        mGcmInformationTextView.setText(getString(R.string.gcm_send_message));
                        // This appends rather than replaces, so each success broadcast adds
                        // another ID line until checkEverythingInstalled resets the text.
                        mGatewayWifiWarningTextView.append(" \nUnique ID : " + instanceID.getId());
                        mGatewayWifiWarningTextView.setVisibility(View.VISIBLE);
                        registrationComplete = true;
                    }
                    else {
                        // If token was not obtained, Notify user
                        mGcmInformationTextView.setTextColor(Color.parseColor("#e74c3c"));
                        mGcmInformationTextView.setText(getString(R.string.token_error_message));
                        registrationComplete = false;
                    }
                    // Rechecked on both outcomes; on failure the flag is false, so setup cannot
                    // complete.
                    checkEverythingInstalled();
                } else if(intent.getAction().equals("foundGcmGateway")) {
                    mLogger.debug("Received broadcast of type : SPAGlobalWifi.FOUND_GCM_GATEWAY");
                    // hide resolver UI
                    mGatewayRegistrationProgressBar.setVisibility(View.GONE);
                    mGatewayAddressEditText.setVisibility(View.GONE);
                    mEnterGatewayButton.setVisibility(View.GONE);
                    // show resolver text and set progress
                    mGatewayInformationTextView.setVisibility(View.VISIBLE);
                    // Reset from the red error color the connectivity-error branch may have set.
                    mGatewayInformationTextView.setTextColor(Color.parseColor("#FFFFFF"));
                    //check out IP for display
                    if (spaTransport.retrieveSharedPreferenceManuallyEnteredGCMGateway() != null)
                        mGatewayInformationTextView.setText(getString(R.string.found_ip_address_gcm)+ spaTransport.retrieveSharedPreferenceManuallyEnteredGCMGateway());
                    else
                        mGatewayInformationTextView.setText(getString(R.string.found_ip_address_gcm) + spaTransport.retrieveSharedPreferenceGCMGatewayPrefix() + SPAWifiTransport.DEFAULT_GATEWAY_DNS);
                    gcmGatewayFound = true;
                    checkEverythingInstalled();
                    //start GCM registration after hiding resolver stuff
                    startGCMRegistrationService();
                } else if (intent.getAction().equals("connectivityErrorGcmGateway")) {
                    mLogger.debug("Received broadcast of type : SPAGlobalWifi.CONNECTIVITY_ERROR_GCM_GATEWAY");
                    // hide resolver and show entering
                    mGatewayRegistrationProgressBar.setVisibility(View.GONE);
                    mGatewayInformationTextView.setVisibility(View.VISIBLE);
                    mEnterGatewayButton.setVisibility(View.VISIBLE);
                    mGatewayAddressEditText.setVisibility(View.VISIBLE);
                    // change color to warning color
                    mGatewayInformationTextView.setTextColor(Color.parseColor("#e74c3c"));
                    mGatewayInformationTextView.setText(R.string.enter_ip_address_gcm);
                    // make button listener to check and (if okay) save
                    mEnterGatewayButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // get text
                            String enteredIpAddress = mGatewayAddressEditText.getText().toString();
                            // check if IP
                            if(SPAWifiTransport.validIP(enteredIpAddress)) {
                                // save to SharedPreferences
                                spaTransport.saveSharedPreferenceManuallyEnteredGCMGateway(enteredIpAddress);
                                // create toast to show user
                                Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.gcm_valid_ip_address_entered), Toast.LENGTH_LONG);
                                toast.show();
                                // Force-recreate activity to check the readiness again.
                                recreate();
                            }
                            else {
                                // create toast and show warning
                                Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.gcm_invalid_ip_address_entered), Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                    });
                } else if (intent.getAction().equals("registrationInexComplete")) {
                    mLogger.debug("Received broadcast of type : SPAGlobalWifi.REGISTRATION_INEX_COMPLETE");
                    // Stop spinner
                    mInexRegistrationProgressBar.setVisibility(View.GONE);
                    // Set different text color of registration done.
                    mInexRegistrationTextView.setTextColor(Color.parseColor("#28b463"));
                    mInexRegistrationTextView.setText(R.string.inex_registration_succes);
                    // Call via this order to be sure
                    gcmGatewayRegistered = true;
                    checkEverythingInstalled();
                }  else if (intent.getAction().equals("registrationInexError")) {
                    mLogger.debug("Received broadcast of type : SPAGlobalWifi.REGISTRATION_INEX_ERROR");
                    // Stop spinner
                    mInexRegistrationProgressBar.setVisibility(View.GONE);
                    mInexRegistrationTextView.setText(R.string.inex_registration_error);
                    mInexRegistrationTextView.setTextColor(Color.parseColor("#e74c3c"));
                    // Call via this order to be sure
                    gcmGatewayRegistered = false;
                    checkEverythingInstalled();
                    // TODO make this neater (popups? something during flight?)
                    // TODO make this use a backup?
                }
            }
        };
        // Set an Intent Filter for the UI Updates
        filterUiUpdates = new IntentFilter();
        // Must list every action handled in onReceive. Unlisted actions never reach the receiver.
        filterUiUpdates.addAction("registrationComplete");
        filterUiUpdates.addAction("foundGcmGateway");
        filterUiUpdates.addAction("connectivityErrorGcmGateway");
        filterUiUpdates.addAction("registrationInexComplete");
        filterUiUpdates.addAction("registrationInexError");


        // Check if we have Google Play Services installed, if not, show the resolution dialog.
        // else, set UI.
        if(checkPlayServices()) {
            mPlayServicesInstalledCheckBox.setChecked(true);
        }
    }

    /**
     * Standard onStart(), overridden to set a simple loopback BroadCast intent<br>
     */
    @Override
    protected void onStart() {
        super.onStart();
        // TODO check if also add this to onResume()

        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter(filterUiUpdates));
        mLogger.debug("onStart called, registering receiver.");


    }

    /**
     * Standard onStop{}, overridden to unbind our simple loopback BroadCast intent<br>.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Must pair with the registration in onStart, or the receiver would leak or be registered
        // twice.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        mLogger.debug("onStop called, unregistering receiver.");
    }

    @Override
    protected void onResume() {
        super.onResume();
        mLogger.debug("onResume() called");
        // Lets a completed state show after returning, since the flags are static and may have
        // been set earlier.
        checkEverythingInstalled();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mLogger.debug("onPause() called");
    }

    /**
     * Once all targets are met for the app to be considered correctly 'setup', this shows the result and saves the initialized flag.<br>
     */
    private void checkEverythingInstalled() {
        // Initialization is saved only here and only when all five flags hold. Nothing in this
        // class ever saves false.
        if (registrationComplete && gcmGatewayFound && playServicesInstalled && gcmGatewayRegistered && gcmGatewayPrefixEntered) {
            mLogger.debug("checkEverythingInstalled, all seems installed/registered");
            mGatewayWifiWarningTextView.setTextColor(Color.parseColor("#28b463"));
            // setText replaces any earlier warning and the ID line appended by the receiver, so
            // the ID appears once.
            mGatewayWifiWarningTextView.setText(R.string.everything_initialized);
            mGatewayWifiWarningTextView.append(" \nUnique ID : " + instanceID.getId());
            mGatewayWifiWarningTextView.setVisibility(View.VISIBLE);
            spaTransport.saveAppInitialized(true);
        }
    }

    /**
     * Checks if Google Play Services are available.<br>
     * If not and the error is resolvable, a system dialog prompts the user to resolve this.<br>
     * @return Boolean indicating if GPS are available.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        // On failure playServicesInstalled is left as it was, not cleared.
        if (resultCode != ConnectionResult.SUCCESS) {
            mLogger.debug("checkPlayServices(), Google Play services availability check did not return SUCCES");
            if (apiAvailability.isUserResolvableError(resultCode)) {
                // The dialog is shown, and false is returned without waiting for the user's
                // choice.
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                mLogger.info("checkPlayServices(), This device is not supported.");
                // An unresolvable error closes the activity.
                finish();
            }
            return false;
        }
        mLogger.debug("checkPlayServices(), Google Play services availability check returned SUCCES");
        playServicesInstalled = true;
        checkEverythingInstalled();
        return true;
    }

    /**
     * Separate method to start the GCM Registration Intent Service<br>
     * Notes on the terminology:<br>
     * Token = the actual GCM Token (long string that is akin to the device)<br>
     * Instance ID = A unique identifier per installed package on a device, alternative to the Token.
     */
    public void startGCMRegistrationService() {
        // An explicit intent, so only RegistrationIntentService is started.
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }
}
