package quatezo.android.funckeys;

/**
 * Marker interface for function key item view holders.
 */
public interface ItemViewHolder {
}
