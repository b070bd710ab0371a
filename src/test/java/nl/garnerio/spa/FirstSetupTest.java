/*
 * Robolectric tests of the first-run setup screen. Each test types a gateway prefix and clicks OK.
 * The screen then either resolves the prefix or asks for an address, and the test runs the
 * registration intent service by hand. Results are read back from the screen's text views, from
 * the Wi-Fi transport's stored preferences and token, and from the devices the stub gateway
 * recorded. setUp takes the stub gateway and transport from AppHost after AppHost.device, and
 * tests use until to wait for asynchronous steps before asserting.
 */
package nl.garnerio.spa;

import static nl.garnerio.spa.AppHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.iid.InstanceID;

import java.util.Map;

import nl.garnerio.stubs.PagingGatewayStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FirstSetupTest {

    /**
     * Stub gateway whose devices map is keyed by the app's instance id and holds each
     * registration's fields.
     */
    private PagingGatewayStub gateway;
    /**
     * Cast so the tests can reach the Wi-Fi transport's stored prefix, manual gateway address, GCM
     * token and initialized flag.
     */
    private SPAWifiTransport transport;

    @Before
    public void setUp() throws Exception {
        AppHost.device(false);
        gateway = AppHost.gateway();
        transport = (SPAWifiTransport) SPAGlobal.getSPATransport();
    }

    private InitializeActivity openSetup() {
        // The setup screen is reached through MainActivity rather than built directly, so the main
        // screen's start-up path runs first.
        Robolectric.buildActivity(MainActivity.class).setup();
        return AppHost.open(InitializeActivity.class);
    }

    /**
     * Sets the field's text and then clicks its button, as a user submitting that part of the form
     * would.
     */
    private static void enter(InitializeActivity setup, int field, int button, String text) {
        ((EditText) setup.findViewById(field)).setText(text);
        setup.findViewById(button).performClick();
    }

    private static String text(InitializeActivity setup, int id) {
        return ((TextView) setup.findViewById(id)).getText().toString();
    }

    /**
     * Key under which the stub gateway files this device, so registrations can be looked up.
     */
    private String uniqueId() {
        return InstanceID.getInstance(AppHost.app()).getId();
    }

    @Test
    public void prefixIsResolvedAndTheDeviceRegistersAtTheGateway() {
        InitializeActivity setup = openSetup();
        enter(setup, R.id.gcmPrefixEditText, R.id.gcmPrefixOkButton, AppHost.PREFIX);

        // Resolution finishes asynchronously; the connectivity text ends with the resolved host,
        // PREFIX followed by the stub's domain.
        until(() -> text(setup, R.id.gatewayConnectivityTextView).endsWith(AppHost.PREFIX + ".pager-gateway.example"));
        // Registration only happens when the test starts the intent service, after the prefix has
        // resolved.
        AppHost.runIntentService(RegistrationIntentService.class);
        until(transport::isAppInitialized);

        assertTrue(text(setup, R.id.gatewayWifiWarning).startsWith(setup.getString(R.string.everything_initialized)));
        assertEquals(setup.getString(R.string.inex_registration_succes), text(setup, R.id.inexRegisteredTextView));
        // The stored device must carry the same GCM token the transport holds and the app version
        // 3.5.2.
        Map<String, Object> device = gateway.devices.get(uniqueId());
        assertEquals(transport.retrieveGCMToken(), device.get("gcm_token"));
        assertEquals("3.5.2", device.get("version"));
    }

    @Test
    public void unresolvedPrefixAsksForTheGatewayAddress() {
        InitializeActivity setup = openSetup();
        enter(setup, R.id.gcmPrefixEditText, R.id.gcmPrefixOkButton, "onbekend");
        // An unknown prefix makes the screen reveal the address field's OK button and ask for an
        // address.
        until(() -> setup.findViewById(R.id.ipAddressOkButton).getVisibility() == View.VISIBLE);
        assertEquals(setup.getString(R.string.enter_ip_address_gcm), text(setup, R.id.gatewayConnectivityTextView));

        // 256 is outside the 0 to 255 range of an IPv4 octet, so the address is refused with a
        // toast and nothing is stored.
        enter(setup, R.id.gatewayConnectivityEditText, R.id.ipAddressOkButton, "127.0.0.256");
        assertEquals(setup.getString(R.string.gcm_invalid_ip_address_entered), ShadowToast.getTextOfLatestToast());
        assertNull(transport.retrieveSharedPreferenceManuallyEnteredGCMGateway());

        enter(setup, R.id.gatewayConnectivityEditText, R.id.ipAddressOkButton, "127.0.0.1");
        assertEquals("127.0.0.1", transport.retrieveSharedPreferenceManuallyEnteredGCMGateway());

        // A second setup screen, built directly, gets the same unknown prefix; registration must
        // now use the stored manual address and reach the stub.
        InitializeActivity again = Robolectric.buildActivity(InitializeActivity.class).setup().get();
        enter(again, R.id.gcmPrefixEditText, R.id.gcmPrefixOkButton, "onbekend");
        AppHost.runIntentService(RegistrationIntentService.class);
        until(transport::isAppInitialized);
        assertTrue(gateway.devices.containsKey(uniqueId()));
    }

    @Test
    public void requestsAreRetriedAsOftenAsThePolicyAllows() throws Exception {
        // A policy built with (1, 1) lets one retry pass, while the second call rethrows the very
        // error it was given.
        SPARetryPolicy policy = new SPARetryPolicy(1, 1);
        com.android.volley.VolleyError error = new com.android.volley.VolleyError("timeout");
        policy.retry(error);
        assertSame(error, assertThrows(com.android.volley.VolleyError.class, () -> policy.retry(error)));
    }

    @Test
    public void emptyPrefixIsRefused() {
        InitializeActivity setup = openSetup();
        // An empty prefix is rejected with a toast and no prefix is stored.
        enter(setup, R.id.gcmPrefixEditText, R.id.gcmPrefixOkButton, "");
        assertEquals(setup.getString(R.string.gcm_invalid_gcm_prefix_entered), ShadowToast.getTextOfLatestToast());
        assertNull(transport.retrieveSharedPreferenceGCMGatewayPrefix());
    }

    @Test
    public void registrationTheGatewayRefusesLeavesTheAppUninitialized() {
        // The stub demands version 4.0, above the 3.5.2 the app reports, so it refuses the
        // registration.
        gateway.minimumVersion = "4.0";
        InitializeActivity setup = openSetup();
        enter(setup, R.id.gcmPrefixEditText, R.id.gcmPrefixOkButton, AppHost.PREFIX);
        until(() -> text(setup, R.id.gatewayConnectivityTextView).endsWith("pager-gateway.example"));
        AppHost.runIntentService(RegistrationIntentService.class);

        // Waits for the error text; afterwards the transport must not be initialized and the stub
        // must hold no device.
        until(() -> text(setup, R.id.inexRegisteredTextView).equals(setup.getString(R.string.inex_registration_error)));
        assertFalse(transport.isAppInitialized());
        assertTrue(gateway.devices.isEmpty());
    }
}
