package za.co.weldedor.nerosecurity.item;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.item.component.TooltipDisplay;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.access.AccessLevel;
import za.co.weldedor.nerosecurity.keycard.KeycardData;
import za.co.weldedor.nerosecurity.registry.NeroSecurityDataComponents;

/**
 * A clearance keycard. It carries a {@link KeycardData} component: absent on a blank card,
 * otherwise level + serial + signature.
 *
 * <p>This class only handles presentation.
 *
 * <p>Encrypted cards never advertise their level: the tooltip and the model tier show only
 * "encrypted".
 *
 * <p>The stack's {@code CUSTOM_MODEL_DATA} is kept in step with the component so the item model
 * can select a per tier appearance by string (see {@link #syncDisplay}). Purely visual: the
 * component and the signature remain the only authority.
 */
public class KeycardItem extends Item {
    /**
     * Model tier string shared by every encrypted card whatever its level, so the item model
     * cannot tell levels apart.
     */
    public static final String TIER_ENCRYPTED = "encrypted";

    public KeycardItem(Properties properties) {
        super(properties);
    }

    /**
     * Null and empty stacks count as not encoded; encoded means only that the keycard component is
     * present.
     */
    public static boolean isEncoded(@Nullable ItemStack stack) {
        return stack != null && !stack.isEmpty() && NeroSecurityDataComponents.hasKeycard(stack);
    }

    /**
     * The display tier string fed to the model: {@link #TIER_ENCRYPTED}, the level's json name,
     * or {@code null} when there is no level.
     */
    @Nullable
    public static String displayTier(@Nullable AccessLevel level, boolean encrypted) {
        // A KeycardData never reaches here with a null level, because its constructor rejects one.
        if (level == null) {
            return null;
        }
        // Encryption wins over the level: an encrypted card never exposes its level name to the
        // model.
        return encrypted ? TIER_ENCRYPTED : level.jsonName();
    }

    /**
     * Mirrors the keycard component onto the stack's {@code CUSTOM_MODEL_DATA} string list so
     * the item model can choose a per tier texture, and onto the tint colours so the card
     * takes the level's colour. A blank card has its model data removed.
     */
    public static void syncDisplay(@Nullable ItemStack stack) {
        // Stacks of other items are left untouched, so this can be called on any stack.
        if (stack == null || stack.isEmpty() || !(stack.getItem() instanceof KeycardItem)) {
            return;
        }
        KeycardData card = NeroSecurityDataComponents.keycard(stack);
        if (card == null) {
            // A blank card loses its model data entirely, tint included, so the model shows its
            // default look.
            stack.remove(DataComponents.CUSTOM_MODEL_DATA);
            return;
        }
        String tier = displayTier(card.level(), card.encrypted());
        // Encrypted cards hide their colour too: the tint is a level cue.
        List<Integer> colours = card.encrypted() ? List.of() : List.of(card.level().colour);
        // Replaces any existing model data wholesale. The string list holds exactly one entry, the
        // tier; the float and flag lists are empty.
        stack.set(DataComponents.CUSTOM_MODEL_DATA,
                new CustomModelData(List.of(), List.of(), List.of(tier), colours));
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display,
            Consumer<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, display, tooltip, flag);
        KeycardData card = NeroSecurityDataComponents.keycard(stack);
        if (card == null) {
            tooltip.accept(Component.translatable("item.nerosecurity.keycard.blank")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }
        // Header text, shown verbatim when set.
        if (card.label() != null && !card.label().isBlank()) {
            tooltip.accept(Component.literal(card.label()).withStyle(ChatFormatting.WHITE));
        }
        if (card.encrypted()) {
            tooltip.accept(Component.translatable("item.nerosecurity.keycard.encrypted")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            // Returning here means encrypted cards show neither level, serial nor bound state.
            return;
        }
        AccessLevel level = card.level();
        tooltip.accept(Component.translatable("item.nerosecurity.keycard.level",
                        level.displayName(), Component.translatable(level.meaningKey()))
                .withStyle(ChatFormatting.WHITE));
        tooltip.accept(Component.translatable("item.nerosecurity.keycard.serial", card.serial())
                .withStyle(ChatFormatting.GRAY));
        if (card.bound()) {
            tooltip.accept(Component.translatable("item.nerosecurity.keycard.bound")
                    .withStyle(ChatFormatting.GRAY));
        }
    }
}
