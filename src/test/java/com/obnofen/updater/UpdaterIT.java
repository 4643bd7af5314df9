/*
 * Integration tests that run the packaged mod jar inside a child stubs.Game process against a
 * local stubs.UpdateServer, then check what the game prints and what ends up in its mods folder.
 * Each test gets a fresh temp folder, which gameFolder fills with the mod jar and a version 1.0
 * main-mod jar. serve starts a server for a chosen jar, and game launches the child with that
 * server's address in the obnofen.updater.server property. close then reads the output up to an
 * expected text and shuts the game down. The window tests either paint UpdateWindow in this JVM or
 * run its main from the jar in a headless child and check the exit code.
 */
package com.obnofen.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.Game;
import stubs.UpdateServer;

/** Runs after package: the stand-in game loads the built mod jar from a mods folder. */
class UpdaterIT {
    /**
     * Path of the running java executable, so the children run on the same JVM; class
     * initialisation fails if the platform reports no command.
     */
    static final String JAVA = ProcessHandle.current().info().command().orElseThrow();
    /**
     * Relative to the working directory and built by the package phase; if it is absent,
     * Files.copy in gameFolder throws before any test runs.
     */
    static final Path MOD = Path.of("target/obnofen-updater-1.0.jar");

    @TempDir
    Path dir;
    Path mods;

    @BeforeEach
    void gameFolder() throws Exception {
        mods = Files.createDirectories(dir.resolve("game/mods"));
        Files.copy(MOD, mods.resolve(MOD.getFileName()));
        // The installed main mod is version 1.0, and each test's server offers its own file name
        // against it.
        mainMod(mods, "1.0");
    }

    @Test
    void j1UpToDate() throws Exception {
        // The server offers the same file name that is installed, so the updater should report it
        // as up to date.
        String server = serve(mainMod(Files.createDirectories(dir.resolve("srv")), "1.0"));
        assertTrue(close(game(server), "up to date (nation-visuals-1.0.jar)").contains("up to date"));
    }

    @Test
    void j2j3DownloadThenInstallAtClose() throws Exception {
        Path build = mainMod(Files.createDirectories(dir.resolve("srv")), "1.1");
        String server = serve(build);
        // The game closes as soon as "ready" is printed; installing is left to a child process
        // that outlives it.
        String out = close(game(server), "ready");
        assertTrue(out.contains("downloading nation-visuals-1.1.jar"), out);
        assertTrue(out.contains("update nation-visuals-1.1.jar ready"), out);
        // the install child runs on after the game has exited, and moves the new jar in last
        Path installed = mods.resolve("nation-visuals-1.1.jar");
        // Polls for at most 100 × 100 ms, about 10 seconds, and then lets the hash comparison
        // decide.
        for (int i = 0; i < 100 && !Files.exists(installed); i++) Thread.sleep(100);
        assertEquals(Sha256.of(build), Sha256.of(installed));
        assertFalse(Files.exists(mods.resolve("nation-visuals-1.0.jar")));
        assertFalse(Files.exists(mods.resolve("nation-visuals-update.jar.part")));
        // A second launch against the same server must now find 1.1 installed.
        assertTrue(close(game(server), "up to date").contains("up to date (nation-visuals-1.1.jar)"));
    }

    @Test
    void verifiedPendingFileIsReusedWithoutDownload() throws Exception {
        Path build = mainMod(Files.createDirectories(dir.resolve("srv")), "1.1");
        // Places the served build as the pending .part file beforehand; the updater must accept it
        // and print no "downloading" line.
        Files.copy(build, mods.resolve("nation-visuals-update.jar.part"));
        String out = close(game(serve(build)), "ready");
        assertFalse(out.contains("downloading"), out);
    }

    @Test
    void checkSkipsWhatItCannotUse() throws Exception {
        Path srv = Files.createDirectories(dir.resolve("srv"));
        // The served path does not exist, so the server answers 404.
        assertTrue(close(game(serve(srv.resolve("absent.jar"))), "server answered 404").contains("404"));
        // The bytes are right but the announced file name is other.jar rather than
        // nation-visuals-<version>.jar.
        String server = serve(Files.copy(mainMod(srv, "1.1"), srv.resolve("other.jar")));
        assertTrue(close(game(server), "unexpected update info").contains("skipping"));

        // a dedicated server starts no check
        Process dedicated = game(server, "server");
        // Gives any check three seconds to print before the output is searched for the updater's
        // prefix.
        Thread.sleep(3000);
        assertFalse(close(dedicated, "running").contains("[ObnoFen-AUTOUPDATER]"));

        Files.delete(mods.resolve("nation-visuals-1.0.jar"));
        // With the main-mod jar gone, the updater must report that there is nothing to update.
        assertTrue(close(game(server), "nothing to update").contains("not installed as a jar"));
    }

