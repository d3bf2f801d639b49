// Stand-in for Minecraft's LivingEntity (not the real game): only the members the project calls.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** An entity with health and hands. */
public abstract class LivingEntity extends Entity {

    protected LivingEntity(final Level level, final UUID uuid) {
        super(level, uuid);
    }

    /** A new living entity of the type, with an id of its own. */
    protected LivingEntity(final EntityType<?> type, final Level level) {
        super(type, level);
    }

    /** The effects on it, by kind; they don't wear off here. */
    private final Map<Holder<MobEffect>, MobEffectInstance> effects = new HashMap<>();
    private float health = this.getMaxHealth();

    /**
     * Fixed here; the game reads the max-health attribute.
     */
    public float getMaxHealth() {
        return 20.0F;
    }

    /** Whether what it uses is never used up; never here but for players in creative mode. */
    public boolean hasInfiniteMaterials() {
        return false;
    }

    public float getHealth() {
        return this.health;
    }

    @Override
    public boolean isAlive() {
        return super.isAlive() && this.health > 0.0F;
    }

    /** Keeps nothing in step with clients here. */
    @Override
    protected void defineSynchedData(final SynchedEntityData.Builder builder) {
    }

    /** Nothing of it is saved here. */
    @Override
    protected void readAdditionalSaveData(final ValueInput input) {
    }

    @Override
    protected void addAdditionalSaveData(final ValueOutput output) {
    }

    /** Takes `amount` off its health; whether it was hurt. */
    @Override
    public boolean hurtServer(final ServerLevel level, final DamageSource source, final float amount) {
        // Unlike the game, armour, invulnerability and the source are not checked.
        if (!this.isAlive() || amount <= 0.0F) {
            return false;
        }
        this.health = Math.max(0.0F, this.health - amount);
        return true;
    }

    /** Puts the effect on it, in place of one of its kind; whether it took it. */
    public boolean addEffect(final MobEffectInstance effect) {
        // Always takes it; the game can refuse it or merge it with a running one.
        this.effects.put(effect.getEffect(), effect);
        return true;
    }

    public boolean hasEffect(final Holder<MobEffect> effect) {
        return this.effects.containsKey(effect);
    }

    /** What it holds in each hand. */
    private final Map<InteractionHand, ItemStack> hands = new EnumMap<>(InteractionHand.class);

    public ItemStack getItemInHand(final InteractionHand hand) {
        return this.hands.getOrDefault(hand, ItemStack.EMPTY);
    }

    public void setItemInHand(final InteractionHand hand, final ItemStack stack) {
        this.hands.put(hand, stack);
    }

    public ItemStack getMainHandItem() {
        return this.getItemInHand(InteractionHand.MAIN_HAND);
    }

    public ItemStack getOffhandItem() {
        return this.getItemInHand(InteractionHand.OFF_HAND);
    }

    /** What moves it this tick, from -1 to 1: sideways (left is more) and ahead; a player's keys set them on their client. */
    public float xxa;
    public float zza;

    /** Puts the item in a hand; armour isn't worn here. */
    public void setItemSlot(final EquipmentSlot slot, final ItemStack stack) {
        if (slot == EquipmentSlot.MAINHAND || slot == EquipmentSlot.OFFHAND) {
            this.setItemInHand(slot == EquipmentSlot.MAINHAND ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND, stack);
        }
    }

    /** Whether mobs may go after it: alive, not invulnerable and not a spectator. */
    public boolean canBeSeenAsEnemy() {
        return !this.isInvulnerable() && !this.isSpectator() && this.isAlive();
    }
}
