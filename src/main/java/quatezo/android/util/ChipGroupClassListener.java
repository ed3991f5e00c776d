package quatezo.android.util;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

/**
 * Do-nothing ChipGroupListener: both callbacks are empty, so subclasses override only the chip
 * events they need.
 */
public class ChipGroupClassListener implements ChipGroupListener {
    @Override
    public void onChipRemoved(ChipGroup cg, Chip chip) {

    }

    @Override
    public void onChipAdded(ChipGroup cg, Chip chip) {

    }
}
