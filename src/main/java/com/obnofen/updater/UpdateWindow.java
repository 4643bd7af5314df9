/*
 * Runs in its own JVM, started with a mode word and its arguments. main hands off to download or
 * install. Each opens an always-on-top borderless window through open() and then changes the
 * volatile title, sub, progress and done fields from the main thread, while a Swing timer repaints
 * about every 16 ms and paintComponent draws from those fields. Download streams the jar to dest
 * and checks its hash, deleting it on any failure. Install waits until the old jar can be deleted,
 * then moves the pending jar into place. The exit code is 0 on success and 1 otherwise.
 */
package com.obnofen.updater;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.RoundRectangle2D;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * The updater's window, run as its own process. Always-on-top, rounded,
 * warm gold on near black, with the logo floating over it. Two jobs:
 *
 * download <url> <sha256> <dest> <name> : fetch the new jar, show progress.
 * install <old.jar> <pending.jar> <dest>
 *     started by the shutdown hook: swaps the file in, then shows the final
 *     "updated" screen.
 */
public class UpdateWindow extends JComponent {

    static final Color BG = new Color(14, 10, 6);
    static final Color GOLD = new Color(242, 185, 59);
    static final Color GOLD_HI = new Color(255, 231, 163);
    static final Color GOLD_LO = new Color(185, 118, 26);
    static final Color MUTED = new Color(185, 173, 152);
    /**
     * The window size, the frame, the track width and the text positions are all derived from W
     * and H.
     */
    static final int W = 440, H = 200;

    /**
     * These fields are volatile because the main thread writes them while the event thread reads
     * them during painting.
     */
    volatile String title = "ObnoFen is updating";
    volatile String sub = "Getting the newest version...";
    /**
     * Otherwise this is a fraction of the bytes received, shown as a percentage under the bar.
     */
    volatile double progress = -1; // -1 animates instead of moving
    /**
     * Once set, done stops the bobbing and the animated dots, fills the bar and adds a check mark.
     */
    volatile boolean done;

    /**
     * Base of the animation clock: t in paintComponent is the number of seconds since
     * construction.
     */
    final long start = System.nanoTime();
    final Image logo;

    UpdateWindow() {
        Image l = null;
        // If the logo resource is missing or cannot be read, logo stays null and only the halo is
        // drawn where it would be.
        try (InputStream in = UpdateWindow.class.getResourceAsStream("/nv-logo.png")) {
            if (in != null) l = ImageIO.read(in);
        } catch (Exception ignored) {}
        logo = l;
        setPreferredSize(new Dimension(W, H));
    }

