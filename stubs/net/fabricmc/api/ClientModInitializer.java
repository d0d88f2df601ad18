// Stand-in for Fabric's ClientModInitializer: the client entrypoint the host creates from fabric.mod.json and calls once.
package net.fabricmc.api;

/** A mod's {@code client} entrypoint. */
public interface ClientModInitializer {
    void onInitializeClient();
}
