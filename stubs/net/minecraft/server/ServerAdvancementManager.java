// Stand-in for Minecraft's ServerAdvancementManager: the server's advancements by id, read from data/<namespace>/advancement/**.json.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementType;
import net.minecraft.advancements.Criterion;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import org.jspecify.annotations.Nullable;

/**
 * Advancements come only from add and loadFromClasspath here, unlike Minecraft, where a resource
 * reload reads them from data packs and links them into a tree.
 */
public class ServerAdvancementManager {
    private final Map<Identifier, AdvancementHolder> advancements = new LinkedHashMap<>();

    public @Nullable AdvancementHolder get(Identifier id) {
        return advancements.get(id);
    }

    public Collection<AdvancementHolder> getAllAdvancements() {
        return Collections.unmodifiableCollection(advancements.values());
    }

    public void add(AdvancementHolder holder) {
        advancements.put(holder.id(), holder);
    }

    /** Reads every data/<namespace>/advancement/**.json on the classpath (directories and jars). */
    public void loadFromClasspath(ClassLoader loader, String namespace) {
        String root = "data/" + namespace + "/advancement";
        try {
            Enumeration<URL> dirs = loader.getResources(root);
            while (dirs.hasMoreElements()) {
                URI uri = dirs.nextElement().toURI();
                if (uri.getScheme().equals("jar")) {
                    try (FileSystem jar = FileSystems.newFileSystem(uri, Map.of())) {
                        loadDirectory(jar.getPath(root), namespace);
                    }
                } else {
                    loadDirectory(Path.of(uri), namespace);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    private void loadDirectory(Path dir, String namespace) throws IOException {
        List<Path> files = new ArrayList<>();
        try (Stream<Path> walk = Files.walk(dir)) {
            walk.filter(p -> p.toString().endsWith(".json")).sorted().forEach(files::add);
        }
        for (Path file : files) {
            String name = dir.relativize(file).toString().replace('\\', '/');
            Identifier id = Identifier.fromNamespaceAndPath(namespace, name.substring(0, name.length() - 5));
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                add(new AdvancementHolder(id, parse(JsonParser.parseReader(reader).getAsJsonObject())));
            }
        }
    }

    /** An advancement from its JSON: parent, display (title, description, frame, hidden), criteria, requirements. */
    public static Advancement parse(JsonObject json) {
        Optional<Identifier> parent = json.has("parent")
                ? Optional.of(Identifier.parse(json.get("parent").getAsString())) : Optional.empty();
        Optional<DisplayInfo> display = Optional.empty();
        if (json.has("display")) {
            JsonObject d = json.getAsJsonObject("display");
            AdvancementType type = d.has("frame")
                    ? AdvancementType.valueOf(d.get("frame").getAsString().toUpperCase(Locale.ROOT)) : AdvancementType.TASK;
            // A display without a title or description gets empty text here, whereas Minecraft's
            // display codec requires both, along with an icon that this stub ignores.
            display = Optional.of(new DisplayInfo(text(d.get("title")), text(d.get("description")), type,
                    d.has("hidden") && d.get("hidden").getAsBoolean()));
        }
        Map<String, Criterion> criteria = new LinkedHashMap<>();
        if (json.has("criteria")) {
            json.getAsJsonObject("criteria").asMap().forEach((name, c) -> criteria.put(name, criterion(c.getAsJsonObject())));
        }
        List<List<String>> requirements = new ArrayList<>();
        if (json.has("requirements")) {
            for (JsonElement group : json.getAsJsonArray("requirements")) {
                List<String> names = new ArrayList<>();
                group.getAsJsonArray().forEach(e -> names.add(e.getAsString()));
                requirements.add(names);
            }
        } else {
            requirements.addAll(Advancement.allOf(List.copyOf(criteria.keySet())));
        }
        return new Advancement(parent, display, criteria, requirements);
    }

    /** A criterion from its JSON: the trigger, and the item of each of its conditions' "items" ({"items": "<id>"}). */
    private static Criterion criterion(JsonObject json) {
        List<Identifier> items = new ArrayList<>();
        if (json.has("conditions") && json.getAsJsonObject("conditions").has("items")) {
            for (JsonElement item : json.getAsJsonObject("conditions").getAsJsonArray("items")) {
                // Each condition keeps only an item id given as one string, unlike Minecraft's
                // item predicates, which also accept lists, tags, counts and other conditions.
                items.add(Identifier.parse(item.getAsJsonObject().get("items").getAsString()));
            }
        }
        return new Criterion(Identifier.parse(json.get("trigger").getAsString()), items);
    }

    /** A JSON text: a plain string, {"text": ..} or {"translate": ..}. */
    private static Component text(@Nullable JsonElement json) {
        if (json == null) {
            return Component.empty();
        }
        if (json.isJsonPrimitive()) {
            return Component.literal(json.getAsString());
        }
        JsonObject o = json.getAsJsonObject();
        // Fields such as extra, with or style are dropped here, unlike Minecraft's component
        // codec.
        return o.has("translate") ? Component.translatable(o.get("translate").getAsString())
                : Component.literal(o.has("text") ? o.get("text").getAsString() : "");
    }
}
