package net.fabricmc.loader.api;

import java.nio.file.Path;

/** Stand-in for the Fabric loader: its config folder is config/ in the folder the host runs in. */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getConfigDir() {
        return Path.of("config").toAbsolutePath();
    }
}
