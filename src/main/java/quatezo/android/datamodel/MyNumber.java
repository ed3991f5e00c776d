/*
 * Holds a number together with a display description, and the description falls back to the number
 * itself when none is given or it is empty.
 */
package quatezo.android.datamodel;

public class MyNumber
{
    private String mNumber;
    private String mDescription;

    public MyNumber(String number)
    {
        mNumber = number;
        mDescription = number;
    }

    public MyNumber(String number, String description)
    {
        mNumber = number;
        mDescription = (description.length() > 0) ? description : number;
    }

    public String getNumber()
    {
        return mNumber;
    }

    public String getDescription()
    {
        return mDescription;
    }
}
