/*
 * Robolectric tests that follow a pushed paging through the app. A push stores the paging with a
 * state, and the Wi-Fi service plays a sound, vibrates and reports receipt to the stub gateway.
 * The incoming-paging screen shows the paging, and its accept, decline and video paths send
 * responses. Return calls and later pushes then move the paging between states. setUp takes the
 * stub gateway from AppHost and calls AppHost.initialized. Pagings are built as JSON by paging,
 * delivered with push, and read back by page id with state, while a fake call log and a
 * hand-driven TelephonyManager listener simulate return calls.
 */
package nl.garnerio.spa;

import static nl.garnerio.spa.AppHost.push;
import static nl.garnerio.spa.AppHost.state;
import static nl.garnerio.spa.AppHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import java.util.Map;

import nl.garnerio.stubs.PagingGatewayStub;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class PagingTest {

    /**
     * Its responses list records every response the app sends, in order, as maps of field to
     * value.
     */
    private PagingGatewayStub gateway;

    @Before
    public void setUp() throws Exception {
        AppHost.device(false);
        gateway = AppHost.gateway();
        AppHost.initialized();
    }

    /**
     * Builds a push payload from a page id, an operation and a callback number; every other field
     * is fixed, with sender inex_id 12. In these tests operation 1 creates or updates a paging, 0
     * removes it, and 2 with page id 0 removes them all.
     */
    private static String paging(int id, int operation, String callback) throws Exception {
        return new JSONObject().put("inex_id", "12").put("page_id", id).put("operation", operation)
                .put("beepcode", 1).put("firealarm", 0).put("priority", 2).put("callbacknumber", callback)
                .put("letters", "N").put("displaytext", "Kamer " + id).put("alarmtype", "Noodoproep")
                .put("clientname", "Mevr. Jansen").put("clientaddress", "Dorpsstraat 1").toString();
    }

    /**
     * Scans all recorded responses. Both ids are compared as Long because the stub stores these
     * numbers that way, so an Integer would never match.
     */
    private boolean gatewayGot(int id, int operation) {
        for (Map<String, Object> r : gateway.responses) {
            if (Long.valueOf(id).equals(r.get("page_id")) && Long.valueOf(operation).equals(r.get("operation"))) {
                return true;
            }
        }
        return false;
    }

    private static IncomingPageActivity screen(int id) {
        // The page id goes in the PAGING_INDEX extra, which selects the paging the screen shows.
        Intent in = new Intent(AppHost.app(), IncomingPageActivity.class).putExtra("PAGING_INDEX", id);
        return Robolectric.buildActivity(IncomingPageActivity.class, in).setup().get();
    }

    /** The user confirms or cancels the decline dialog that the screen opened. */
    private static void answerDecline(Activity screen, boolean confirm) {
        // The screen starts the dialog for a result with action 3. The test builds the dialog from
        // that same intent, clicks one of its buttons, and passes the dialog's result intent back
        // to the screen, which is how the screen learns the answer.
        Intent asked = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(3, asked.getIntExtra("action", -1));
        DeviceCheckoutActivity dialog = Robolectric.buildActivity(DeviceCheckoutActivity.class, asked).setup().get();
        dialog.findViewById(confirm ? R.id.checkout_accept_button : R.id.checkout_decline_button).performClick();
        shadowOf(screen).receiveResult(asked, Activity.RESULT_OK, shadowOf(dialog).getResultIntent());
    }

    @Test
    public void pushedPagingIsStoredRungReportedAndShown() throws Exception {
        push(paging(7, 1, ""));
        // The push alone stores the paging as OPEN, before the service has run.
        assertEquals(PagingMessage.OPEN, state(7));

        ServiceController<SPASystemServiceWifi> service = AppHost.runService(SPASystemServiceWifi.class);
        // The service's player field is read directly to check that playback has STARTED.
        MediaPlayer player = service.get().receivedSMSPlayer;
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertTrue(shadowOf(AppHost.app().getSystemService(android.os.Vibrator.class)).isVibrating());
        // The receipt report arrives asynchronously as operation 1 for page 7.
        until(() -> gatewayGot(7, 1));

        IncomingPageActivity screen = AppHost.open(IncomingPageActivity.class);
        assertEquals("Kamer 7", ((TextView) screen.findViewById(R.id.paging_display_text)).getText().toString());
        assertEquals("Mevr. Jansen", ((TextView) screen.findViewById(R.id.paging_client_name)).getText().toString());
        // The service is destroyed at the end so the test stops with it.
        service.destroy();
    }

    @Test
    public void aSoundThatCannotPlayStillVibratesReportsAndShows() throws Exception {
        // With no media info for any data source, the sound cannot be played. Vibration, the
        // receipt report and the screen must still follow.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> null);
        push(paging(9, 1, ""));
        AppHost.runService(SPASystemServiceWifi.class).destroy();

        assertTrue(shadowOf(AppHost.app().getSystemService(android.os.Vibrator.class)).isVibrating());
        until(() -> gatewayGot(9, 1));
        AppHost.open(IncomingPageActivity.class);
    }

    @Test
    public void eachAlarmSoundIsReleasedWhenItEnds() throws Exception {
        push(paging(17, 1, ""));
        ServiceController<SPASystemServiceWifi> service = AppHost.runService(SPASystemServiceWifi.class);
        MediaPlayer first = service.get().receivedSMSPlayer;
        push(paging(18, 1, ""));
        // The second paging arrives as a new start command with smsId 18 and start id 2, replacing
        // receivedSMSPlayer while the first sound may still be playing.
        service.withIntent(new Intent("spa.smsreceiver").putExtra("smsId", 18)).startCommand(0, 2);
        MediaPlayer second = service.get().receivedSMSPlayer;

        // After one second of main-looper time, both players must be in the END state. That
        // includes the first one, which the service no longer holds in its field.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
        service.destroy();
    }

    @Test
    public void smsWithAnEmptyFireAlarmFieldIsParsed() throws Exception {
        PagingSMS sms = new PagingSMS();
        // The empty fourth field must parse as a fire flag of 0 instead of failing, and the
        // priority must still come out as 1.
        sms.parseSMS(new String[]{"7", "1", "2", "", "1"});
        assertEquals(0, sms.getFirealarm());
        assertEquals(1, sms.getPriority());
    }

    @Test
    public void acceptingSendsOperation5AndCallsBack() throws Exception {
        push(paging(8, 1, "0201234567"));
        IncomingPageActivity screen = screen(8);
        // Accepting both starts a call to the paging's callback number and, asynchronously, sends
        // operation 5 and stores ACCEPTED.
        screen.findViewById(R.id.paging_accept_button).performClick();

        Intent call = AppHost.nextActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0201234567", call.getDataString());
        until(() -> state(8) == PagingMessage.ACCEPTED);
        assertTrue(gatewayGot(8, 5));
    }

    @Test
    public void decliningSendsOperation2OnlyAfterConfirmation() throws Exception {
        push(paging(9, 1, ""));
        IncomingPageActivity screen = screen(9);

        // The first decline is cancelled in the dialog and the second confirmed. Only the
        // confirmed one may send anything, so the stub ends with exactly one response and the
        // paging with DECLINED.
        screen.findViewById(R.id.paging_decline_button).performClick();
        answerDecline(screen, false);
        screen.findViewById(R.id.paging_decline_button).performClick();
        answerDecline(screen, true);

        until(() -> state(9) == PagingMessage.DECLINED);
        assertEquals(1, gateway.responses.size());
    }

    @Test
    public void cameraResultsTakeTheAcceptAndDeclinePaths() throws Exception {
        // The extra vios2_url_live field gives the paging a stream, which the video button passes
        // to ShowVideoActivity together with the page id.
        push(new JSONObject(paging(10, 1, "")).put("vios2_url_live", "http://127.0.0.1:8081/video.mjpg").toString());
        IncomingPageActivity screen = screen(10);

        screen.findViewById(R.id.paging_video_button).performClick();
        Intent video = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("http://127.0.0.1:8081/video.mjpg", video.getStringExtra(ShowVideoActivity.VIDEO_URL));
        assertEquals(10, video.getIntExtra(ShowVideoActivity.PAGING_ID, -1));

        // The video screen's decline result opens the same decline dialog, and cancelling it sends
        // nothing. The call result then accepts, so the stub gets exactly one response.
        shadowOf(screen).receiveResult(video, Constants.VIDEOREQUEST_DECLINE, null);
        answerDecline(screen, false);
        shadowOf(screen).receiveResult(video, Constants.VIDEOREQUEST_CALL, null);
        until(() -> state(10) == PagingMessage.ACCEPTED);
        assertEquals(1, gateway.responses.size());
    }

    /** The phone's call log, which the host keeps: newest call first. */
    public static class CallLogProvider extends ContentProvider {
        /**
         * Rows of number, duration and date strings, kept newest first with addFirst. The list is
         * static so returnCall can fill it while the provider instance reads it, and tests must
         * clear it themselves.
         */
        static final java.util.LinkedList<Object[]> calls = new java.util.LinkedList<>();

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }

        @Override
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            // Ignores the projection, selection and sort order, and returns every stored row in
            // list order.
            MatrixCursor c = new MatrixCursor(new String[]{CallLog.Calls.NUMBER, CallLog.Calls.DURATION, CallLog.Calls.DATE});
            calls.forEach(c::addRow);
            return c;
        }
    }

    /** A call to the number that ends after so many seconds; its end carries no number. */
    private static void returnCall(String number, int seconds) {
        // The call is logged before the state changes, so the log already holds it when the idle
        // event arrives. The off-hook state and the looper idle let the app see the call begin
        // before the listener is told it ended.
        CallLogProvider.calls.addFirst(new Object[]{number, String.valueOf(seconds), String.valueOf(System.currentTimeMillis())});
        TelephonyManager telephony = AppHost.app().getSystemService(TelephonyManager.class);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(telephony).getListener().onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, "");
    }

    @Test
    public void returnCallMarksThePagingAnswered() throws Exception {
        // Registers the fake under the call-log authority, so the app's call-log queries reach it.
        Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
        CallLogProvider.calls.clear();
        // A 30-second call from an unrelated number, made before the paging exists, must not
        // affect it.
        returnCall("0612345678", 30);
        push(paging(11, 1, "0201234567"));
        screen(11).findViewById(R.id.paging_accept_button).performClick();
        until(() -> state(11) == PagingMessage.ACCEPTED);

        // A zero-second call to the callback number and a call to another number both leave the
        // paging ACCEPTED. Only the 12-second call to the callback number marks it ANSWERED.
        returnCall("0201234567", 0);
        assertEquals(PagingMessage.ACCEPTED, state(11));
        returnCall("0612345678", 30);
        assertEquals(PagingMessage.ACCEPTED, state(11));
        returnCall("0201234567", 12);
        assertEquals(PagingMessage.ANSWERED, state(11));

        // Pushed again and then removed with operation 0, the paging goes to HISTORY_DECLINED. A
        // later 12-second return call still upgrades it to HISTORY_ANSWERED.
        push(paging(11, 1, "0201234567"));
        push(paging(11, 0, "0201234567"));
        assertEquals(PagingMessage.HISTORY_DECLINED, state(11));
        returnCall("0201234567", 12);
        assertEquals(PagingMessage.HISTORY_ANSWERED, state(11));
    }

    @Test
    public void removalMovesThePagingToHistoryAndClosesItsScreen() throws Exception {
        push(paging(12, 1, ""));
        push(paging(13, 1, ""));
        IncomingPageActivity screen = screen(12);
        // Paging 13 is set to ACCEPTED straight in the provider, so its removal must lead to
        // HISTORY_ANSWERED, while the still-open 12 leads to HISTORY_DECLINED.
        AppHost.app().getContentResolver().update(nl.garnerio.spa.database.PagingContentProvider.URI_PAGINGS,
                values(PagingMessage.ACCEPTED), "p_id = 13", null);

        push(paging(12, 0, ""));
        push(paging(13, 0, ""));
        // Runs pending main-looper work so the open screen for 12 can react to its paging's
        // removal and finish.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(PagingMessage.HISTORY_DECLINED, state(12));
        assertEquals(PagingMessage.HISTORY_ANSWERED, state(13));
        assertTrue(screen.isFinishing());
    }

    private static ContentValues values(int state) {
        ContentValues values = new ContentValues();
        values.put("pagingstate", state);
        return values;
    }

    @Test
    public void bulkRemovalMovesTheSendersOrAllPagings() throws Exception {
        push(paging(14, 1, ""));
        push(new JSONObject(paging(15, 1, "")).put("inex_id", "34").toString());

        // Page id 0 with operation 0 from sender 34 removes only that sender's pagings: 15 moves
        // to history while 14, from sender 12, stays OPEN.
        push(new JSONObject(paging(0, 0, "")).put("inex_id", "34").toString());
        assertEquals(PagingMessage.OPEN, state(14));
        assertEquals(PagingMessage.HISTORY_DECLINED, state(15));

        // Operation 2 with page id 0 removes pagings from every sender.
        push(paging(0, 2, ""));
        assertEquals(PagingMessage.HISTORY_DECLINED, state(14));
    }

    @Test
    public void repeatedPagingUpdatesTheStoredOne() throws Exception {
        push(paging(16, 1, ""));
        // The same page id pushed again with new display text must update the stored row. The
        // screen shows the new text, and the count query proves no second row was added.
        push(new JSONObject(paging(16, 1, "")).put("displaytext", "Kamer 16 opnieuw").toString());

        IncomingPageActivity screen = screen(16);
        assertEquals("Kamer 16 opnieuw", ((TextView) screen.findViewById(R.id.paging_display_text)).getText().toString());
        try (Cursor c = AppHost.app().getContentResolver().query(nl.garnerio.spa.database.PagingContentProvider.URI_PAGINGS,
                null, "p_id = 16", null, null)) {
            assertEquals(1, c.getCount());
        }
    }
}
