/*
 * Grid adapter that shows one cell per contact plus a trailing "add" cell. getCount, getItem and
 * getView all treat position == list size as that add cell. Contact cells show the name, the first
 * phone number of type 100, a cached picture or a placeholder that queues a download, and presence
 * from ContactsUtility. Tapping the picture dials that number.
 */
package quatezo.android.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import quatezo.android.app.commmuni5.R;
import quatezo.android.contacts.ContactsUtility;
import quatezo.android.datamodel.Contact;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.PhoneNumber;

public class HomeGridAdapter extends BaseAdapter {

    private static final String LOG_TAG = "HomeGridAdapter";

    //Fields
    private Context mContext;
    /**
     * The constructor replaces this with the caller's list cast to ArrayList, held by reference
     * rather than copied.
     */
    private ArrayList<Contact> contactList = new ArrayList<>();
    //Constructor

    public HomeGridAdapter(Context context, List<?> contactList) {
        mContext = context;
        this.contactList = (ArrayList<Contact>) contactList;
    }

    @Override
    public int getCount() {
        // One extra slot for the add cell: with 3 contacts the count is 4, positions 0–2 are
        // contacts and 3 is the add cell.
        return contactList.size() +1;
    }

    @Override
    public Object getItem(int position) {
        // The add cell has no contact, so a new empty Contact is returned for it.
        if(position == contactList.size() )
            return new Contact();
        return contactList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every item has id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ClientLog.v(LOG_TAG, "getView: position="+position);

        boolean isAddView = (position == contactList.size() );

        /* If the convertView provided is for a different viewType then don't use it. */
        if(convertView != null){
            // Add views carry the tag "isAddView" and contact views carry none. A recycled view of
            // the other kind is dropped, for example an add view offered for a contact position.
            if( (convertView.getTag() == null && isAddView) || (convertView.getTag() !=null && !isAddView) )
                convertView = null;
        }

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if(isAddView) {
                convertView = inflater.inflate(R.layout.homescreengridadd, parent, false);
                convertView.setTag("isAddView");
            }
            else
                convertView = inflater.inflate(R.layout.homescreengridlayout, parent, false);

        }

        // The add cell needs no binding.
        if(position == contactList.size() )
            return convertView;


        Contact contact = contactList.get(position);

        TextView name = (TextView) convertView.findViewById(R.id.homeContactName);
        ImageView pictureimg = (ImageView) convertView.findViewById(R.id.homeContactListImage);
        TextView contactPrimaryNumber = (TextView) convertView.findViewById(R.id.homeContactType);
        name.setText(contact.getFullName());
        // Only numbers of type 100 are used and the first is shown. The text is cleared when there
        // is none, so a recycled cell loses its old number.
        List<PhoneNumber> numbersMobile = contact.getPhoneNumbers(new int[]{100});
        if(numbersMobile.size() > 0){
            contactPrimaryNumber.setText(numbersMobile.get(0).getLanguageString());
        }
        else
            contactPrimaryNumber.setText("");


        // On a cache miss, a download is queued only for non-local contacts whose picture exists
        // but is out of date, and only with network available. The placeholder is shown meanwhile.
        Bitmap bitmap = Data.getContactImageStore().getBitmap(contact.bookId);
        if (bitmap != null) {
            pictureimg.setImageBitmap(bitmap);
        } else {
            if (!contact.isLocal() && contact.hasPicture() && !contact.isPictureUpToDate()) {
                if (UserInfo.isNetworkAvailable(MobileClientApp.sMainActivity)) {
                    Data.getContactImageStore().queueImageRequest(contact.bookId);
                }
            }
            pictureimg.setImageResource(R.drawable.user_profile_image);
        }
        updatePresenceInfo(position, convertView);
        // Stored as the tag so the listener dials the contact bound when clicked, even after the
        // view is recycled.
        pictureimg.setTag(contact);

        pictureimg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Contact contact = (Contact) v.getTag();
                List<PhoneNumber> numbersMobile = contact.getPhoneNumbers(new int[]{100});

                // Same type-100 filter as the label. With no such number the toast is shown
                // instead of dialing.
                String numberStr = "";
                if(numbersMobile.size() > 0)
                    numberStr = numbersMobile.get(0).number;
                if (numberStr.length() > 0) {
                    ModuleManager.getModuleManager().getDialerInterface().placeCall(numberStr, false);
                } else {
                    Toast.makeText(MobileClientApp.getInstance(), "No Number to dial", Toast.LENGTH_SHORT).show();
                }
            }
        });
        return  convertView;
    }

    /**
     * Only swaps the reference; the grid is not refreshed here.
     */
    public void resetList(ArrayList<Contact> contactList){
        this.contactList = contactList;
    }

    /**
     * Reads the contact at position, so it must be below the list size. getView returns for the
     * add cell before calling this.
     */
    private void updatePresenceInfo(int position, View v) {

    ClientLog.v(LOG_TAG, "updatePresenceInfo: position=" + position);
    View presenceLayout = v.findViewById(R.id.homeContactPresenceStatus);
    ImageView presenceImage = (ImageView) v.findViewById(R.id.contactPresenceImage);
    TextView presenceText = (TextView) v.findViewById(R.id.contactPresenceText);
        ImageView callButton = (ImageView) v.findViewById(R.id.homeContactDial);

    Contact contact;
    contact = this.contactList.get(position);
    if (contact.getFullName().equals("Alex Sample")) {
        ClientLog.v(LOG_TAG, "updatePresenceInfo for " + contact.getFullName());
    }

    ContactsUtility.updatePresenceViewsNoCircle(contact.userId, true, true, presenceText, presenceImage, presenceLayout, null, callButton);
}
}
