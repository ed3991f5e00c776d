/*
 * Holds a favorite: a book id, an optional number, and a type that is LOCAL_CONTACT when the id
 * starts with "_L_" and SERVER_CONTACT otherwise.
 */
package quatezo.android.datamodel;

public class Favorite
{
    public int id = 0;
    public String bookId;
    private String favNumber;

    public static final int SERVER_CONTACT = 0;
    public static final int LOCAL_CONTACT = 1;

    private int type;

    public Favorite() {
        favNumber = "";
    }

    public Favorite(String bookId)
    {
        this.bookId = bookId;
        favNumber = "";
        if(bookId.startsWith("_L_"))    // local contact
            type = LOCAL_CONTACT;
        else
            type = SERVER_CONTACT;
    }

    public boolean isLocal()
    {
        // Checks the prefix instead of reading type, so it follows bookId even when that public
        // field is assigned directly.
        return bookId.startsWith("_L_");
    }

    public void setFavNumber(String number)
    {
        // Null is stored as an empty string, so getFavNumber() never returns null.
        this.favNumber = (number == null ? "" : number);
    }

    public String getFavNumber() { return favNumber; }
}
