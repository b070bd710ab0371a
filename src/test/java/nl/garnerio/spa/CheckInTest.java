/*
 * Exercises the check-in, check-out and connectivity-popup flows of the Wi-Fi app against the
 * gateway stub, under Robolectric through AppHost. setUp gives each test a plugged-in device, an
 * emptied gateway and an app that has finished its first setup. Tests then send broadcasts, open
 * the dialogs the app asked for and advance the main looper's clock for countdowns and hold-offs.
 * They wait with until while network threads reach the gateway. Results are read back from the
 * app's check-in flag, the gateway's device records and the stored paging states.
 */
package nl.garnerio.spa;

import static nl.garnerio.spa.AppHost.state;
import static nl.garnerio.spa.AppHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.iid.InstanceID;

import java.time.Duration;
import java.util.Map;

import nl.garnerio.stubs.PagingGatewayStub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class CheckInTest {

    private PagingGatewayStub gateway;
    private SPAWifiTransport transport;
    private SPAGlobal app;
    /**
     * Kept so tearDown can destroy a service a test started; tests that start none leave it null.
     */
    private ServiceController<SPASystemServiceWifi> service;

    @Before
    public void setUp() throws Exception {
        AppHost.device(true);
        gateway = AppHost.gateway();
        transport = AppHost.initialized();
        app = (SPAGlobal) AppHost.app();
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
    }

    /**
     * Sends the registration and blocks until the gateway holds a record under the device's
     * InstanceID id, so later calls find the device known.
     */
    private void register() {
        transport.registerMessage();
        until(() -> gateway.devices.containsKey(id()));
    }

    private String id() {
        return InstanceID.getInstance(app).getId();
    }

    /**
     * True only when the gateway has a record for this device and its checked_in value is Boolean
     * true; a missing record or key counts as not checked in.
     */
    private boolean checkedInAtGateway() {
        Map<String, Object> device = gateway.devices.get(id());
        return device != null && Boolean.TRUE.equals(device.get("checked_in"));
    }

    private void startService() {
        service = Robolectric.buildService(SPASystemServiceWifi.class).create().startCommand(0, 1);
    }

    /**
     * Removes every network and the active one from the shadow ConnectivityManager, so the app
     * finds no connection.
     */
    private static void offline() {
        ConnectivityManager cm = AppHost.app().getSystemService(ConnectivityManager.class);
        shadowOf(cm).clearAllNetworks();
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /**
     * Sixteen seconds of main-looper time, which these tests treat as long enough for a dialog's
     * countdown to run out.
     */
    private static void countdown() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
    }

    /**
     * Opens the next DeviceCheckoutActivity the app asked for, and fails when it was started for
     * another action.
     */
    private static DeviceCheckoutActivity dialog(int action) {
        DeviceCheckoutActivity dialog = AppHost.open(DeviceCheckoutActivity.class);
        assertEquals(action, dialog.getIntent().getIntExtra("action", -1));
        return dialog;
    }

    @Test
    public void unpluggingChecksInWhenTheCountdownEnds() {
        register();
        startService();
        // setUp plugged the charger in, so the sticky battery state is set to unplugged before the
        // disconnect broadcast arrives.
        AppHost.battery(false);
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        shadowOf(Looper.getMainLooper()).idle();

        DeviceCheckoutActivity dialog = dialog(DeviceCheckoutActivity.FUNCTIONALITY_CHECK_IN);
        assertEquals(View.GONE, dialog.findViewById(R.id.checkout_buttons_layout).getVisibility());
        countdown();
        until(() -> app.getDeviceCheckedInStatus());
        assertTrue(checkedInAtGateway());
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void pluggingInOffersCheckOutWhichMovesThePagingsToHistory() throws Exception {
        register();
        app.setDeviceCheckedInStatus(true);
        // A pushed paging with page_id 31 gives a stored paging that check-out must move to the
        // declined history state.
        AppHost.push(new JSONObject().put("inex_id", "12").put("page_id", 31).put("operation", 1)
                .put("callbacknumber", "").put("displaytext", "Kamer 31").toString());
        startService();

        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        dialog(DeviceCheckoutActivity.FUNCTIONALITY_CHECK_OUT).findViewById(R.id.checkout_accept_button).performClick();

        until(() -> !app.getDeviceCheckedInStatus() && state(31) == PagingMessage.HISTORY_DECLINED);
        // The gateway record must carry checked_in, but as false, which shows the check-out was
        // sent and not merely never recorded.
        assertTrue(gateway.devices.get(id()).containsKey("checked_in"));
        assertFalse(checkedInAtGateway());
    }

    @Test
    public void cancelledCheckOutIsNotOfferedAgain() {
        app.setDeviceCheckedInStatus(true);
        app.resumeCheckInState(false, true);
        dialog(DeviceCheckoutActivity.FUNCTIONALITY_CHECK_OUT).findViewById(R.id.checkout_decline_button).performClick();
        // Cancelling sets the user-declined flag, and the next resumeCheckInState with the same
        // arguments asks for no activity.
        assertTrue(app.isUserDeclinedCheckout());

        app.resumeCheckInState(false, true);
        assertNull(AppHost.nextActivity());
    }

    @Test
    public void countdownEndsEachActionItsOwnWay() {
        register();
        app.setDeviceCheckedInStatus(true);
        app.resumeCheckInState(false, true);
        dialog(DeviceCheckoutActivity.FUNCTIONALITY_CHECK_OUT);
        countdown();
        until(() -> !app.getDeviceCheckedInStatus());

        Intent decline = new Intent(app, DeviceCheckoutActivity.class).putExtra("action", DeviceCheckoutActivity.FUNCTIONALITY_DECLINE_ALARM);
        DeviceCheckoutActivity dialog = Robolectric.buildActivity(DeviceCheckoutActivity.class, decline).setup().get();
        countdown();
        // A decline-alarm dialog whose countdown runs out must return decline_result false. The
        // default of true in getBooleanExtra makes a missing extra fail as well.
        assertFalse(shadowOf(dialog).getResultIntent().getBooleanExtra("decline_result", true));
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void withoutConnectivityTheDialogGivesWayToThePopup() {
        offline();
        AppHost.battery(false);
        app.resumeCheckInState(false, true);
        DeviceCheckoutActivity dialog = dialog(DeviceCheckoutActivity.FUNCTIONALITY_CHECK_IN);

        // Without connectivity the check-in dialog finishes itself, and the app asks for the
        // no-connection popup instead.
        assertTrue(dialog.isFinishing());
        ConnectivityStateActivityWifi popup = AppHost.open(ConnectivityStateActivityWifi.class);
        assertEquals(BaseConnectivityStateActivity.FUNCTIONALITY_NO_CONNECTION, popup.passedAction);
    }

    @Test
    public void checkInUnknownToTheGatewayRegistersTheDeviceAgain() {
        // register() is not called here, so the gateway does not know the device. The check-in
        // answer leads the app to start RegistrationIntentService, which registers the device
        // again while the check-in flag stays false.
        startService();
        transport.deviceCheckingInMessage(true);
        until(() -> shadowOf(app).peekNextStartedService() != null);
        AppHost.runIntentService(RegistrationIntentService.class);
        until(() -> gateway.devices.containsKey(id()));
        assertFalse(app.getDeviceCheckedInStatus());
    }

    @Test
    public void checkInWithoutAnAnswerShowsTheGatewayPopup() {
        // A manually entered gateway address that the stub is not expected to answer on. The wait
        // ends when a popup with the no-gateway-reachable action is asked for, and any other
        // activity requested on the way is skipped.
        transport.saveSharedPreferenceManuallyEnteredGCMGateway("127.0.0.2");
        transport.deviceCheckingInMessage(true);
        until(() -> {
            Intent in = AppHost.nextActivity();
            return in != null && in.getIntExtra("action", -1) == ConnectivityStateActivityWifi.FUNCTIONALITY_NO_GATEWAY_REACHABLE;
        });
    }

    @Test
    public void bootStartsTheServiceAndArmsTheBabysitter() {
        app.setDeviceCheckedInStatus(true);
        new SPAOnBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        service = AppHost.runService(SPASystemServiceWifi.class);
        assertTrue(service.getIntent().getBooleanExtra("bootup", false));
        // Drains what the service asked for on its own start, so the checks below see only what
        // follows.
        while (AppHost.nextActivity() != null) {
            // the service's own check of the check-in state
        }

        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // The next alarm the app scheduled must carry the spa.babysit action. Opening
        // ServiceStarterActivity with that intent acts out the alarm firing.
        Intent babysit = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals("spa.babysit", babysit.getAction());

        Robolectric.buildActivity(ServiceStarterActivity.class, babysit).setup();
        assertEquals(SPASystemServiceWifi.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        dialog(DeviceCheckoutActivity.FUNCTIONALITY_CHECK_OUT);

        // A second start command still leaves exactly one pending job.
        service.startCommand(0, 2);
        assertEquals(1, app.getSystemService(JobScheduler.class).getAllPendingJobs().size());

        Robolectric.buildActivity(ServiceStarterActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        assertEquals(SPASystemServiceWifi.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void networkLossShowsThePopupAfterTheHoldOff() {
        startService();
        offline();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // After 4 seconds offline no popup has been asked for, and by 6 seconds the no-Wi-Fi popup
        // has been; this brackets the hold-off between those two times.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(popupAction());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Integer.valueOf(BaseConnectivityStateActivity.FUNCTIONALITY_NO_WIFI_CONNECTED), popupAction());
    }

    /**
     * Consumes requested activities up to the first connectivity popup and returns its action
     * extra, or null when there is none. Activities of other classes before it are dropped.
     */
    private static Integer popupAction() {
        for (Intent in; (in = AppHost.nextActivity()) != null; ) {
            if (in.getComponent() != null && in.getComponent().getClassName().equals(ConnectivityStateActivityWifi.class.getName())) {
                return in.getIntExtra("action", -1);
            }
        }
        return null;
    }

    @Test
    public void healthCheckShowsThePopupOfflineAndSendsTheCheckInStateOnline() {
        register();
        app.setDeviceCheckedInStatus(true);
        // onStartJob is called directly with null parameters. Online and with the device checked
        // in, it must send that state so the gateway records checked_in.
        Robolectric.buildService(HealthCheckJobservice.class).create().get().onStartJob(null);
        until(this::checkedInAtGateway);

        offline();
        Robolectric.buildService(HealthCheckJobservice.class).create().get().onStartJob(null);
        assertEquals(Integer.valueOf(BaseConnectivityStateActivity.FUNCTIONALITY_LOST_CONNECTION), popupAction());
    }

    @Test
    public void popupsShowTheirTextOrCloseAtOnce() {
        // Pairs of popup action and the message text it must show. Each of these stays open until
        // its accept button is pressed, while actions 2 and 6 finish as soon as they open.
        int[][] shown = {{1, R.string.no_internet_connectivity_message}, {3, R.string.no_messaging_possible_message},
                {4, R.string.no_wifi_enabled_message}, {5, R.string.no_wifi_connected_message},
                {7, R.string.no_data_connectivity_message}, {100, R.string.no_gateway_reachable_message},
                {101, R.string.no_gateway_prefix_available}};
        for (int[] action : shown) {
            ConnectivityStateActivityWifi popup = popup(action[0]);
            assertEquals(app.getString(action[1]), ((TextView) popup.findViewById(R.id.no_connectivity_message_textview)).getText().toString());
            assertFalse(popup.isFinishing());
            popup.findViewById(R.id.no_connectivity_accept_button).performClick();
            assertTrue(popup.isFinishing());
        }
        assertTrue(popup(2).isFinishing());
        assertTrue(popup(6).isFinishing());
    }

    @Test
    public void theDeviceLocksAgainWhenADialogOrPopupIsGone() {
        // Keyguard state is read through a lock the test makes. While a dialog or popup is up it
        // must be disabled, and after the button press and destroy it must be enabled again.
        KeyguardManager.KeyguardLock keyguard = app.getSystemService(KeyguardManager.class).newKeyguardLock("test");
        Intent in = new Intent(app, DeviceCheckoutActivity.class).putExtra("action", DeviceCheckoutActivity.FUNCTIONALITY_CHECK_IN);
        ActivityController<DeviceCheckoutActivity> dialog = Robolectric.buildActivity(DeviceCheckoutActivity.class, in).setup();
        assertFalse(shadowOf(keyguard).isEnabled());
        dialog.get().findViewById(R.id.checkout_decline_button).performClick();
        dialog.destroy();
        assertTrue(shadowOf(keyguard).isEnabled());

        in = new Intent(app, ConnectivityStateActivityWifi.class).putExtra("action", BaseConnectivityStateActivity.FUNCTIONALITY_NO_WIFI_CONNECTED);
        ActivityController<ConnectivityStateActivityWifi> popup = Robolectric.buildActivity(ConnectivityStateActivityWifi.class, in).setup();
        assertFalse(shadowOf(keyguard).isEnabled());
        popup.get().findViewById(R.id.no_connectivity_accept_button).performClick();
        popup.destroy();
        assertTrue(shadowOf(keyguard).isEnabled());
    }

    private static ConnectivityStateActivityWifi popup(int action) {
        Intent in = new Intent(AppHost.app(), ConnectivityStateActivityWifi.class).putExtra("action", action);
        return Robolectric.buildActivity(ConnectivityStateActivityWifi.class, in).setup().get();
    }
}
