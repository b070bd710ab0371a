package nl.garnerio.spa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;
import android.os.Looper;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import nl.garnerio.stubs.PagingGatewayStub;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the device's and the system's part for the app under Robolectric, its host here: what a
 * device always has (Play services, a battery report, a media player for any file, a JDK that
 * sends PATCH as Android's does), the gateway stand-in, and starting what the app asked for.
 */
final class AppHost {

    static final String PREFIX = "zorg";
    private static PagingGatewayStub gateway;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The device, with the charger plugged in or not, and the app in a new process. */
    static void device(boolean plugged) {
        // The sandbox keeps the app's static fields from test to test; a new process has none
        for (String flag : new String[]{"registrationComplete", "gcmGatewayFound", "playServicesInstalled",
                "gcmGatewayRegistered", "gcmGatewayPrefixEntered"}) {
            ReflectionHelpers.setStaticField(InitializeActivity.class, flag, false);
        }
        ReflectionHelpers.setStaticField(SPASystemServiceWifi.class, "mRetrying", false);
        ReflectionHelpers.setStaticField(nl.garnerio.spa.database.DatabaseHelper.class, "sInstance", null);
        ReflectionHelpers.setStaticField(android.support.v4.content.LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(VolleySingleton.class, "mInstance", null);
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(app().getPackageManager()).installPackage(playServices);
        battery(plugged);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(400, 0));
    }

    static void battery(boolean plugged) {
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged ? BatteryManager.BATTERY_PLUGGED_AC : 0));
    }

    /** The gateway stand-in, started once on port 443 and emptied for each test. */
    static synchronized PagingGatewayStub gateway() throws Exception {
        if (gateway == null) {
            allowPatch();
            gateway = PagingGatewayStub.start(443, System.getProperty("javax.net.ssl.trustStore"));
        }
        gateway.devices.clear();
        gateway.responses.clear();
        gateway.minimumVersion = "3.0";
        return gateway;
    }

    /** An app that went through its first setup with the gateway at prefix PREFIX. */
    static SPAWifiTransport initialized() {
        SPAWifiTransport transport = (SPAWifiTransport) SPAGlobal.getSPATransport();
        transport.saveSharedPreferenceGCMGatewayPrefix(PREFIX);
        transport.saveGCMToken("token");
        transport.saveAppInitialized(true);
        return transport;
    }

    /** Android's HttpURLConnection sends PATCH; the JDK's refuses it unless it is in its method list. */
    private static void allowPatch() throws Exception {
        Field unsafeField = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) unsafeField.get(null);
        Field methods = HttpURLConnection.class.getDeclaredField("methods");
        Object base = unsafe.staticFieldBase(methods);
        long offset = unsafe.staticFieldOffset(methods);
        String[] known = (String[]) unsafe.getObject(base, offset);
        if (!Arrays.asList(known).contains("PATCH")) {
            String[] more = Arrays.copyOf(known, known.length + 1);
            more[known.length] = "PATCH";
            unsafe.putObject(base, offset, more);
        }
    }

    /** Runs the main thread until the condition holds, while the network threads work. */
    static void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The next intent for a component of this class that the app asked the system for. */
    private static Intent asked(Class<?> cls, java.util.function.Supplier<Intent> next) {
        for (Intent in; (in = next.get()) != null; ) {
            if (in.getComponent() != null && in.getComponent().getClassName().equals(cls.getName())) {
                return in;
            }
        }
        throw new AssertionError("the app asked for no " + cls.getSimpleName());
    }

    /** The system runs the next service of this class that the app asked for. */
    static void runIntentService(Class<? extends android.app.IntentService> cls) {
        Robolectric.buildIntentService(cls, asked(cls, shadowOf(app())::getNextStartedService)).create().handleIntent();
    }

    /** The system runs the next service of this class that the app asked for. */
    static <T extends android.app.Service> org.robolectric.android.controller.ServiceController<T> runService(Class<T> cls) {
        return Robolectric.buildService(cls, asked(cls, shadowOf(app())::getNextStartedService)).create().startCommand(0, 1);
    }

    /** Play services delivers a push message of the gateway carrying this paging. */
    static void push(String paging) {
        Intent in = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "gateway").putExtra("message", paging);
        Robolectric.buildService(SPAGcmListenerService.class, in).create().startCommand(0, 1);
    }

    /** The stored state of the paging with this id, or -1 when there is none. */
    static int state(int pagingId) {
        try (android.database.Cursor c = app().getContentResolver().query(nl.garnerio.spa.database.PagingContentProvider.URI_PAGINGS,
                null, "p_id = ?", new String[]{String.valueOf(pagingId)}, null)) {
            return c.moveToFirst() ? c.getInt(c.getColumnIndex("pagingstate")) : -1;
        }
    }

    /** The next activity the app asked the system for, or null. */
    static Intent nextActivity() {
        return shadowOf(app()).getNextStartedActivity();
    }

    /** The system opens the next activity the app asked for, which must be of this class. */
    static <T extends Activity> T open(Class<T> cls) {
        return Robolectric.buildActivity(cls, asked(cls, AppHost::nextActivity)).setup().get();
    }
}
