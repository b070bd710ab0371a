/*
 * Checks ShowVideoActivity, opened for paging 41. Its buttons set the result code and close it,
 * and a handled-alarm broadcast closes only the screen of the matching paging. Without data
 * connectivity it gives way to the popup. Against CameraStub, it checks that MJpegVideoView keeps
 * one stream for the playing screen and that a view which stops or is paused closes its stream.
 */
package nl.garnerio.spa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import nl.garnerio.lib.videolib.MJpegVideoView;
import nl.garnerio.stubs.CameraStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {

    /**
     * Port 8081 is the port CameraStub uses by default when started from the command line.
     */
    private static final String URL = "http://127.0.0.1:8081/video.mjpg";

    @Before
    public void setUp() {
        AppHost.device(false);
    }

    /**
     * Builds the screen through setup, so onCreate to onResume have run before a test looks at it;
     * paging id 41 is what the handled-alarm check matches against.
     */
    private static ActivityController<ShowVideoActivity> video(String url) {
        Intent in = new Intent(AppHost.app(), ShowVideoActivity.class)
                .putExtra(ShowVideoActivity.VIDEO_URL, url).putExtra(ShowVideoActivity.PAGING_ID, 41);
        return Robolectric.buildActivity(ShowVideoActivity.class, in).setup();
    }

    private static ShowVideoActivity video() {
        return video(URL).get();
    }

    @Test
    public void videoScreenReturnsTheAnswerAndClosesWhenThePagingIsHandled() {
        ShowVideoActivity accept = video();
        MJpegVideoView view = accept.findViewById(R.id.video_view);
        assertEquals(URL, view.getStreamLocation());
        assertSame(accept, view.getVideoReadyListener());
        accept.findViewById(R.id.button_show_video_accept).performClick();
        assertEquals(Constants.VIDEOREQUEST_CALL, shadowOf(accept).getResultCode());
        assertTrue(accept.isFinishing());

        ShowVideoActivity decline = video();
        decline.findViewById(R.id.button_show_video_decline).performClick();
        assertEquals(Constants.VIDEOREQUEST_DECLINE, shadowOf(decline).getResultCode());

        // A handled alarm for paging 40 leaves this screen open and only 41 closes it; the main
        // looper is idled after each send so the broadcast is delivered before the check.
        ShowVideoActivity handled = video();
        SPAGlobal.getSPATransport().sendAlarmHandledIntent(40);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!handled.isFinishing());
        SPAGlobal.getSPATransport().sendAlarmHandledIntent(41);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(handled.isFinishing());
    }

    @Test
    public void playbackThatIsStoppedOrReplacedClosesItsStream() throws Exception {
        // Port 0 lets the system pick a free port, and url() reads back the one that was bound.
        CameraStub camera = new CameraStub(0, 320, 240);
        try {
            ActivityController<ShowVideoActivity> screen = video(camera.url());
            MJpegVideoView view = screen.get().findViewById(R.id.video_view);
            // Calls surfaceChanged by hand, since the sandbox creates no surface; the wait below
            // shows that one stream is then open.
            view.surfaceChanged(view.getHolder(), 0, 320, 240);
            AppHost.until(() -> camera.streaming.get() == 1);
            // A second size change with width and height swapped must not leave a second stream
            // open, as the count checked after the sleep shows.
            view.surfaceChanged(view.getHolder(), 0, 240, 320);

            // A second view that is started and then stopped must release its stream, so after a
            // second's wait the camera still counts only the screen's one.
            MJpegVideoView other = new MJpegVideoView(AppHost.app());
            other.setStreamLocation(camera.url());
            other.startPlaying();
            other.surfaceChanged(other.getHolder(), 0, 320, 240);
            other.stopPlaying();
            Thread.sleep(1000);
            assertEquals(1, camera.streaming.get());

            // Pausing the screen must close its stream; until keeps idling the main looper while
            // the camera's thread notices the closed connection and lowers the count.
            screen.pause();
            AppHost.until(() -> camera.streaming.get() == 0);
        } finally {
            // Stops the server even when an assertion fails, so its port and threads do not
            // outlive the test.
            camera.stop();
        }
    }

    @Test
    public void withoutDataConnectivityTheScreenGivesWayToThePopup() {
        ConnectivityManager cm = AppHost.app().getSystemService(ConnectivityManager.class);
        // With every network removed, the app sees no data connectivity when the screen is
        // created.
        shadowOf(cm).clearAllNetworks();
        ShowVideoActivity screen = video();

        // The screen finishes at once and asks for BaseConnectivityStateActivity, which must
        // receive the no-data-connectivity action.
        assertTrue(screen.isFinishing());
        BaseConnectivityStateActivity popup = AppHost.open(BaseConnectivityStateActivity.class);
        assertEquals(BaseConnectivityStateActivity.FUNCTIONALITY_NO_DATA_CONNECTIVITY, popup.passedAction);
    }
}
