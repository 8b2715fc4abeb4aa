/*
 * Declares an entity-type tag key in the mod's namespace; which entity types belong to the tag
 * comes from tag data loaded by the game, not from this class.
 */
package za.co.weldedor.nerosecurity.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;

public final class SecurityTags {

    /**
     * Entity types treated as door residents.
     */
    public static final TagKey<EntityType<?>> DOOR_RESIDENTS = TagKey.create(
            Registries.ENTITY_TYPE,
            Identifier.fromNamespaceAndPath("nerosecurity", "door_residents"));

    private SecurityTags() {}
}
