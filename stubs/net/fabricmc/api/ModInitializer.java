// Stand-in for Fabric's ModInitializer: the common entrypoint the host creates from fabric.mod.json and calls once.
package net.fabricmc.api;

/** A mod's {@code main} entrypoint. */
public interface ModInitializer {
    void onInitialize();
}
