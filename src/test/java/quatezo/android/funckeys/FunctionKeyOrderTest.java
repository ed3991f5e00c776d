/*
 * Checks the reordering done by FunckeysRecyclerViewAdapter.onItemDropped on a list of 32
 * speed-dial keys. Moving a key from one position to another shifts the keys in between by one
 * slot, in either direction, and leaves the keys outside that range alone.
 */
package quatezo.android.funckeys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import quatezo.android.datamodel.FunctionKey;

import static org.junit.Assert.assertEquals;

/** The order rule of a dropped function key: the keys in between shift by one slot. */
@RunWith(RobolectricTestRunner.class)
public class FunctionKeyOrderTest {

    private static List<FunctionKey> keys() {
        List<FunctionKey> list = new ArrayList<>();
        for (int i = 0; i < 32; i++) {
            FunctionKey k = new FunctionKey();
            k.setKeyNum(i);
            // Only keys 0 to 5 get a number, "100" to "105"; the rest keep an empty number.
            k.setNum(i < 6 ? "10" + i : "");
            k.setLabel("k" + i);
            k.setAction("SPEED_DIAL");
            list.add(k);
        }
        return list;
    }

    /**
     * Joins the first n labels with single spaces, so a whole order can be compared as one string.
     */
    private static String labels(List<FunctionKey> list, int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) {
            b.append(list.get(i).getLabel()).append(' ');
        }
        return b.toString().trim();
    }

    @Test
    public void droppedKeyTakesItsSlotAndTheOthersShift() {
        List<FunctionKey> list = keys();
        FunckeysRecyclerViewAdapter adapter = new FunckeysRecyclerViewAdapter(list, new FunckeysFragment());

        // Moving from 5 to 2: k5 lands at index 2, while k2, k3 and k4 each move one slot down; k6
        // stays where it is.
        adapter.onItemDropped(5, 2);
        assertEquals("k0 k1 k5 k2 k3 k4 k6", labels(list, 7));

        // Moving forward from 0 to 3: k1, k5 and k2 each move one slot up, and k0 lands at index
        // 3.
        adapter.onItemDropped(0, 3);
        assertEquals("k1 k5 k2 k0 k3 k4 k6", labels(list, 7));
    }
}
