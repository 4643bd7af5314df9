// Stand-in for Minecraft with Fabric Loader, doing the host's part and no more: it loads the mods
// of a game folder by their fabric.mod.json, calls their pre-launch entrypoints, runs until a line
// or the end of standard input and exits normally, so shutdown hooks run.
//   java -cp stubs/target/stubs-1.0.jar stubs.Game <gameDir> [server]
package stubs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;

public class Game implements FabricLoader {
    public static Game instance;

    final EnvType env;
    final Map<String, Path> mods = new HashMap<>();

    Game(EnvType env) {
        this.env = env;
    }

    @Override
    public EnvType getEnvironmentType() {
        return env;
    }

    @Override
    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id)).map(jar -> () -> () -> List.of(jar));
    }

    public static void main(String[] args) throws Exception {
        Game game = instance = new Game(args.length > 1 && args[1].equals("server") ? EnvType.SERVER : EnvType.CLIENT);
        List<URL> urls = new ArrayList<>();
        List<String> preLaunch = new ArrayList<>();
        try (DirectoryStream<Path> jars = Files.newDirectoryStream(Path.of(args[0], "mods"), "*.jar")) {
            for (Path jar : jars) {
                try (FileSystem fs = FileSystems.newFileSystem(jar)) {
                    JsonObject meta = JsonParser.parseString(Files.readString(fs.getPath("fabric.mod.json"))).getAsJsonObject();
                    // A second jar with the same id silently replaces the first here, whereas
                    // Fabric Loader stops with a duplicate-mod error.
                    game.mods.put(meta.get("id").getAsString(), jar.toAbsolutePath());
                    JsonObject entrypoints = meta.getAsJsonObject("entrypoints");
                    if (entrypoints != null && entrypoints.has("preLaunch")) {
                        // Only plain class-name strings are accepted here; Fabric also accepts
                        // entrypoint objects that name an adapter and a value.
                        entrypoints.getAsJsonArray("preLaunch").forEach(e -> preLaunch.add(e.getAsString()));
                    }
                }
                urls.add(jar.toUri().toURL());
            }
        }
        System.out.println("[Game] " + game.env + " with mods " + game.mods.keySet());
        ClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), Game.class.getClassLoader());
        for (String name : preLaunch) {
            ((PreLaunchEntrypoint) loader.loadClass(name).getConstructor().newInstance()).onPreLaunch();
        }
        System.out.println("[Game] running, press Enter to close");
        new BufferedReader(new InputStreamReader(System.in)).readLine();
        System.out.println("[Game] closing");
    }
}
