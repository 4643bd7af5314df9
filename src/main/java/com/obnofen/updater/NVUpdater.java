package com.obnofen.updater;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;

/**
 * Before the game loads it asks the server if there is a new version of your
 * main mod. If there is, it picks it up in the background and swaps the file in
 * the moment you close Minecraft, so the next time you start the game you
 * already have the new version. Nothing to do on your side.
 */
public class NVUpdater implements PreLaunchEntrypoint {

    // The update server. The system property obnofen.updater.server points it elsewhere.
    static final String SERVER = System.getProperty("obnofen.updater.server", "https://updates.example");
    static final String MOD_ID = "obnofen";
    static final String SELF_ID = "obnofen_updater";

    @Override
    public void onPreLaunch() {
        // Only the client updates; a dedicated server returns here without starting a thread.
        if (FabricLoader.getInstance().getEnvironmentType() != EnvType.CLIENT) return;
        Thread t = new Thread(() -> {
            try {
                run();
            } catch (Exception e) {
                log("update check failed: " + e);
            }
        }, "ObnoFen-AUTOUPDATER");
        // Daemon, so a slow check never keeps the game's JVM from exiting.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Needs both this mod and the updater as jar files. The updater jar is the classpath of the
     * child processes, and the mod jar is the file that gets replaced.
     */
    static void run() throws Exception {
        Path current = jarOf(MOD_ID);
        Path self = jarOf(SELF_ID);
        if (current == null || self == null) {
            log("Nation Visuals is not installed as a jar, nothing to update");
            return;
        }

        HttpResponse<String> r = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(8))
                .build()
                .send(HttpRequest.newBuilder(URI.create(SERVER + "/update"))
                        .timeout(Duration.ofSeconds(10))
                        .header("User-Agent", "ObnoFen-AUTOUPDATER")
                        .build(), HttpResponse.BodyHandlers.ofString());
        if (r.statusCode() != 200) {
            log("server answered " + r.statusCode());
            return;
        }
        // The first line is the new jar's file name and the second is its lowercase hex SHA-256.
        // Any further lines are ignored.
        String[] info = r.body().strip().split("\\R");
        // The name may hold only word characters, dots, plus and minus, so no path separator gets
        // through. It is later resolved inside the mods folder as the final file name.
        if (info.length < 2 || !info[0].matches("nation-visuals-[0-9][\\w.+-]*\\.jar")
                || !info[1].matches("[0-9a-f]{64}")) {
            log("unexpected update info, skipping");
            return;
        }
        String jarName = info[0];
        String sha256 = info[1];

        // The decision goes by the installed jar's bytes, not its name. Equal hashes mean nothing
        // to do.
        if (sha256.equals(Sha256.of(current))) {
            log("up to date (" + current.getFileName() + ")");
            return;
        }

        Path modsDir = current.getParent();
        // The fixed name lets a download left over from an earlier launch be found and reused. The
        // name does not end in .jar.
        Path pending = modsDir.resolve("nation-visuals-update.jar.part");

        // Only download if this exact version is not already sitting here from a
        // previous launch that got closed before the swap.
        if (!Files.exists(pending) || !sha256.equals(Sha256.of(pending))) {
            log("downloading " + jarName);
            Process dl = window(self, false, "download",
                    SERVER + "/update/jar", sha256, pending.toString(), jarName);
            // give up on a download that hangs
            if (!dl.waitFor(10, TimeUnit.MINUTES)) dl.destroy();
            // Checked again after the child exits or is killed. The child deletes the file on any
            // failure.
            if (!Files.exists(pending) || !sha256.equals(Sha256.of(pending))) {
                log("download failed, trying again next launch");
                return;
            }
        }

        Path finalJar = modsDir.resolve(jarName);

        // The old jar is in use while the game runs, so the swap runs in a separate process
        // started as the JVM shuts down.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                window(self, true, "install",
                        current.toString(), pending.toString(), finalJar.toString());
            } catch (Exception ignored) {}
        }));
        log("update " + jarName + " ready, it is installed when you close the game");
    }

    /**
     * Starts a new JVM running UpdateWindow from the updater jar. It uses this process's own
     * executable when known, otherwise java.home/bin/java.
     */
    static Process window(Path self, boolean discardOutput, String... args) throws Exception {
        String java = ProcessHandle.current().info().command()
                .orElse(Path.of(System.getProperty("java.home"), "bin", "java").toString());
        List<String> argv = new ArrayList<>(List.of(
                java, "-cp", self.toString(), "com.obnofen.updater.UpdateWindow"));
        argv.addAll(List.of(args));
        ProcessBuilder pb = new ProcessBuilder(argv);
        if (discardOutput) {
            // the run started at shutdown keeps its output out of the game's log
            pb.redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .redirectError(ProcessBuilder.Redirect.DISCARD);
        } else {
            // The download child writes into the game's output. The caller waits on it.
            pb.inheritIO();
        }
        return pb.start();
    }

    /**
     * Returns the first regular .jar path of the mod. It is null when the mod is absent or not
     * loaded from a jar.
     */
    static Path jarOf(String modId) {
        return FabricLoader.getInstance().getModContainer(modId)
                .flatMap(m -> m.getOrigin().getPaths().stream()
                        .filter(p -> p.toString().endsWith(".jar") && Files.isRegularFile(p))
                        .findFirst())
                .orElse(null);
    }

    static void log(String msg) {
        System.out.println("[ObnoFen-AUTOUPDATER] " + msg);
    }
}
