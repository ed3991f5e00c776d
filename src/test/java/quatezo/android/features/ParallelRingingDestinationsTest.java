/*
 * Checks how FeatureUtility reads and writes the numbered destination parameters of a parallel
 * ringing FeatureInfo. The destinations are read into a number-to-active map, the map is changed
 * and written back, and the parameters are then checked slot by slot.
 */
package quatezo.android.features;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The rules FeatureUtility applies to the parallel ringing destinations. */
@RunWith(RobolectricTestRunner.class)
public class ParallelRingingDestinationsTest {

    @Test
    public void existingSlotsKeepTheirPlaceAndOnlyEnabledNewNumbersAreAdded() {
        // Slots are numbered from 1, and each destinationUriN has a matching destinationActiveN.
        FeatureInfo prng = new FeatureInfo();
        prng.putParameter("featureName", "PARALLEL_RINGING");
        prng.putParameter("status", "ACTIVE");
        prng.putParameter("destinationUri1", "mobile");
        prng.putParameter("destinationActive1", "true");
        prng.putParameter("destinationUri2", "+4930555200");
        // The upper-case TRUE must also read as active, so reading the flag has to ignore case.
        prng.putParameter("destinationActive2", "TRUE");
        FeatureUtility utility = new FeatureUtility();

        HashMap<String, Boolean> status = utility.getDestinationNumbersStatus(prng);
        assertEquals(Boolean.TRUE, status.get("mobile"));
        assertEquals(Boolean.TRUE, status.get("+4930555200"));

        // Slot 1 is switched off in place; of the two new numbers, only the active one may get a
        // slot.
        status.put("mobile", false);
        status.put("+491712345678", true);
        status.put("+491719999999", false);
        utility.putDestinationNumbersPRNG(prng, status);

        assertEquals("false", prng.getParameter("destinationActive1"));
        assertEquals("true", prng.getParameter("destinationActive2"));
        // The new active number takes slot 3, the next free one after the two existing slots; the
        // inactive one leaves destinationUri4 unset.
        assertEquals("+491712345678", prng.getParameter("destinationUri3"));
        assertEquals("true", prng.getParameter("destinationActive3"));
        assertNull(prng.getParameter("destinationUri4"));
        // The numbers come back in slot order, and the now inactive slot 1 is still listed.
        assertEquals(Arrays.asList("mobile", "+4930555200", "+491712345678"), utility.getDestinationNumbersByFeature(prng));
    }
}
