// Stand-in for Minecraft's CreativeModeTab: only the members this mod calls, plus the contents the host lists.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.ItemLike;

/**
 * A tab of the creative inventory: a title, an icon, and the items its generator lists. The
 * contents are built on request ({@link #buildContents}), as the game does when the tab is shown.
 */
public final class CreativeModeTab {
    private final Row row;
    private final int column;
    private final Component displayName;
    private final Supplier<ItemStack> iconGenerator;
    private final DisplayItemsGenerator displayItemsGenerator;
    private List<ItemStack> displayItems = List.of();

    private CreativeModeTab(Builder builder) {
        this.row = builder.row;
        this.column = builder.column;
        this.displayName = builder.displayName;
        this.iconGenerator = builder.iconGenerator;
        this.displayItemsGenerator = builder.displayItemsGenerator;
    }

    /** A builder for a tab shown in {@code row} at {@code column}. */
    public static Builder builder(Row row, int column) {
        return new Builder(row, column);
    }

    public Component getDisplayName() {
        return displayName;
    }

    /** The stack shown on the tab. */
    public ItemStack getIconItem() {
        return iconGenerator.get();
    }

    /** Runs the tab's generator and keeps what it lists, in order. */
    public void buildContents(ItemDisplayParameters parameters) {
        List<ItemStack> items = new ArrayList<>();
        displayItemsGenerator.accept(parameters, item -> items.add(new ItemStack(item)));
        displayItems = Collections.unmodifiableList(items);
    }

    /** What the last {@link #buildContents} listed (nothing before the first). */
    public List<ItemStack> getDisplayItems() {
        return displayItems;
    }

    @Override
    public String toString() {
        return "CreativeModeTab[" + row + " " + column + " " + displayName + "]";
    }

    /** The row of tabs a tab sits in. */
    public enum Row {
        TOP
    }

    /** What the tab's contents are built for: the world's enabled features and the viewer's rights. */
    public record ItemDisplayParameters(FeatureFlagSet enabledFeatures, boolean hasPermissions) {
    }

    /** Where a generator puts the items it lists. */
    @FunctionalInterface
    public interface Output {
        void accept(ItemLike item);
    }

    /** Lists a tab's items into an output. */
    @FunctionalInterface
    public interface DisplayItemsGenerator {
        void accept(ItemDisplayParameters parameters, Output output);
    }

    public static final class Builder {
        private final Row row;
        private final int column;
        private Component displayName = Component.empty();
        private Supplier<ItemStack> iconGenerator = () -> ItemStack.EMPTY;
        private DisplayItemsGenerator displayItemsGenerator = (parameters, output) -> {
        };

        private Builder(Row row, int column) {
            this.row = row;
            this.column = column;
        }

        public Builder title(Component displayName) {
            this.displayName = displayName;
            return this;
        }

        public Builder icon(Supplier<ItemStack> iconGenerator) {
            this.iconGenerator = iconGenerator;
            return this;
        }

        public Builder displayItems(DisplayItemsGenerator displayItemsGenerator) {
            this.displayItemsGenerator = displayItemsGenerator;
            return this;
        }

        public CreativeModeTab build() {
            return new CreativeModeTab(this);
        }
    }
}
