package quatezo.android.util;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

/**
 * Callbacks for chips removed from or added to a ChipGroup, each given the group and chip.
 */
public interface ChipGroupListener {
    void onChipRemoved(ChipGroup cg, Chip chip);
    void onChipAdded(ChipGroup cg, Chip chip);
}
