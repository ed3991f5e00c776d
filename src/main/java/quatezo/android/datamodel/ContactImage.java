/*
 * A contact image record (internal id, contact `bookId`, retrieval time) that `write` passes to
 * `Data` for storing.
 */
package quatezo.android.datamodel;

public class ContactImage {
    static final String LOG_TAG = "ContactImage";
	public int id = 0;
	public String bookId = "";
	public long retrievedOn = 0;
	
	public ContactImage() {
		id = 0;
		bookId = "";
		retrievedOn = 0;
	}
	
	public void write() {
		Data.writeContactImage(this);
	}
}