    @Override
    protected void paintComponent(Graphics g0) {
        // Drawing happens on a copy so that the hints, paints and clip changes end at dispose and
        // do not leak into Swing's graphics.
        Graphics2D g = (Graphics2D) g0.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        double t = (System.nanoTime() - start) / 1e9;

        // frame
        RoundRectangle2D frame = new RoundRectangle2D.Double(1, 1, W - 3, H - 3, 28, 28);
        // The gradient is centred at the top middle with radius 352, so it fades from warm brown
        // to BG toward the bottom corners.
        g.setPaint(new RadialGradientPaint(W / 2f, 0, 352f, new float[]{0f, 1f},
                new Color[]{new Color(60, 40, 12), BG}));
        g.fill(frame);
        g.setStroke(new BasicStroke(1.5f));
        g.setPaint(new GradientPaint(0, 0, new Color(255, 214, 120, 150), W, H, new Color(185, 118, 26, 60)));
        g.draw(frame);

        // logo, softly floating with a warm halo
        int lx = 34, ly = 44, ls = 76;
        // pulse swings between 0 and 1 about every 2.6 seconds (2π/2.4).
        float pulse = (float) (0.5 + 0.5 * Math.sin(t * 2.4));
        // Thirteen stacked ovals, r from 26 down to 2, each with a low alpha, add up to a glow
        // that is brightest near the logo. At full pulse and r = 2 the alpha is 4 + 5·24/26, which
        // truncates to 8.
        for (int r = 26; r > 0; r -= 2) {
            g.setColor(new Color(242, 185, 59, (int) (4 + 5 * pulse * (26 - r) / 26f)));
            g.fillOval(lx - r, ly - r, ls + 2 * r, ls + 2 * r);
        }
        // The logo bobs up to 3 pixels up and down until done.
        double dy = done ? 0 : Math.sin(t * 2.0) * 3;
        if (logo != null) g.drawImage(logo, lx, (int) (ly + dy), ls, ls, null);

        // text
        int tx = lx + ls + 26;
        g.setFont(new Font("Segoe UI", Font.BOLD, 21));
        g.setPaint(new GradientPaint(0, 58, GOLD_HI, 0, 84, GOLD));
        // The dots cycle from 0 to 3 at 2.5 steps a second; for example, t = 1.0 gives (int) 2.5 %
        // 4 = 2 dots.
        String dots = done ? "" : ".".repeat((int) (t * 2.5) % 4);
        g.drawString(title + dots, tx, 80);
        g.setFont(new Font("Segoe UI", Font.PLAIN, 14));
        g.setColor(MUTED);
        g.drawString(sub, tx, 104);

        // progress track
        int bx = tx, by = 128, bw = W - tx - 36, bh = 10;
        g.setColor(new Color(255, 220, 150, 28));
        g.fillRoundRect(bx, by, bw, bh, bh, bh);
        // The old clip is saved here and restored below, so the fill and the shine never spill
        // past the rounded track.
        Shape clip = g.getClip();
        g.clip(new RoundRectangle2D.Double(bx, by, bw, bh, bh, bh));
        double f = done ? 1 : progress;
        int fillX = bx, fillW;
        // With tx = 136, the track is 268 px wide. In the indeterminate case an 89 px segment runs
        // from fully left of the track to fully right about every 1.43 s, and the clip hides the
        // overflow.
        if (f < 0) {
            // indeterminate: a gold segment sweeping left to right
            fillW = bw / 3;
            double p = ((t * 0.7) % 1.0);
            fillX = bx + (int) ((bw + fillW) * p) - fillW;
        } else {
            // min(1, f) keeps the fill inside the track if more bytes arrive than Content-Length
            // announced.
            fillW = (int) (bw * Math.min(1, f));
        }
        g.setPaint(new GradientPaint(0, by, GOLD_HI, 0, by + bh, GOLD_LO));
        g.fillRect(fillX, by, fillW, bh);
        // shine sweeping across the fill
        double sp = ((t * 0.9) % 1.0);
        // The shine is 80 px wide and crosses from bx − 80 to the end of the track about every 1.1
        // s.
        int shx = bx + (int) ((bw + 80) * sp) - 80;
        g.setPaint(new GradientPaint(shx, 0, new Color(255, 255, 255, 0), shx + 40, 0, new Color(255, 255, 255, 120), true));
        // The shine is drawn only where its span overlaps the fill. When they don't overlap, the
        // width is clamped to 0.
        g.fillRect(Math.max(fillX, shx), by, Math.max(0, Math.min(fillX + fillW, shx + 80) - Math.max(fillX, shx)), bh);
        g.setClip(clip);

        g.setFont(new Font("Segoe UI", Font.PLAIN, 12));
        g.setColor(MUTED);
        // Percent appears only for known progress; for example, 0.456 rounds to 46%.
        if (f >= 0) g.drawString(Math.round(f * 100) + "%", bx, by + 30);
        if (done) {
            g.setColor(GOLD);
            g.setStroke(new BasicStroke(3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            // The check mark sits at fixed x 378–400, just before the track's right end at 404.
            g.drawPolyline(new int[]{378, 386, 400}, new int[]{by + 24, by + 32, by + 16}, 3);
        }
        g.dispose();
    }

    static UpdateWindow open() {
        // Without a display it returns a view that is never shown, so the mode still runs and its
        // field updates simply go unseen.
        if (GraphicsEnvironment.isHeadless()) return new UpdateWindow();
        UpdateWindow view = new UpdateWindow();
        try {
            // invokeAndWait builds the window on the event thread before the caller goes on. A
            // failure is only printed, and the unshown view is still returned.
            SwingUtilities.invokeAndWait(() -> {
                JWindow w = new JWindow();
                w.setAlwaysOnTop(true);
                // A transparent background is set only when per-pixel translucency exists, letting
                // the area outside the rounded frame show through.
                if (GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
                        .isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.PERPIXEL_TRANSLUCENT)) {
                    w.setBackground(new Color(0, 0, 0, 0));
                }
                w.setContentPane(view);
                w.pack();
                w.setLocationRelativeTo(null);
                w.setVisible(true);
                // The timer is never stopped, which is why main ends with System.exit.
                new Timer(16, e -> view.repaint()).start();
            });
        } catch (Exception e) {
            System.out.println("[ObnoFen-AUTOUPDATER] no window: " + e);
        }
        return view;
    }

    public static void main(String[] args) throws Exception {
        // code starts at 1, so an unknown mode, missing arguments or any thrown error all give
        // exit code 1.
        int code = 1;
        try {
            switch (args[0]) {
                case "download" -> code = download(URI.create(args[1]), args[2], Path.of(args[3]), args[4]);
                case "install" -> code = install(Path.of(args[1]), Path.of(args[2]), Path.of(args[3]));
            }
        } catch (Throwable ignored) {
        } finally {
            // the window and its timer would keep the JVM alive otherwise
            System.exit(code);
        }
    }

    static int download(URI url, String sha256, Path dest, String jarName) throws Exception {
        UpdateWindow view = open();
        view.sub = "Downloading " + jarName.replace(".jar", "");
        HttpResponse<InputStream> r = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build()
                .send(HttpRequest.newBuilder(url)
                        .timeout(Duration.ofMinutes(5))
                        .header("User-Agent", "ObnoFen-AUTOUPDATER")
                        .build(), HttpResponse.BodyHandlers.ofInputStream());
        // Without Content-Length, progress stays -1 and the bar keeps its indeterminate sweep.
        long len = r.headers().firstValueAsLong("Content-Length").orElse(-1);
        // dest is created before the status is checked, so a non-200 answer throws into the catch,
        // which deletes it.
        try (InputStream in = r.body(); OutputStream out = Files.newOutputStream(dest)) {
            if (r.statusCode() != 200) throw new IllegalStateException("server answered " + r.statusCode());
            byte[] buf = new byte[65536];
            int n;
            long got = 0;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                got += n;
                // For example, 3 MiB received of 12 MiB sets progress to 0.25.
                if (len > 0) view.progress = (double) got / len;
            }
        } catch (Exception e) {
            // The partial file is removed, and the sleep keeps the failure message on screen
            // before the process exits.
            Files.deleteIfExists(dest);
            view.title = "Update failed";
            view.sub = "We try again next time you start Minecraft";
            Thread.sleep(2500);
            return 1;
        }
        // The hash is taken only after both streams are closed, so it covers the complete written
        // file.
        if (!sha256.equals(Sha256.of(dest))) {
            Files.deleteIfExists(dest);
            view.title = "Update failed";
            view.sub = "The download was damaged, we try again next time";
            Thread.sleep(2500);
            return 1;
        }
        view.done = true;
        view.title = "Update ready";
        view.sub = "It installs when you close Minecraft";
        Thread.sleep(2600);
        return 0;
    }

