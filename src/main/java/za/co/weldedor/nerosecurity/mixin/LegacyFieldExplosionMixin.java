/*
 * Hooks the start of Explosion.finalizeExplosion on server levels. Each position in the collection
 * from m_46081_ that holds a ForceFieldBlock is removed from it and passed to
 * ForceFieldBlock.absorbExplosion, together with the explosion and the float f_46017_.
 */
package za.co.weldedor.nerosecurity.mixin;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import za.co.weldedor.nerosecurity.block.field.ForceFieldBlock;

/** Keeps force field blocks out of an explosion's destroyed blocks and lets them absorb it instead. */
@Mixin(Explosion.class)
abstract class LegacyFieldExplosionMixin {
    @Shadow @Final private Level f_46012_;
    @Shadow @Final private float f_46017_;

    @Inject(method = "finalizeExplosion", at = @At("HEAD"))
    private void nerosecurity$protectFields(boolean spawnParticles, CallbackInfo callback) {
        Explosion explosion = (Explosion) (Object) this;
        // Client-side levels, and explosions for which m_254884_ is false, are left untouched.
        if (!(f_46012_ instanceof ServerLevel server) || !explosion.m_254884_()) return;
        explosion.m_46081_().removeIf(pos -> {
            // Returning false keeps a non-field position in the collection.
            if (!(server.m_8055_(pos).m_60734_() instanceof ForceFieldBlock)) {
                return false;
            }
            // This runs once per matching position, so three field blocks in the collection make
            // three absorb calls.
            ForceFieldBlock.absorbExplosion(server, pos, explosion, f_46017_);
            return true;
        });
    }
}
