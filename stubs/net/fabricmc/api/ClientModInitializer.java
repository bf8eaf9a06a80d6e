package net.fabricmc.api;

/** Stand-in for the Fabric loader's client entrypoint, started by the console host. */
public interface ClientModInitializer {
    void onInitializeClient();
}
