package za.co.weldedor.nerosecurity.upgrade;

import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * The module families a block can accept.
 */
public enum SecurityModule {
    ENCRYPTION("encryption_module", "module.nerosecurity.encryption"),
    HARDNESS("hardness_module", "module.nerosecurity.hardness"),
    OPEN_SPEED("open_speed_module", "module.nerosecurity.open_speed"),
    RANGE("range_module", "module.nerosecurity.range"),
    STRENGTH("strength_module", "module.nerosecurity.strength");

    /** The registry path of this family's item. */
    public final String itemPath;
    /** The translation key of this family's name. */
    public final String translationKey;

    SecurityModule(String itemPath, String translationKey) {
        this.itemPath = itemPath;
        this.translationKey = translationKey;
    }

    /** The family this stack is, or {@code null} for an empty or non-module stack. */
    @Nullable
    public static SecurityModule of(ItemStack stack) {
        // A null stack is treated like an empty one and has no family.
        if (stack == null || stack.isEmpty()) {
            return null;
        }
        // The family comes from the item, not the stack, so every stack of one module item reports
        // the same family whatever its count.
        return stack.getItem() instanceof SecurityModuleItem module ? module.type : null;
    }
}
