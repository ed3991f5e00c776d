/*
 * Immutable pair of a display name and the number to dial; both are set once in the constructor
 * and never change.
 */
package quatezo.android.datamodel;

/**
 * A speed dial of the dashboard: a name and the number it calls.
 */
public class Speeddial
{
    private final String mName;
    private final String mNumber;

    public Speeddial(String name, String number)
    {
        mName = name;
        mNumber = number;
    }

    public String getName()
    {
        return mName;
    }

    public String getNumber()
    {
        return mNumber;
    }
}
