// Stand-in for Minecraft's ComponentSerialization: a Component as a CompoundTag (codec) and on the wire (stream codecs).
package net.minecraft.network.chat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public final class ComponentSerialization {
    /**
     * {"text": ..} or {"translate": .., "with": [args]}, then optional "color", "bold", "italic", "underlined",
     * "strikethrough", "obfuscated", "click_event", "hover_event" and "extra" (the siblings).
     */
    public static final Codec<Component> CODEC = Codec.of(c -> DataResult.success(toTag(c)), ComponentSerialization::fromTag);
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> STREAM_CODEC = StreamCodec.of(
            (buf, c) -> FriendlyByteBuf.writeNbt(buf, toTag(c)),
            buf -> fromTag(FriendlyByteBuf.readNbtTag(buf)).getOrThrow());
    /** The same form; the real game trusts it to carry any content from the server. */
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> TRUSTED_STREAM_CODEC = STREAM_CODEC;

    private ComponentSerialization() {
    }

    /**
     * Only the fields named in CODEC's comment are written. A click event other than run_command,
     * a hover event other than show_text, and any font, insertion or shadow colour, all of which
     * Minecraft's codec keeps, are dropped.
     */
    private static CompoundTag toTag(Component c) {
        CompoundTag tag = new CompoundTag();
        if (c instanceof MutableComponent m && m.getKey() != null) {
            tag.putString("translate", m.getKey());
            if (m.getArgs().length > 0) {
                ListTag with = new ListTag();
                for (Object arg : m.getArgs()) with.add(argToTag(arg));
                tag.put("with", with);
            }
        } else {
            tag.putString("text", c instanceof MutableComponent m ? m.getText() : c.getContentString());
        }
        Style s = c.getStyle();
        // The colour is written as an int. Minecraft's codec writes a colour as a string (a name
        // or #RRGGBB), so a colour saved by the game reads back as unset here.
        if (s.getColor() != null) tag.putInt("color", s.getColor());
        if (s.bold() != null) tag.putBoolean("bold", s.bold());
        if (s.italic() != null) tag.putBoolean("italic", s.italic());
        if (s.underlined() != null) tag.putBoolean("underlined", s.underlined());
        if (s.strikethrough() != null) tag.putBoolean("strikethrough", s.strikethrough());
        if (s.obfuscated() != null) tag.putBoolean("obfuscated", s.obfuscated());
        if (s.getClickEvent() instanceof ClickEvent.RunCommand run) {
            CompoundTag click = new CompoundTag();
            click.putString("action", run.action());
            click.putString("command", run.command());
            tag.put("click_event", click);
        }
        if (s.getHoverEvent() instanceof HoverEvent.ShowText show) {
            CompoundTag hover = new CompoundTag();
            hover.putString("action", show.action());
            hover.put("value", toTag(show.value()));
            tag.put("hover_event", hover);
        }
        if (!c.getSiblings().isEmpty()) {
            ListTag extra = new ListTag();
            for (Component sibling : c.getSiblings()) extra.add(toTag(sibling));
            tag.put("extra", extra);
        }
        return tag;
    }

    private static Tag argToTag(Object arg) {
        if (arg instanceof Component c) return toTag(c);
        if (arg instanceof Integer i) return IntTag.valueOf(i);
        if (arg instanceof Long l) return LongTag.valueOf(l);
        if (arg instanceof Float f) return FloatTag.valueOf(f);
        if (arg instanceof Double d) return DoubleTag.valueOf(d);
        if (arg instanceof Boolean b) return ByteTag.valueOf(b);
        return StringTag.valueOf(String.valueOf(arg));
    }

    private static Object argFromTag(Tag tag) {
        if (tag instanceof CompoundTag c) return fromTag(c).getOrThrow();
        if (tag instanceof StringTag s) return s.value();
        if (tag instanceof ByteTag b) return b.value() != 0;
        return tag.asNumber().orElseThrow();
    }

    private static DataResult<Component> fromTag(Tag raw) {
        if (raw instanceof StringTag s) {
            return DataResult.success(Component.literal(s.value()));
        }
        if (!(raw instanceof CompoundTag tag)) {
            return DataResult.error(() -> "Not a component: " + raw);
        }
        MutableComponent c;
        if (tag.contains("translate")) {
            List<Object> args = new ArrayList<>();
            for (Tag arg : tag.getListOrEmpty("with")) args.add(argFromTag(arg));
            c = Component.translatable(tag.getStringOr("translate", ""), args.toArray());
        } else if (tag.contains("text")) {
            c = Component.literal(tag.getStringOr("text", ""));
        } else {
            return DataResult.error(() -> "A component needs text or translate: " + tag);
        }
        Style s = Style.EMPTY.withColor(tag.getInt("color").orElse(null))
                .withBold(tag.getBoolean("bold").orElse(null))
                .withItalic(tag.getBoolean("italic").orElse(null))
                .withUnderlined(tag.getBoolean("underlined").orElse(null))
                .withStrikethrough(tag.getBoolean("strikethrough").orElse(null))
                .withObfuscated(tag.getBoolean("obfuscated").orElse(null));
        // Click and hover events with any other action are skipped on reading, where Minecraft's
        // codec reads them.
        CompoundTag click = tag.getCompoundOrEmpty("click_event");
        if (click.getStringOr("action", "").equals("run_command")) {
            s = s.withClickEvent(new ClickEvent.RunCommand(click.getStringOr("command", "")));
        }
        CompoundTag hover = tag.getCompoundOrEmpty("hover_event");
        if (hover.getStringOr("action", "").equals("show_text") && hover.get("value") != null) {
            DataResult<Component> value = fromTag(hover.get("value"));
            if (value.isError()) return value;
            s = s.withHoverEvent(new HoverEvent.ShowText(value.getOrThrow()));
        }
        c.setStyle(s);
        for (Tag sibling : tag.getListOrEmpty("extra")) {
            DataResult<Component> part = fromTag(sibling);
            if (part.isError()) return part;
            c.append(part.getOrThrow());
        }
        return DataResult.success(c);
    }
}
