// Stand-in for the camera ("VIOS") that serves a paging's live MJPEG stream; no camera can be had
// here. Every request gets a multipart/x-mixed-replace stream of JPEG frames that it draws and
// encodes itself, each in another colour, each part with its Content-Length; the stream ends after
// MAX_FRAMES frames. It counts the streams it is sending.
// Start: java stubs/servers/CameraStub.java [port] [width] [height]
package nl.garnerio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

public class CameraStub {
    static final int MAX_FRAMES = 600;
    static final int FRAME_INTERVAL_MS = 100;

    public final int width;
    public final int height;
    public final java.util.concurrent.atomic.AtomicInteger streaming = new java.util.concurrent.atomic.AtomicInteger();
    private final HttpServer server;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        CameraStub camera = new CameraStub(port, args.length > 1 ? Integer.parseInt(args[1]) : 320,
                args.length > 2 ? Integer.parseInt(args[2]) : 240);
        System.out.println("Camera stand-in streaming on " + camera.url());
    }

    public CameraStub(int port, int width, int height) throws IOException {
        this.width = width;
        this.height = height;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::stream);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/video.mjpg";
    }

    public void stop() {
        server.stop(0);
    }

    byte[] frame(int index) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((index % 36) / 36f, 0.8f, 0.9f));
        g.fillRect(0, 0, width, height);
        g.setColor(Color.BLACK);
        g.drawString("frame " + index, 10, 20);
        g.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        return jpeg.toByteArray();
    }

    private void stream(HttpExchange ex) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=frame");
        ex.sendResponseHeaders(200, 0);
        streaming.incrementAndGet();
        try (OutputStream out = ex.getResponseBody()) {
            for (int i = 0; i < MAX_FRAMES; i++) {
                byte[] jpeg = frame(i);
                out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n")
                        .getBytes(StandardCharsets.US_ASCII));
                out.write(jpeg);
                out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                Thread.sleep(FRAME_INTERVAL_MS);
            }
        } catch (IOException | InterruptedException e) {
            // the viewer went away
        } finally {
            streaming.decrementAndGet();
        }
    }
}
