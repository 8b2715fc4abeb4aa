package za.co.weldedor.nerosecurity.menu.field;

import java.util.Optional;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.block.DeviceSettingsRules;
import za.co.weldedor.nerosecurity.field.FieldGeometry;
import za.co.weldedor.nerosecurity.field.FieldSettings;

/**
 * Validation for FieldConfigure. The payload handler publishes + reconciles
 * only when {@link #refusal} returns {@code null}.
 */
public final class FieldConfigureRules {

    /** Refusal key for changes only an owner or admin may make. */
    public static final String OWNER_ONLY_KEY = "door.nerosecurity.owner_only_setting";

    /** Disabled-server refusal key. */
    public static final String SERVER_DISABLED_KEY = "field.nerosecurity.disabled_server";

    private FieldConfigureRules() {
        /* pure rules: no instances */
    }

    /**
     * Null when {@code wanted} may replace {@code current}; otherwise the
     * first refusal component. Without {@code ownerOrAdmin} the keycard-only
     * clause may not change; the {@link DeviceSettingsRules} minimum-level
     * check always applies.
     */
    @Nullable
    public static Component refusal(boolean serverEnabled, boolean ownerOrAdmin,
            FieldSettings current, FieldSettings wanted, int range, int maxArea) {
        // The disabled-server check runs first, so while fields are off every request gets this
        // refusal, owner or not.
        if (!serverEnabled) {
            return Component.translatable(SERVER_DISABLED_KEY);
        }
        if (!DeviceSettingsRules.mayApply(ownerOrAdmin,
                current.access().minLevel(), wanted.access().minLevel())) {
            return Component.translatable(OWNER_ONLY_KEY);
        }
        // Flipping keycard-only needs an owner or admin even when the minimum level is unchanged.
        if (!ownerOrAdmin && current.access().keycardOnly() != wanted.access().keycardOnly()) {
            return Component.translatable(OWNER_ONLY_KEY);
        }
        Optional<String> invalid = FieldGeometry.validate(wanted, range, maxArea);
        // An empty validation result means the change is accepted, so null is returned.
        return invalid.map(key -> invalidMessage(key, range, maxArea)).orElse(null);
    }

    /** Validation key → client component; args match the lang placeholders. */
    static Component invalidMessage(String key, int range, int maxArea) {
        // The range and area keys take the limit as their one argument, e.g. the emitter's range
        // or the configured maximum area. Any other key is sent without arguments.
        if ("field.nerosecurity.invalid.range".equals(key)) {
            return Component.translatable(key, range);
        }
        if ("field.nerosecurity.invalid.area".equals(key)) {
            return Component.translatable(key, maxArea);
        }
        return Component.translatable(key);
    }
}
