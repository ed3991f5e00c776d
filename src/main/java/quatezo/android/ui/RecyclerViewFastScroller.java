/*
 * Holds only the SectionedAdapter contract: mapping each adapter position to a section name
 * string.
 */
package quatezo.android.ui;

/**
 * Fast scrolling for a RecyclerView: the adapter names the section of each position, which the
 * scroller shows while the list is dragged.
 */
public class RecyclerViewFastScroller
{
    public interface SectionedAdapter
    {
        String getSectionName(int position);
    }
}
