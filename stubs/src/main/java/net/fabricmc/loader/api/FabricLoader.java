// Stand-in for Fabric Loader's FabricLoader, with the members the mod calls. It answers from what
// stubs.Game loaded.
package net.fabricmc.loader.api;

import java.util.Optional;

import net.fabricmc.api.EnvType;

public interface FabricLoader {
    static FabricLoader getInstance() {
        return stubs.Game.instance;
    }

    EnvType getEnvironmentType();

    Optional<ModContainer> getModContainer(String id);
}