    @Test
    void j4WindowPaintsProgressAndDone() {
        UpdateWindow view = new UpdateWindow();
        assertNotNull(view.logo);
        view.progress = 0.5;
        BufferedImage half = paint(view);
        // the progress track runs from x 136 to 404 at y 128 to 138
        assertTrue((half.getRGB(136 + 268 / 4, 133) >> 16 & 0xff) > 128, "filled half is gold");
        assertTrue((half.getRGB(136 + 268 * 3 / 4, 133) >> 16 & 0xff) < 128, "rest is dark");
        assertTrue((half.getRGB(386, 159) >> 16 & 0xff) < 128, "no check mark yet");
        view.done = true;
        assertTrue((paint(view).getRGB(386, 159) >> 16 & 0xff) > 128, "check mark");
    }

    @Test
    void j4CommandsFailWithoutLeavingAFile() throws Exception {
        // Running with no arguments, or "update" with nothing after it, must exit with 1.
        assertEquals(1, window());
        assertEquals(1, window("update"));
        Path build = mainMod(Files.createDirectories(dir.resolve("srv")), "1.1");
        Path dest = dir.resolve("dest.part");
        // Both failed downloads, one with this hash and one with the build's true hash but a 404,
        // must exit 1 and leave no file at dest.
        assertEquals(1, window("download", serve(build) + "/update/jar", "0".repeat(64), dest.toString(), "x.jar"));
        assertFalse(Files.exists(dest));
        assertEquals(1, window("download", serve(dir.resolve("absent.jar")) + "/update/jar",
                Sha256.of(build), dest.toString(), "x.jar"));
        assertFalse(Files.exists(dest));
    }

    static BufferedImage paint(UpdateWindow view) {
        BufferedImage img = new BufferedImage(UpdateWindow.W, UpdateWindow.H, BufferedImage.TYPE_INT_RGB);
        // Paints onto an off-screen image without showing any frame; TYPE_INT_RGB makes every
        // pixel read back opaque.
        view.paintComponent(img.createGraphics());
        return img;
    }

    /** Runs UpdateWindow from the mod jar in a headless child JVM and returns its exit code. */
    static int window(String... args) throws Exception {
        // Only the mod jar is on the classpath, so the class runs as packaged and not from the
        // test classes.
        List<String> cmd = new ArrayList<>(List.of(JAVA, "-Djava.awt.headless=true", "-cp", MOD.toString(),
                UpdateWindow.class.getName()));
        cmd.addAll(List.of(args));
        // The child's output goes to the test log; waitFor has no timeout.
        return new ProcessBuilder(cmd).inheritIO().start().waitFor();
    }

    /** A main-mod jar named as the server names it, its fabric.mod.json with the id obnofen. */
    static Path mainMod(Path folder, String version) throws Exception {
        Path jar = folder.resolve("nation-visuals-" + version + ".jar");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(jar))) {
            zip.putNextEntry(new ZipEntry("fabric.mod.json"));
            // Only id and version, and no entrypoints, so Game registers the jar under obnofen and
            // runs nothing from it.
            zip.write(("{\"schemaVersion\": 1, \"id\": \"obnofen\", \"version\": \"" + version + "\"}").getBytes());
        }
        return jar;
    }

    /** Starts the stand-in update server on a free port and returns its address. */
    static String serve(Path jar) throws Exception {
        int port;
        // Port 0 makes the OS pick a free port; the socket is closed so the server can bind that
        // port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // The server runs inside the test JVM; main returns once it has started.
        UpdateServer.main(new String[]{String.valueOf(port), jar.toString()});
        return "http://127.0.0.1:" + port;
    }

    Process game(String server, String... args) throws Exception {
        // The classpath is wherever Game was loaded from; the mod jar is not on it, and Game loads
        // it from the mods folder.
        List<String> cmd = new ArrayList<>(List.of(JAVA, "-Dobnofen.updater.server=" + server, "-cp",
                Path.of(Game.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString(),
                Game.class.getName(), dir.resolve("game").toString()));
        cmd.addAll(List.of(args));
        // Stderr is merged into the stream that close reads.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Kills the game after 60 seconds, so a hang ends the readLine in close and fails the
        // exit-code check.
        CompletableFuture.delayedExecutor(60, TimeUnit.SECONDS).execute(p::destroyForcibly);
        return p;
    }

    /** Reads the game's output until it holds the text, then closes the game and returns all it wrote. */
    static String close(Process game, String text) throws Exception {
        BufferedReader r = game.inputReader();
        StringBuilder out = new StringBuilder();
        // The text is checked before each read, so reading stops right after the first line that
        // completes it, or at end of stream.
        for (String line; out.indexOf(text) < 0 && (line = r.readLine()) != null; ) out.append(line).append('\n');
        // Closing stdin ends Game's readLine, so it exits normally and its shutdown hooks run.
        game.getOutputStream().close();
        // Drains the rest of the output so nothing printed after the match is lost.
        r.lines().forEach(line -> out.append(line).append('\n'));
        assertEquals(0, game.waitFor());
        return out.toString();
    }
}
