/*
 * Checks what MainActivity does on its first start, on a device with the charger unplugged and an
 * app that has not been set up. It checks the tabs and fragment the screen shows, and the screens
 * and permission dialog it asks the system for. It also checks that a refused permission request
 * is not made again when the screen resumes.
 */
package nl.garnerio.spa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v7.app.ActionBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Runs before each test, so static state left by an earlier test does not carry over, and the
     * device reports Play services and an unplugged charger.
     */
    @Before
    public void setUp() {
        AppHost.device(false);
    }

    @Test
    public void mainActivityShowsTwoTabsAndSendsAnUninitializedAppToSetup() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        ActionBar bar = main.getSupportActionBar();
        assertEquals(2, bar.getTabCount());
        assertEquals("Actief", bar.getTabAt(0).getText());
        assertEquals("Afgehandeld", bar.getTabAt(1).getText());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ActualFragment);

        // The single request holds as many permissions as SPA_REQ_PERMISSIONS, since a new sandbox
        // grants none of them.
        assertEquals(SPAGlobal.SPA_REQ_PERMISSIONS.length, shadowOf(main).getLastRequestedPermission().requestedPermissions.length);
        List<String> asked = new ArrayList<>();
        for (Intent in; (in = AppHost.nextActivity()) != null; ) {
            // A component intent is recorded as its class name and action, so one without an
            // action reads as "<class> null", which the InitializeActivity check below matches.
            asked.add(in.getComponent() != null ? in.getComponent().getClassName() + " " + in.getAction() : in.getAction());
        }
        assertTrue(asked.contains(InitializeActivity.class.getName() + " null"));
        assertTrue(asked.contains(ServiceStarterActivity.class.getName() + " spa.babysit"));
        assertTrue(asked.contains(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS));
    }

    @Test
    public void deniedPermissionsAreNotAskedForAgainOnResume() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        Intent dialog;
        // Pops the started-activity intents in order until the system's permission dialog, which
        // receiveResult below must be given.
        while (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals((dialog = AppHost.nextActivity()).getAction())) {
            // the other screens MainActivity opened
        }
        int[] denied = new int[request.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        // Answers the dialog as the system would, with every requested name and PERMISSION_DENIED
        // for each, so MainActivity sees all of them refused.
        shadowOf(controller.get()).receiveResult(dialog, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", denied));
        // After the refusal a resume must not start a new request: the last recorded request is
        // still the very same object.
        controller.pause().resume();
        assertSame(request, shadowOf(controller.get()).getLastRequestedPermission());
    }
}
