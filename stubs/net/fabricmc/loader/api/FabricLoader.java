// Stand-in for Fabric's FabricLoader: which mods are loaded here (this mod, Minecraft and Fabric; not "gamba") and the config folder.
package net.fabricmc.loader.api;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

/** The loader as the mod sees it. */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    /**
     * Fixed ids; Fabric's isModLoaded reflects the mods actually loaded.
     */
    private static final Set<String> LOADED = Set.of("minigamesarcade", "minecraft", "fabric", "fabricloader", "java");

    private Path configDir;

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /** Only this mod and its platform are loaded; optional companions such as "gamba" are not. */
    public boolean isModLoaded(String id) {
        return LOADED.contains(id);
    }

    /**
     * The config folder: the system property {@code arcade.configDir} if set, else a temporary folder made once per
     * run, so runs never read or write a real config.
     */
    public synchronized Path getConfigDir() {
        if (configDir == null) {
            try {
                String set = System.getProperty("arcade.configDir");
                configDir = set != null ? Files.createDirectories(Path.of(set))
                        : Files.createTempDirectory("minigamesarcade-config");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return configDir;
    }
}
