// Stand-in for Fabric Loader and Minecraft starting the game: reads fabric.mod.json, applies the mixin config, runs the main and client entrypoints, opens a server with one joined player and its client, and hands the running host back.
package host;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * The start. {@link #start()} plays Fabric Loader and Minecraft: once per run it reads {@code fabric.mod.json},
 * applies its mixin configs, and creates and calls the {@code main} entrypoints, then the {@code client} ones
 * (with a client already made, as in the game); every call then opens a fresh server with player "Steve" joined
 * (the previous server is stopped). Registrations are the mod's static state, so they are made only once.
 *
 * <pre>
 * Host host = ExampleHost.start();
 * Connection steve = host.steve();
 * Connection alex = host.join("Alex");
 * steve.useOn(pos, Direction.UP);
 * host.tick(20);
 * </pre>
 */
public final class ExampleHost {
    private static @Nullable String modId;
    private static final List<String> STARTED = new ArrayList<>();
    private static final List<String> NOT_BUILT = new ArrayList<>();
    private static @Nullable Host running;

    private ExampleHost() {
    }

    /** Starts the mod (once per run) and a new server with one joined player; returns the running host. */
    public static synchronized Host start() {
        if (running != null) running.stop();
        Minecraft firstClient = null;
        if (modId == null) {
            JsonObject mod = readModJson();
            for (JsonElement config : array(mod, "mixins")) Mixins.apply(config.getAsString());
            firstClient = new Minecraft();
            Minecraft.setInstance(firstClient);
            JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
            for (JsonElement name : array(entrypoints, "main")) {
                ModInitializer main = create(name.getAsString(), "main", ModInitializer.class);
                if (main != null) main.onInitialize();
            }
            for (JsonElement name : array(entrypoints, "client")) {
                ClientModInitializer client = create(name.getAsString(), "client", ClientModInitializer.class);
                if (client != null) client.onInitializeClient();
            }
            modId = mod.get("id").getAsString();
        }
        running = Host.open(modId, "Steve", firstClient);
        return running;
    }

    /** Entrypoints created and called, as "main: class". */
    public static List<String> started() {
        return List.copyOf(STARTED);
    }

    public static void main(String[] args) {
        Host host = start();
        host.tick(20);
        for (String e : STARTED) System.out.println("entrypoint " + e + " initialised");
        System.out.println("mixins rewritten: " + Mixins.rewritten());
        if (!Mixins.failures().isEmpty()) System.out.println("mixins failed: " + Mixins.failures());
        System.out.println("blocks: " + count(BuiltInRegistries.BLOCK) + ", items: " + count(BuiltInRegistries.ITEM)
                + ", block entity types: " + count(BuiltInRegistries.BLOCK_ENTITY_TYPE)
                + " (registered by " + modId + ")");
        System.out.println("payload types: " + PayloadTypeRegistry.clientboundPlay().codecs().size()
                + " clientbound, " + PayloadTypeRegistry.serverboundPlay().codecs().size() + " serverbound");
        System.out.println("server ticked " + host.server().getTickCount() + " times with "
                + host.server().getPlayerList().getPlayers().size() + " player(s): "
                + host.steve().player().getName().getString());
        host.stop();
    }

    private static int count(Registry<?> registry) {
        int n = 0;
        for (Identifier id : registry.keySet()) {
            if (id.getNamespace().equals(modId)) n++;
        }
        return n;
    }

    private static JsonObject readModJson() {
        try (InputStream in = ExampleHost.class.getClassLoader().getResourceAsStream("fabric.mod.json")) {
            if (in == null) throw new IllegalStateException("fabric.mod.json is not on the classpath");
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("cannot read fabric.mod.json", e);
        }
    }

    private static JsonArray array(@Nullable JsonObject json, String key) {
        return json != null && json.has(key) ? json.getAsJsonArray(key) : new JsonArray();
    }

    /** Creates an entrypoint by class name; null (and noted) while the class is not in the build. */
    private static <T> @Nullable T create(String className, String kind, Class<T> type) {
        Class<?> cls;
        try {
            cls = Class.forName(className);
        } catch (ClassNotFoundException e) {
            NOT_BUILT.add(kind + ": " + className);
            System.out.println("entrypoint " + kind + ": " + className + " is not in the build yet");
            return null;
        }
        try {
            T entrypoint = type.cast(cls.getDeclaredConstructor().newInstance());
            STARTED.add(kind + ": " + className);
            return entrypoint;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create entrypoint " + className, e);
        }
    }
}
