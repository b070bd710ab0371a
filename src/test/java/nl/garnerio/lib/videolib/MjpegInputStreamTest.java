/*
 * Checks MjpegInputStream against three sources: the HTTP stream of a camera stub, a local file
 * holding one multipart JPEG part, and an address that does not answer. For the address that does
 * not answer, read gives null instead of a stream.
 */
package nl.garnerio.lib.videolib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import nl.garnerio.stubs.CameraStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MjpegInputStreamTest {

    @Test
    public void framesOfTheCameraStreamAreReadAndDecoded() throws Exception {
        CameraStub camera = new CameraStub(0, 320, 240);
        // The stub is stopped in finally, so a failed assertion does not leave its server running.
        try {
            MjpegInputStream in = MjpegInputStream.read(camera.url(), 2500, MjpegInputStream.CONNECT_TIMEOUT);
            assertNotNull(in);
            // Three reads in a row must each return a frame of the full size.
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
    public void framesWithoutContentLengthEndAtTheirMarkerAndTheStreamsEndGivesNoFrame() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        File file = File.createTempFile("camera", ".mjpg");
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            // The part carries no Content-Length header, so the reader must find where the frame
            // ends from the JPEG data itself; a trailing CRLF follows before the end of the file.
            out.write("--frame\r\nContent-Type: image/jpeg\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.write(jpeg.toByteArray());
            out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
        }

        MjpegInputStream in = MjpegInputStream.read(file.toURI().toString(), 2500, MjpegInputStream.CONNECT_TIMEOUT);
        assertEquals(320, in.readMjpegFrame(320, 240).getWidth());
        // Once the only part has been read, the end of the file gives null rather than an
        // exception.
        assertNull(in.readMjpegFrame(320, 240));
        in.close();
    }

    @Test
    public void unreachableStreamGivesNoInput() {
        assertNull(MjpegInputStream.read("http://127.0.0.1:9/video.mjpg", 2500, MjpegInputStream.CONNECT_TIMEOUT));
    }
}
