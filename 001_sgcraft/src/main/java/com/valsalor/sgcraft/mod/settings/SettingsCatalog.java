package com.valsalor.sgcraft.mod.settings;

import com.valsalor.sgcraft.mod.SGConfig;
import com.valsalor.sgcraft.mod.SGServer;
import com.valsalor.sgcraft.mod.access.SGPermissions;
import com.valsalor.sgcraft.mod.network.SGPacket;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/// Every single value of the settings file, named by its path (`gates.wormholes_jump`), to be changed while the
/// server runs. A change is written to the file when the whole file still reads with it; the `addresses` and
/// `remote_view` sections take effect at the next start, the rest at once.
public final class SettingsCatalog {

    /// Sections whose changes wait for a restart: changing them under a running world would move its gates.
    private static final Set<String> RESTART_SECTIONS = Set.of("addresses", "remote_view");
    /**
     * Built when the class loads, from the defaults' encoding, so only keys the defaults write can
     * ever be set.
     */
    private static final List<Setting> ALL = catalog();

    private SettingsCatalog() {
    }

    /// The settings, in the order of the file.
    public static Iterable<Setting> all() {
        return ALL;
    }

    public static Optional<Setting> find(final String key) {
        // A linear search; keys are unique, as they come from distinct JSON paths.
        return ALL.stream().filter(setting -> setting.key().equals(key)).findFirst();
    }

    /// Sets the value, given as text as a player types it; refused, with nothing changed, when there is no such
    /// setting, the text isn't a value of its kind, or the settings wouldn't read with it.
    public static Result set(final SGServer server, final String key, final String text) {
        final Optional<Setting> found = find(key);
        if (found.isEmpty()) {
            return Result.refused("There is no setting " + key);
        }
        final Setting setting = found.get();
        // Parsed trimmed, but the refusal quotes the text as typed.
        final Optional<JsonPrimitive> value = parse(setting, text.trim());
        if (value.isEmpty()) {
            return Result.refused(key + " takes " + setting.kind().described + ", not \"" + text + "\"");
        }
        final JsonObject file;
        try {
            // The file is read fresh each time, so values edited by hand since start-up are kept.
            file = SGConfig.readFile();
        } catch (final IOException | JsonParseException e) {
            return Result.refused("The settings file can't be read: " + e.getMessage());
        }
        put(file, setting.path(), value.get());
        // The whole file must read with the change. A bad value elsewhere in the file blocks every
        // change until it is fixed.
        final DataResult<SGConfig> written = SGConfig.CODEC.parse(JsonOps.INSTANCE, file);
        if (written.isError()) {
            return Result.refused(key + " can't be " + text + ": " + written.error().orElseThrow().message());
        }
        Optional<SGConfig> live = Optional.empty();
        if (!setting.restart()) {
            // A live change is checked against the running config, not the file, since the two can
            // differ by restart-only values or hand edits.
            final JsonObject now = SGConfig.CODEC.encodeStart(JsonOps.INSTANCE, server.config()).getOrThrow().getAsJsonObject();
            put(now, setting.path(), value.get());
            final DataResult<SGConfig> changed = SGConfig.CODEC.parse(JsonOps.INSTANCE, now);
            if (changed.isError()) {
                return Result.refused(key + " can't be " + text + ": " + changed.error().orElseThrow().message());
            }
            live = changed.result();
        }
        // The write comes only after both checks pass, and the server switches config only after
        // the write succeeds. A failure at any step changes neither.
        try {
            SGConfig.writeFile(file);
        } catch (final IOException e) {
            return Result.refused("The settings file can't be written: " + e.getMessage());
        }
        // For restart settings live stays empty, so the server keeps its running config.
        live.ifPresent(server::useConfig);
        return new Result(true, Optional.empty());
    }

    /// A player's change from the settings screen; those without the settings permission are refused.
    public static void change(final ServerPlayer player, final Change change) {
        // Checked on the server for every packet, whatever the screen allowed.
        if (!SGPermissions.has(player, SGPermissions.SETTINGS)) {
            player.sendSystemMessage(Component.literal("You may not change SGCraft's settings"));
            return;
        }
        final Result result = set(SGServer.require(), change.key(), change.value());
        // The lambda runs only after a successful set, which found the key, so orElseThrow can't
        // throw.
        player.sendSystemMessage(result.refusal().orElseGet(() -> Component.literal(change.key() + " is now " + change.value()
                + (find(change.key()).orElseThrow().restart() ? " from the next start" : ""))));
    }

