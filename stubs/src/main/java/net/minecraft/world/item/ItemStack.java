// Stand-in for Minecraft's ItemStack (not the real game): only the members the project calls.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.awt.Color;
import java.util.HashMap;
import java.util.Locale;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.common.util.BlockSnapshot;

import org.jspecify.annotations.Nullable;

/**
 * A count of one item, named by id. Its "components" are the stack limit and the damage. Like the game's stacks it
 * has identity equality; {@link #matches} compares values.
 */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Identifier) null, 0);
    /** A stack as its item's id and count; an empty stack as an empty object. */
    public static final Codec<ItemStack> OPTIONAL_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Identifier.CODEC.optionalFieldOf("id").forGetter(stack -> Optional.ofNullable(stack.isEmpty() ? null : stack.item)),
            Codec.INT.optionalFieldOf("count", 1).forGetter(ItemStack::getCount)
    ).apply(instance, (id, count) -> id.map(item -> {
        final ItemStack stack = new ItemStack(item, count);
        final Item known = Item.byId(item);
        if (known != null) {
            stack.setMaxStackSize(known.getDefaultMaxStackSize());
        }
        return stack;
    }).orElse(EMPTY)));

    private final Identifier item;
    private int count;
    private int maxStackSize = 64;
    private int maxDamage;
    private int damage;
    /** Values of other kinds the stack carries, by kind. */
    private final Map<DataComponentType<?>, Object> components = new HashMap<>();

    public ItemStack(final Identifier item) {
        this(item, 1);
    }

    public ItemStack(final Identifier item, final int count) {
        this.item = item;
        this.count = count;
    }

    public ItemStack(final ItemLike item) {
        this(item, 1);
    }

    public ItemStack(final ItemLike item, final int count) {
        this(item.asItem().id(), count);
        this.setMaxStackSize(item.asItem().getDefaultMaxStackSize());
    }

    /** The item, or null for {@link #EMPTY} and for ids no item was made under. */
    public @Nullable Item getItem() {
        // The game gives air, never null, for an empty stack.
        return Item.byId(this.item);
    }

    public boolean is(final Item item) {
        return !this.isEmpty() && this.getItem() == item;
    }

    /** The item's id, or null for {@link #EMPTY}. */
    public Identifier itemId() {
        return this.item;
    }

    public boolean isEmpty() {
        return this.item == null || this.count <= 0;
    }

    public int getCount() {
        return this.isEmpty() ? 0 : this.count;
    }

    public void setCount(final int count) {
        this.count = count;
    }

    public void grow(final int amount) {
        this.count += amount;
    }

    public void shrink(final int amount) {
        this.count -= amount;
    }

    /** Uses up `amount`, unless the entity has infinite materials. */
    public void consume(final int amount, final net.minecraft.world.entity.@Nullable LivingEntity entity) {
        if (entity == null || !entity.hasInfiniteMaterials()) {
            this.shrink(amount);
        }
    }

    public int getMaxStackSize() {
        return this.maxStackSize;
    }

    public void setMaxStackSize(final int maxStackSize) {
        this.maxStackSize = maxStackSize;
    }

    public int getMaxDamage() {
        return this.maxDamage;
    }

    public void setMaxDamage(final int maxDamage) {
        this.maxDamage = maxDamage;
    }

    public int getDamageValue() {
        return this.damage;
    }

    public void setDamageValue(final int damage) {
        this.damage = damage;
    }

    /** The stack's value of that kind, or null when it has none. */
    @SuppressWarnings("unchecked")
    public <T> @Nullable T get(final DataComponentType<? extends T> type) {
        return (T) this.components.get(type);
    }

    /** Sets the stack's value of that kind (null takes it away); the value it had before, or null. */
    @SuppressWarnings("unchecked")
    public <T> @Nullable T set(final DataComponentType<T> type, final @Nullable T value) {
        return (T) (value == null ? this.components.remove(type) : this.components.put(type, value));
    }

    public ItemStack copy() {
        return this.copyWithCount(this.count);
    }

    /** A copy holding {@code count}; {@link #EMPTY} when this is empty. */
    public ItemStack copyWithCount(final int count) {
        // The game returns EMPTY for any empty stack; this one only for no item, so a zero count
        // is copied.
        if (this.item == null) {
            return EMPTY;
        }
        final ItemStack copy = new ItemStack(this.item, count);
        copy.maxStackSize = this.maxStackSize;
        copy.maxDamage = this.maxDamage;
        copy.damage = this.damage;
        copy.components.putAll(this.components);
        return copy;
    }

    /** Whether a damage bar shows: the item can be damaged and is. */
    public boolean isBarVisible() {
        return this.maxDamage > 0 && this.damage > 0;
    }

    /** The bar's length, 0 to 13 pixels, shrinking with damage. */
    public int getBarWidth() {
        // The game clamps this to 0..13; here damage past the maximum goes below 0, e.g. 20 of 10
        // gives -13.
        return this.maxDamage <= 0 ? 13 : Math.round(13f - this.damage * 13f / this.maxDamage);
    }

    /** The bar's RGB colour, from green when whole to red when spent. */
    public int getBarColor() {
        final float left = this.maxDamage <= 0 ? 1f : Math.max(0f, (this.maxDamage - this.damage) / (float) this.maxDamage);
        return Color.HSBtoRGB(left / 3f, 1f, 1f) & 0xFFFFFF;
    }

    /** The item's name from its id: {@code minecraft:iron_ingot} is "Iron Ingot". */
    public Component getHoverName() {
        if (this.item == null) {
            return Component.empty();
        }
        final StringBuilder name = new StringBuilder();
        final String path = this.item.getPath().substring(this.item.getPath().lastIndexOf('/') + 1);
        for (final String word : path.split("_")) {
            if (!word.isEmpty()) {
                name.append(name.isEmpty() ? "" : " ").append(word.substring(0, 1).toUpperCase(Locale.ROOT)).append(word.substring(1));
            }
        }
        return Component.literal(name.toString());
    }

    public static boolean isSameItemSameComponents(final ItemStack a, final ItemStack b) {
        // The components map is left out, unlike the game, which compares all components.
        return Objects.equals(a.item, b.item) && a.maxStackSize == b.maxStackSize && a.maxDamage == b.maxDamage
                && a.damage == b.damage;
    }

    /** Same item, components and count; every empty stack matches every other. */
    public static boolean matches(final ItemStack a, final ItemStack b) {
        if (a == b || a.isEmpty() && b.isEmpty()) {
            return true;
        }
        return !a.isEmpty() && !b.isEmpty() && a.count == b.count && isSameItemSameComponents(a, b);
    }

    /** A hash of the item and components, leaving out the count. */
    public static int hashItemAndComponents(final ItemStack stack) {
        // Here too the components map is left out.
        return stack.isEmpty() ? 0 : Objects.hash(stack.item, stack.maxStackSize, stack.maxDamage, stack.damage);
    }

    @Override
    public String toString() {
        return this.getCount() + " " + (this.item == null ? "minecraft:air" : this.item);
    }

    /** The value of that kind, or {@code fallback} when it carries none. */
    public <T> T getOrDefault(final DataComponentType<? extends T> type, final T fallback) {
        final T value = this.get(type);
        return value == null ? fallback : value;
    }

    /** Takes the value of that kind off; the value it had, or null. */
    @SuppressWarnings("unchecked")
    public <T> @Nullable T remove(final DataComponentType<? extends T> type) {
        return (T) this.components.remove(type);
    }

    /** Used in the air: what its item does. */
    public net.minecraft.world.InteractionResult use(final net.minecraft.world.level.Level level,
                                                     final net.minecraft.world.entity.player.Player player,
                                                     final net.minecraft.world.InteractionHand hand) {
        final Item item = this.getItem();
        return item == null ? net.minecraft.world.InteractionResult.PASS : item.use(level, player, hand);
    }

    /**
     * Used on a block: what its item does. On the server the loader captures the blocks the use sets, and only after
     * it runs their onPlace.
     */
    public net.minecraft.world.InteractionResult useOn(final net.minecraft.world.item.context.UseOnContext context) {
        final Item item = this.getItem();
        final net.minecraft.world.level.Level level = context.getLevel();
        if (item == null || level.isClientSide()) {
            return item == null ? net.minecraft.world.InteractionResult.PASS : item.useOn(context);
        }
        level.captureBlockSnapshots = true;
        final net.minecraft.world.InteractionResult result;
        try {
            result = item.useOn(context);
        } finally {
            level.captureBlockSnapshots = false;
        }
        final List<BlockSnapshot> placed = List.copyOf(level.capturedBlockSnapshots);
        level.capturedBlockSnapshots.clear();
        for (final BlockSnapshot snapshot : placed) {
            level.getBlockState(snapshot.getPos()).onPlace(level, snapshot.getPos(), snapshot.getState(), false);
        }
        return result;
    }
}
