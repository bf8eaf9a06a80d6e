package net.fabricmc.api;

/** Stand-in for the Fabric loader's main entrypoint, started by the console host. */
public interface ModInitializer {
    void onInitialize();
}
