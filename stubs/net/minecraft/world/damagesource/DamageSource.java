// Stand-in for Minecraft's DamageSource: one instance of damage, of a type, maybe caused by an entity.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

/** Why an entity was hurt: the damage type, and the entity that caused it, if any. */
public class DamageSource {
    private final Holder<DamageType> type;
    private final @Nullable Entity causingEntity;

    public DamageSource(Holder<DamageType> type) {
        this(type, null);
    }

    public DamageSource(Holder<DamageType> type, @Nullable Entity causingEntity) {
        this.type = type;
        this.causingEntity = causingEntity;
    }

    public DamageType type() {
        return type.value();
    }

    /** The entity responsible, or null. */
    public @Nullable Entity getEntity() {
        return causingEntity;
    }

    @Override
    public String toString() {
        return "DamageSource[" + type().msgId() + (causingEntity == null ? "" : " by " + causingEntity) + "]";
    }
}
