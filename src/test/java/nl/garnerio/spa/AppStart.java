package nl.garnerio.spa;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, its host here: the system creates SPAGlobal from the
 * manifest and opens MainActivity; this prints what the screen shows and what the app asked the
 * system for next. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        AppHost.device(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("== " + main.getString(R.string.app_name) + ": MainActivity ==");
        ActionBar bar = main.getSupportActionBar();
        for (int i = 0; i < bar.getTabCount(); i++) {
            System.out.println("tab:      " + bar.getTabAt(i).getText()
                    + (bar.getSelectedNavigationIndex() == i ? "  (selected)" : ""));
        }
        System.out.println("list:     " + ((TextView) main.findViewById(R.id.actual_alarm_items_text)).getText());
        java.util.LinkedList<String> asked = new java.util.LinkedList<>();
        for (Intent in; (in = AppHost.nextActivity()) != null; ) {
            asked.addFirst("activity: " + (in.getComponent() != null ? in.getComponent().getClassName() : in.getAction()));
        }
        asked.forEach(System.out::println);
        for (Intent in; (in = shadowOf(AppHost.app()).getNextStartedService()) != null; ) {
            System.out.println("service:  " + in.getComponent().getClassName());
        }
        String[] permissions = shadowOf(main).getLastRequestedPermission() == null ? new String[0]
                : shadowOf(main).getLastRequestedPermission().requestedPermissions;
        System.out.println("asks for: " + String.join(", ", permissions));
    }
}
