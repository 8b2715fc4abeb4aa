package za.co.weldedor.nerosecurity.upgrade;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * The slot array a block entity holds its installed modules in: which families the block accepts,
 * how many of each are installed, and how the slots are saved and loaded.
 */
public final class SecurityModuleSlots {

    /** Slot {@code i} is stored under {@code "Module" + i}. */
    public static final String KEY_PREFIX = "Module";

    private final NonNullList<ItemStack> items;
    private final EnumSet<SecurityModule> accepted;
    /** Run after every slot change. Never {@code null}. */
    private final Runnable onChange;

    /**
     * @param slots    how many slots the block has; negative counts as zero
     * @param accepted the families it will take
     * @param onChange run whenever a slot is set; may be {@code null}
     */
    public SecurityModuleSlots(int slots, Set<SecurityModule> accepted, Runnable onChange) {
        // NonNullList.withSize fixes the slot count, so save and load always cover exactly this
        // many keys.
        this.items = NonNullList.withSize(Math.max(0, slots), ItemStack.EMPTY);
        // EnumSet.copyOf throws on an empty non-EnumSet collection, hence the separate empty
        // branch. The copy also detaches this set from the caller's.
        this.accepted = accepted == null || accepted.isEmpty()
                ? EnumSet.noneOf(SecurityModule.class)
                : EnumSet.copyOf(accepted);
        this.onChange = onChange == null ? () -> {} : onChange;
    }

    /** The live list. Writes through it do not trigger the change callback. */
    public NonNullList<ItemStack> items() {
        return items;
    }

    public int slots() {
        return items.size();
    }

    public ItemStack getStack(int index) {
        // An index outside 0 to slots() - 1 throws.
        return items.get(index);
    }

    /** Stores {@code stack} (or empty for {@code null}) and runs the change callback. */
    public void setStack(int index, ItemStack stack) {
        items.set(index, stack == null ? ItemStack.EMPTY : stack);
        onChange.run();
    }

    public boolean isAccepted(ItemStack stack) {
        SecurityModule type = SecurityModule.of(stack);
        return type != null && accepted.contains(type);
    }

    public Set<SecurityModule> accepted() {
        // This returns a copy, so callers cannot change what the block accepts.
        return EnumSet.copyOf(accepted);
    }

    /**
     * How many of one family are installed, summed over all slots.
     *
     * <p>A family the block does not accept counts zero.
     */
    public int count(SecurityModule type) {
        // Stacks of an unaccepted family can still sit in slots through items() or load, and they
        // are ignored here.
        if (!accepted.contains(type)) {
            return 0;
        }
        int total = 0;
        for (ItemStack stack : items) {
            if (SecurityModule.of(stack) == type) {
                // Stack sizes are summed, so one slot holding 3 range modules counts 3, the same
                // as three slots holding 1 each.
                total += stack.getCount();
            }
        }
        return total;
    }

    public boolean has(SecurityModule type) {
        return count(type) > 0;
    }

    /** Writes every slot by index. */
    public void save(ValueOutput output) {
        for (int i = 0; i < items.size(); i++) {
            // OPTIONAL_CODEC takes empty stacks, so empty slots are written under their key too.
            output.store(KEY_PREFIX + i, ItemStack.OPTIONAL_CODEC, items.get(i));
        }
    }

    /** Reads every slot by index; a slot with nothing stored becomes {@link ItemStack#EMPTY}. */
    public void load(ValueInput input) {
        for (int i = 0; i < items.size(); i++) {
            // Setting the list directly means loading never runs the change callback.
            items.set(i, input.read(KEY_PREFIX + i, ItemStack.OPTIONAL_CODEC).orElse(ItemStack.EMPTY));
        }
    }
}
