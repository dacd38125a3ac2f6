/*
 * Stand-in for the free image service the Engine fetches scene pictures from, which can't be had
 * here. An HTTP server on this machine: GET /prompt/<text>?width=W&height=H&seed=S answers a PNG
 * of W by H pixels, a gradient with shapes whose colours and places come from the text and seed,
 * so other text or another seed gives another picture.
 * Start: java stubs/imageservice/ImageServer.java 8090, then run the app with
 * -Dstudio.images=http://127.0.0.1:8090/prompt/
 */
package imageservice;

import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import javax.imageio.ImageIO;

public final class ImageServer {
    public final AtomicInteger served = new AtomicInteger();
    private final HttpServer server;

    public ImageServer(int port) throws Exception {
        System.setProperty("java.awt.headless", "true");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/prompt/", exchange -> {
            String text = exchange.getRequestURI().getPath().substring("/prompt/".length());
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
            try {
                int w = Integer.parseInt(query.getOrDefault("width", "512"));
                int h = Integer.parseInt(query.getOrDefault("height", "512"));
                long seed = Long.parseLong(query.getOrDefault("seed", "0"));
                byte[] png = picture(text, w, h, seed);
                exchange.getResponseHeaders().set("Content-Type", "image/png");
                exchange.sendResponseHeaders(200, png.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(png);
                }
                served.incrementAndGet();
            } catch (NumberFormatException e) {
                exchange.sendResponseHeaders(400, -1);
                exchange.close();
            }
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    static byte[] picture(String text, int w, int h, long seed) throws java.io.IOException {
        Random random = new Random(text.hashCode() * 1_000_003L + seed);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setPaint(new GradientPaint(0, 0, new Color(random.nextInt(0xffffff)), 0, h, new Color(random.nextInt(0xffffff))));
        g.fillRect(0, 0, w, h);
        for (int i = 0; i < 6 + random.nextInt(6); i++) {
            g.setColor(new Color(random.nextInt(0xffffff) | 0x60000000, true));
            int size = (w + h) / 12 + random.nextInt((w + h) / 6);
            if (random.nextBoolean()) {
                g.fillOval(random.nextInt(w), random.nextInt(h), size, size);
            } else {
                g.fillRect(random.nextInt(w), random.nextInt(h), size, size / 2);
            }
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        ImageServer s = new ImageServer(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("image stand-in on http://127.0.0.1:" + s.port() + "/prompt/");
    }
}
