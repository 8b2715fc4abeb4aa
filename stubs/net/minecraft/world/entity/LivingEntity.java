// Stand-in for Minecraft's LivingEntity: only the members this mod calls, plus health, damage and held items for the host.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/** An entity with health that can hold items in its two hands. */
public class LivingEntity extends Entity implements ContainerUser {
    private float health = 20.0F;
    private ItemStack mainHand = ItemStack.EMPTY;
    private ItemStack offhand = ItemStack.EMPTY;
    private @Nullable DamageSource lastDamageSource;

    public LivingEntity(EntityType<?> type, Level level, UUID uuid) {
        super(type, level, uuid);
    }

    /** A player's body: a living entity of type {@link EntityType#PLAYER}. */
    protected LivingEntity(Level level, UUID uuid) {
        this(EntityType.PLAYER, level, uuid);
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0.0F, health);
    }

    /** Takes {@code amount} from the health (no armour here); false when dead already or nothing was taken. */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (!isAlive() || amount <= 0.0F) {
            return false;
        }
        lastDamageSource = source;
        setHealth(health - amount);
        return true;
    }

    /** The damage that last hurt this entity, or null. */
    public @Nullable DamageSource getLastDamageSource() {
        return lastDamageSource;
    }

    /** Alive while in the world and above zero health. */
    @Override
    public boolean isAlive() {
        return super.isAlive() && health > 0.0F;
    }

    public ItemStack getMainHandItem() {
        return mainHand;
    }

    public ItemStack getOffhandItem() {
        return offhand;
    }

    public void setMainHandItem(ItemStack stack) {
        mainHand = stack == null ? ItemStack.EMPTY : stack;
    }

    public void setOffhandItem(ItemStack stack) {
        offhand = stack == null ? ItemStack.EMPTY : stack;
    }
}
