/*
 * Robolectric tests of the main screen's active and handled paging lists. setUp calls
 * AppHost.initialized and inserts six pagings through the app's content provider, each with its
 * own state, priority, fire flag, letters and received time. It then builds MainActivity and waits
 * until the active tab shows its item count. Tests bind rows by asking the list adapter for views
 * and compare texts and the drawable resource each icon was created from. They also click row
 * controls to check the phone call, the accept response sent to the stub gateway and the details
 * screen.
 */
package nl.garnerio.spa;

import static nl.garnerio.spa.AppHost.state;
import static nl.garnerio.spa.AppHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;

import nl.garnerio.spa.database.PagingContentProvider;
import nl.garnerio.stubs.PagingGatewayStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListsTest {

    private PagingGatewayStub gateway;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        AppHost.device(false);
        gateway = AppHost.gateway();
        AppHost.initialized();
        // Rows 21 to 23 (states 0 and 2) are the three in the active tab. By priority then newest,
        // 22 (priority 1, time 3000) comes before 23 (priority 1, time 2000), and 21 (priority 2)
        // comes last. Rows 24 to 26 (states 3, 4 and 1) show only in the handled tab.
        row(21, 0, 2, 0, "TN", "0201111111", 1000);
        row(22, 2, 1, 0, "BT", "", 3000);
        row(23, 0, 1, 1, "AUH", "", 2000);
        row(24, 3, 2, 0, "BN", "", 4000);
        row(25, 4, 2, 0, "", "", 5000);
        row(26, 1, 2, 0, "UA", "", 6000);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The list fills asynchronously, so tests start only once the count text is non-empty.
        until(() -> !text(main.findViewById(R.id.container), R.id.actual_alarm_items_text).isEmpty());
    }

    private static void row(int id, int state, int priority, int fire, String letters, String callback, long time) {
        ContentValues v = new ContentValues();
        v.put("p_id", id);
        v.put("inex_id", "12");
        v.put("operation", 1);
        v.put("pagingstate", state);
        v.put("priority", priority);
        v.put("firealarm", fire);
        v.put("letters", letters);
        v.put("callbacknumber", callback);
        v.put("displaytext", "Kamer " + id);
        v.put("alarmtype", "Oproep");
        v.put("clientname", "Bewoner " + id);
        v.put("receivedtime", time);
        // Rows go in through the app's own provider, so they reach both lists the same way stored
        // pagings do.
        AppHost.app().getContentResolver().insert(PagingContentProvider.URI_PAGINGS, v);
    }

    private ListView list() {
        return (ListView) main.findViewById(android.R.id.list);
    }

    private View item(int position) {
        // Passing null as the convert view makes the adapter inflate and bind a fresh row on every
        // call.
        return list().getAdapter().getView(position, null, list());
    }

    private static int icon(View item, int id) {
        // Resource id the drawable was created from, so icons can be compared with R.drawable
        // constants.
        return shadowOf(((ImageView) item.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String text(View item, int id) {
        return ((TextView) item.findViewById(id)).getText().toString();
    }

    @Test
    public void activeTabListsOpenDeclinedAndAcceptedByPriorityThenNewest() {
        assertEquals("3 items", text(main.findViewById(R.id.container), R.id.actual_alarm_items_text));
        assertEquals("Kamer 22", text(item(0), R.id.alarm_displayinfo_actual));
        assertEquals("Kamer 23", text(item(1), R.id.alarm_displayinfo_actual));
        assertEquals("Kamer 21", text(item(2), R.id.alarm_displayinfo_actual));

        // Each row's icon and extra text follow from its letters and fire flag. Row 22 (letters
        // BT, fire 0) and row 23 (letters AUH, fire 1) both get the fire icon, but with different
        // extra texts.
        assertEquals(R.drawable.icon_brand_actief_91x91, icon(item(0), R.id.alarm_icon_actual));
        assertEquals(" tijdsbewaking", text(item(0), R.id.alarm_extra_actual));
        assertEquals(R.drawable.icon_brand_actief_91x91, icon(item(1), R.id.alarm_icon_actual));
        assertEquals(" uitluisteren herhaling", text(item(1), R.id.alarm_extra_actual));
        assertEquals(R.drawable.icon_noodroep_actief_91x91, icon(item(2), R.id.alarm_icon_actual));
        // Rebinding row 22's view for position 2 must reset the icon, the background and the call
        // button, so nothing stale from the recycled view survives.
        View recycled = list().getAdapter().getView(2, item(0), list());
        assertEquals(R.drawable.icon_noodroep_actief_91x91, icon(recycled, R.id.alarm_icon_actual));
        assertNull(recycled.findViewById(R.id.alarm_root_layout).getBackground());
        assertEquals(R.drawable.icon_accepteren_102x102, icon(recycled, R.id.alarm_call_actual));

        // Row 21 has callback number 0201111111, so its call button starts an ACTION_CALL to that
        // number.
        item(2).findViewById(R.id.alarm_call_actual).performClick();
        Intent call = AppHost.nextActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0201111111", call.getDataString());
    }

    @Test
    public void acknowledgeAcceptsTheRowsOwnPaging() {
        // Position 1 is paging 23. Its button must send operation 5 for page 23 only and leave 22
        // in the DECLINED state.
        item(1).findViewById(R.id.alarm_call_actual).performClick();

        until(() -> state(23) == PagingMessage.ACCEPTED);
        Map<String, Object> response = gateway.responses.get(0);
        assertEquals(23L, response.get("page_id"));
        assertEquals(5L, response.get("operation"));
        assertEquals(PagingMessage.DECLINED, state(22));
    }

    @Test
    public void tappingARowOpensItsDetails() {
        // Binding position 2 between taking the tapped view and clicking it checks that the click
        // opens the tapped row's own paging, not the last one bound.
        long id = list().getAdapter().getItemId(1);
        View tapped = item(1);
        item(2);
        // The details screen is then expected to show paging 23, and its accept button must move
        // 23 to ACCEPTED.
        list().performItemClick(tapped, 1, id);

        PagingDetails details = AppHost.open(PagingDetails.class);
        assertEquals("Kamer 23", ((TextView) details.findViewById(R.id.paging_display_text)).getText().toString());
        assertEquals("Bewoner 23", ((TextView) details.findViewById(R.id.paging_client_name)).getText().toString());

        details.findViewById(R.id.paging_accept_button).performClick();
        until(() -> state(23) == PagingMessage.ACCEPTED);
    }

    @Test
    public void handledTabListsTheNewestHandledPagingsWithTheirMarks() {
        // Fifty extra handled rows with times 10 to 59, all older than rows 24 to 26. The tab
        // shows 50 of the 53 handled rows, so 26, 25 and 24 stay on top and the three oldest added
        // rows drop out.
        for (int i = 0; i < 50; i++) {
            row(100 + i, 4, 2, 0, "", "", 10 + i);
        }
        // Selects the handled tab; its count view exists only after the switch, hence the null
        // check in the wait.
        main.getSupportActionBar().setSelectedNavigationItem(1);
        until(() -> main.findViewById(R.id.history_alarm_items_text) != null
                && !text(main.findViewById(R.id.container), R.id.history_alarm_items_text).isEmpty());

        assertEquals("50 items", text(main.findViewById(R.id.container), R.id.history_alarm_items_text));
        assertEquals("Kamer 26", text(item(0), R.id.alarm_displayinfo_history));
        assertEquals(R.drawable.icon_assistentieroep_afgehandeld_91x91, icon(item(0), R.id.alarm_icon_history));
        assertEquals("Kamer 25", text(item(1), R.id.alarm_displayinfo_history));
        assertEquals(R.drawable.icon_standaard_afgehandeld_91x91, icon(item(1), R.id.alarm_icon_history));
        // Rows 25 and 24 differ in their dispatch mark as well as their icon, which follows from
        // their states 4 and 3.
        assertEquals(R.drawable.icon_afgehandeld_nee_44x44, icon(item(1), R.id.alarm_dispatch_type_history));
        assertEquals("Kamer 24", text(item(2), R.id.alarm_displayinfo_history));
        assertEquals(R.drawable.icon_multiple_2_afgehandeld_91x91, icon(item(2), R.id.alarm_icon_history));
        assertEquals(R.drawable.icon_afgehandeld_ja_44x44, icon(item(2), R.id.alarm_dispatch_type_history));
        assertEquals(50, list().getAdapter().getCount());
    }
}
