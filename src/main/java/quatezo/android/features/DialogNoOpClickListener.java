/*
 * Dialog click listener whose onClick ignores the dialog and button index, for buttons that need
 * no action of their own.
 */
package quatezo.android.features;

import android.content.DialogInterface;

class DialogNoOpClickListener implements DialogInterface.OnClickListener
{

    DialogNoOpClickListener()
    {

    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i)
    {
        // Nothing to do
    }
}
