// Stand-in for Minecraft's LivingEntity: only the members this mod calls, plus health and held items for the host.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** An entity with health that can hold items in its two hands. */
public class LivingEntity extends Entity {
    private float health = 20.0F;
    private ItemStack mainHand = ItemStack.EMPTY;
    private ItemStack offhand = ItemStack.EMPTY;

    public LivingEntity(Level level, UUID uuid) {
        super(level, uuid);
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0.0F, health);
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
