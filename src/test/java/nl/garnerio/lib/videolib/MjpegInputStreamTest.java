package nl.garnerio.lib.videolib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import nl.garnerio.stubs.CameraStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MjpegInputStreamTest {

    @Test
    public void framesOfTheCameraStreamAreReadAndDecoded() throws Exception {
        CameraStub camera = new CameraStub(0, 320, 240);
        try {
            MjpegInputStream in = MjpegInputStream.read(camera.url(), 2500, MjpegInputStream.CONNECT_TIMEOUT);
            assertNotNull(in);
            for (int i = 0; i < 3; i++) {
                Bitmap frame = in.readMjpegFrame(320, 240);
                assertEquals(320, frame.getWidth());
                assertEquals(240, frame.getHeight());
            }
            in.close();
        } finally {
            camera.stop();
        }
    }

    @Test
    public void unreachableStreamGivesNoInput() {
        assertNull(MjpegInputStream.read("http://127.0.0.1:9/video.mjpg", 2500, MjpegInputStream.CONNECT_TIMEOUT));
    }
}