    static int install(Path oldJar, Path pending, Path dest) throws Exception {
        UpdateWindow view = open();
        view.title = "Installing update";
        // The version is cut from the file name; for example, nation-visuals-1.4.2.jar becomes
        // 1.4.2.
        view.sub = "Finishing ObnoFen "
                + dest.getFileName().toString().replaceAll("^nation-visuals-|\\.jar$", "");
        // keep retrying for up to two minutes until the closing game lets go of the old jar
        long deadline = System.currentTimeMillis() + 120_000;
        // Deleting fails while the old jar is still held by the closing game. Retrying every 400
        // ms gives roughly 300 attempts before the deadline.
        while (true) {
            try {
                Files.deleteIfExists(oldJar);
                break;
            } catch (Exception e) {
                if (System.currentTimeMillis() > deadline) {
                    view.title = "Update failed";
                    view.sub = "Close Minecraft fully and start it again";
                    Thread.sleep(3000);
                    return 1;
                }
                Thread.sleep(400);
            }
        }
        // The old jar is gone by this point, and REPLACE_EXISTING lets the move overwrite a file
        // already at dest.
        Files.move(pending, dest, StandardCopyOption.REPLACE_EXISTING);
        view.done = true;
        view.title = "ObnoFen updated";
        view.sub = "Version " + dest.getFileName().toString().replaceAll("^nation-visuals-|\\.jar$", "")
                + " is installed";
        // The pause leaves the success screen visible before main exits the process.
        Thread.sleep(2200);
        return 0;
    }
}
