/*
 * Forwards every selection or cursor change of the edit text, after the base class has handled it,
 * to one optional listener set with setOnSelectionChangedListener.
 */
package quatezo.android.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * An EditText that tells a listener whenever its selection (or cursor) changes.
 */
public class EditTextSelectable extends AppCompatEditText
{
    public interface OnSelectionChangedListener
    {
        void onSelectionChanged(int start, int end);
    }

    /**
     * At most one listener; setting another replaces it, and null stops the calls.
     */
    private OnSelectionChangedListener mOnSelectionChangedListener;

    public EditTextSelectable(Context context)
    {
        super(context);
    }

    public EditTextSelectable(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public EditTextSelectable(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public void setOnSelectionChangedListener(OnSelectionChangedListener listener)
    {
        mOnSelectionChangedListener = listener;
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd)
    {
        super.onSelectionChanged(selStart, selEnd);
        // The null check also covers changes reported before any listener is set.
        if (mOnSelectionChangedListener != null) {
            mOnSelectionChangedListener.onSelectionChanged(selStart, selEnd);
        }
    }
}