    /// Turns text into a value of the setting's kind: true or false, a number JSON can hold (with no fraction for
    /// a whole number), or any text.
    private static Optional<JsonPrimitive> parse(final Setting setting, final String text) {
        return switch (setting.kind()) {
            // Only lowercase true and false are accepted; "True" is refused.
            case FLAG -> text.equals("true") || text.equals("false")
                    ? Optional.of(new JsonPrimitive(Boolean.parseBoolean(text))) : Optional.empty();
            case NUMBER, WHOLE -> {
                try {
                    // BigDecimal keeps the digits as typed. For a whole setting, "5.0" and "1E+3"
                    // pass, since no fraction is left after stripping zeros, while "2.5" is
                    // refused.
                    final BigDecimal number = new BigDecimal(text);
                    yield setting.kind() == Kind.WHOLE && number.stripTrailingZeros().scale() > 0
                            ? Optional.empty() : Optional.of(new JsonPrimitive(number));
                } catch (final NumberFormatException e) {
                    yield Optional.empty();
                }
            }
            // Any text is accepted, the empty string included; the codec decides in the later
            // parse.
            case TEXT -> Optional.of(new JsonPrimitive(text));
        };
    }

    /// Puts the value at the path, making the objects on the way.
    private static void put(final JsonObject root, final List<String> path, final JsonElement value) {
        JsonObject object = root;
        // Catalog paths always hold at least one name. A non-object met on the way is replaced by
        // a new object.
        for (final String name : path.subList(0, path.size() - 1)) {
            if (!(object.get(name) instanceof JsonObject next)) {
                final JsonObject made = new JsonObject();
                object.add(name, made);
                object = made;
            } else {
                object = next;
            }
        }
        object.add(path.getLast(), value);
    }

    /// The settings: every single value the defaults write.
    private static List<Setting> catalog() {
        final List<Setting> settings = new ArrayList<>();
        // Arrays and nulls in the encoding are skipped, so only objects' single values become
        // settings.
        collect(SGConfig.CODEC.encodeStart(JsonOps.INSTANCE, SGConfig.DEFAULTS).getOrThrow().getAsJsonObject(),
                List.of(), settings);
        return Collections.unmodifiableList(settings);
    }

    private static void collect(final JsonObject object, final List<String> path, final List<Setting> settings) {
        for (final Map.Entry<String, JsonElement> entry : object.entrySet()) {
            final List<String> at = new ArrayList<>(path);
            at.add(entry.getKey());
            if (entry.getValue() instanceof JsonObject inner) {
                collect(inner, at, settings);
            } else if (entry.getValue() instanceof JsonPrimitive value) {
                // The kind is read from how the default encodes. Restart follows the path's first
                // name, the section.
                settings.add(new Setting(List.copyOf(at), value.getAsString(),
                                         value.isBoolean() ? Kind.FLAG : !value.isNumber() ? Kind.TEXT
                                                 : isWhole(value.getAsNumber()) ? Kind.WHOLE : Kind.NUMBER,
                                         RESTART_SECTIONS.contains(at.getFirst())));
            }
        }
    }

    /// Whether the default is written as a whole number: the setting takes no fraction.
    private static boolean isWhole(final Number number) {
        // This goes by the boxed type the codec wrote, not the value. A double default of 4000.0
        // is a NUMBER, while an int default of 256 is WHOLE.
        return number instanceof Integer || number instanceof Long || number instanceof Short || number instanceof Byte;
    }

    /// One value of the file: where it is, its default as text, what kind of value it takes, and whether it waits
    /// for a restart.
    public record Setting(List<String> path, String defaultValue, Kind kind, boolean restart) {

        /// The dotted path, as in `energy.dial_costs.open.energy`.
        public String key() {
            return String.join(".", this.path);
        }

        /// The value these settings have, as text.
        public String valueIn(final SGConfig config) {
            JsonElement value = SGConfig.CODEC.encodeStart(JsonOps.INSTANCE, config).getOrThrow();
            for (final String name : this.path) {
                // This follows a path collected from the same codec. getAsString prints numbers as
                // encoded, 4000.0 for a double.
                value = value.getAsJsonObject().get(name);
            }
            return value.getAsString();
        }
    }

    /// The kinds of value a setting takes.
    public enum Kind {
        FLAG("true or false"),
        NUMBER("a number"),
        WHOLE("a whole number"),
        TEXT("text");

        private final String described;

        Kind(final String described) {
            this.described = described;
        }
    }

    /// Whether a change was written, or why it was refused.
    public record Result(boolean saved, Optional<Component> refusal) {

        static Result refused(final String why) {
            return new Result(false, Optional.of(Component.literal(why)));
        }
    }

    /// A change asked for from the settings screen.
    public record Change(String key, String value) implements CustomPacketPayload {

        public static final Type<Change> TYPE = SGPacket.type("settings_change");
        public static final StreamCodec<FriendlyByteBuf, Change> CODEC = StreamCodec.ofMember(Change::write, Change::new);
        /**
         * Key and value are each at most 256 characters. A longer one makes writing or reading the
         * packet fail.
         */
        private static final int MAX_LENGTH = 256;

        public Change(final FriendlyByteBuf buf) {
            this(buf.readUtf(MAX_LENGTH), buf.readUtf(MAX_LENGTH));
        }

        public void write(final FriendlyByteBuf buf) {
            buf.writeUtf(this.key, MAX_LENGTH);
            buf.writeUtf(this.value, MAX_LENGTH);
        }

        @Override
        public Type<Change> type() {
            return TYPE;
        }
    }
}
