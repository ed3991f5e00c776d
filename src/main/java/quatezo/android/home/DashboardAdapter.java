/*
 * Grid adapter that turns a list of DashboardItem objects into tiles for the draggable dynamic
 * grid, with one layout per item type: add, speed dial or contact. getView inflates a tile or
 * recycles one and keeps an ItemViewHolder in the tile's tag. The holder caches the child views
 * for its type, and build binds the item's text, picture, click handling and presence on every
 * call. Tapping a tile's picture places a call to the speed dial number or to the contact's first
 * matching phone number. When the list ends with an ADD tile, addItem keeps that tile at the end,
 * and updateContent only redraws the tiles.
 */
package quatezo.android.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.ModuleManager;
import quatezo.android.app.UserInfo;
import quatezo.android.app.commmuni5.R;
import quatezo.android.contacts.ContactsUtility;
import quatezo.android.datamodel.Contact;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.PhoneNumber;
import quatezo.android.datamodel.Speeddial;

import org.askerov.dynamicgrid.BaseDynamicGridAdapter;

/**
 * This class provides a grid adapter
 */

public class DashboardAdapter extends BaseDynamicGridAdapter 
{
    final static String LOG_TAG = DashboardAdapter.class.getSimpleName();
  
    /**
     * Items must be DashboardItem instances, because getView and addItem cast each entry to
     * DashboardItem. The column count is passed on to the base grid adapter.
     */
    public DashboardAdapter(Context context, List<DashboardItem> items, int columnCount) {
        super(context, items, columnCount);
    }
  
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        DashboardItem item = (DashboardItem) getItem(position);
        
        // A recycled view can be reused only when its holder was built for the same item type,
        // because the holder looks up only the child views of that type's layout. For example, a
        // speed dial tile reused for a contact would leave titleText null, so such a view is
        // dropped and a fresh one is inflated.
        if (convertView != null) 
        {
            ItemViewHolder tmpHolder = (ItemViewHolder) convertView.getTag();
            
            if (tmpHolder.itemType != item.getType())
            {
                convertView = null;
            }
        }
        
        ItemViewHolder holder;
        View grid;
      
        if (convertView == null)
        {
            // The layout is chosen by item type, and any type that is neither ADD nor SPEEDDIAL
            // gets the contact layout.
            if (item.isAdd())
            {
                grid = LayoutInflater.from(getContext()).inflate(R.layout.homescreengridadd, null);
            }
            else if (item.isSpeedDial())
            {
                grid = LayoutInflater.from(getContext()).inflate(R.layout.homescreengridspeeddial, null);
            }
            else
            {
                grid = LayoutInflater.from(getContext()).inflate(R.layout.homescreengridlayout, null);
            }
            
            // The holder is stored as the view's tag so that a later recycle can read its type and
            // reuse its cached child views.
            holder = new ItemViewHolder(grid, item.getType());
            grid.setTag(holder);
        }
        else 
        {
            grid = convertView;
            holder = (ItemViewHolder) grid.getTag();
        }
      
        // Binding runs on every call, for new and recycled tiles alike, so tags and listeners
        // always match the item at this position.
        holder.build(item);
        return grid;
    }
  
    /**
     * Replaces the whole backing list and redraws, so the ADD tile is present only if the given
     * list contains it.
     */
    public void updateList(List<DashboardItem> items) 
    {
        set(items);
        notifyDataSetChanged();
    }
    
    /**
     * Leaves the items untouched and only forces every visible tile to rebind, which refreshes
     * contact pictures and presence through build.
     */
    public void updateContent()
    {
        ClientLog.d(LOG_TAG, "updateContent");

        notifyDataSetChanged();
    }
    
    /**
     * Adds an item that can later be dragged and dropped. The item is added before the ADD item (and after all others).
     * 
     * @param item
     */
    public void addItem(DashboardItem item)
    {
        // the 'ADD' item will be still last, so it must be kept track of.
        
        boolean noAdd = false;
        // Example: items [A, B, ADD] give index 2, so ADD is removed, X is appended and a new ADD
        // is appended, giving [A, B, X, ADD]. An empty list gives index -1, nothing is removed and
        // the result is [X] with no ADD tile. If the last item is not ADD, X is simply appended.
        int index = getItems().size() - 1;
        DashboardItem itemAdd = null;
        
        if (index >= 0)
        {
            itemAdd = (DashboardItem) getItem(index);
            
            if (itemAdd.isAdd())
            {
                remove(itemAdd);
                noAdd = true;
            }
        }
        
        add(item);
        
        if (noAdd)
        {
            // A new ADD instance is appended rather than the removed one, since getView and build
            // look only at its type.
            add(new DashboardItemAdd());
        }
        
        notifyDataSetChanged();
    }
  
    /**
     * Caches the child views of one tile. Which fields are set depends on itemType, and the fields
     * for other types stay null.
     */
    private class ItemViewHolder 
    {
        private DashboardItem.Type itemType;
        private TextView titleText;
        private ImageView image;
        private TextView name; // name of speeddial
        private TextView number; // number of speeddial
        private TextView contactNumberType;
        private View homeContactPresenceStatus;
        private ImageView contactPresenceImage;
        private TextView contactPresenceText;
        private ImageView contactDial;
        
        /**
         * For ADD nothing is looked up, because build returns before touching any view. The
         * contact and speed dial layouts both expose their picture under the same id.
         */
        private ItemViewHolder(View view, DashboardItem.Type type)
        {
            itemType = type;
            
            if (type == DashboardItem.Type.CONTACT)
            {
                titleText = (TextView) view.findViewById(R.id.homeContactName);
                image = (ImageView) view.findViewById(R.id.homeContactListImage);
                contactNumberType = (TextView) view.findViewById(R.id.homeContactType);
                homeContactPresenceStatus = view.findViewById(R.id.homeContactPresenceStatus);
                contactPresenceImage = (ImageView) view.findViewById(R.id.contactPresenceImage);
                contactPresenceText = (TextView) view.findViewById(R.id.contactPresenceText);
                contactDial = (ImageView) view.findViewById(R.id.homeContactDial);
            }
            else if (type == DashboardItem.Type.SPEEDDIAL)
            {
                name = (TextView) view.findViewById(R.id.name);
                number = (TextView) view.findViewById(R.id.number);
                image = (ImageView) view.findViewById(R.id.homeContactListImage);
            }
        }
        
        /**
         * This method fills the data from the passed DashboardItem.
         * 
         * @param item
         */
        void build(DashboardItem item) 
        {
            // ADD tiles show only their static layout, and a tap on them is handled by the grid's
            // item click listener in DashboardFragment.
            if (item.isAdd())
            {
                return;
            }
      
            if (item.isSpeedDial())
            {
                Speeddial speeddial = ((DashboardItemSpeeddial) item).getSpeeddial();
                
                name.setText(speeddial.getName());
                number.setText(speeddial.getNumber());
                // The number is kept as the image tag so that the click listener, which is
                // recreated on each bind, dials whatever this tile shows at the moment.
                image.setTag(speeddial.getNumber());
                
                image.setOnClickListener(new View.OnClickListener() 
                {
                    @Override
                    public void onClick(View v) 
                    {
                        String tagNumber = (String) v.getTag();
                      
                        // An empty number shows a toast instead of dialling, and speed dials pass
                        // true as the second placeCall argument.
                        if (tagNumber.length() > 0)
                        {
                            ModuleManager.getModuleManager().getDialerInterface().placeCall(tagNumber, true);
                        }
                        else
                        {
                            Toast.makeText(MobileClientApp.getInstance(), "No Number to dial", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
            else
            {
                Contact contact = ((DashboardItemContact) item).getContact();

                titleText.setText(contact.getFullName());
                
                // Phone numbers are filtered by the type code passed in, and the label shown is
                // that of the first match, or empty when there is none.
                List<PhoneNumber> phoneNumberList = contact.getPhoneNumbers(new int[] {100});
                String numberType = phoneNumberList.size() > 0 ? phoneNumberList.get(0).getLanguageString() : "";
                
                contactNumberType.setText(numberType);
                // Pictures come from the shared contact image store, keyed by the contact's
                // bookId.
                Bitmap bitmap = Data.getContactImageStore().getBitmap(contact.bookId);

                if (bitmap != null) 
                {
                    image.setImageBitmap(bitmap);
                } 
                else 
                {
                    // set default image
                    if (!contact.isLocal() && contact.hasPicture() && !contact.isPictureUpToDate())
                    {
                        // A download is queued only for a non-local contact whose picture exists
                        // but is not up to date, and only while the network is available. Every
                        // tile without a cached bitmap shows the default picture in the meantime.
                        if (UserInfo.isNetworkAvailable(MobileClientApp.sMainActivity))
                        {
                            // bitmap != null will not pass here for this method.
                            Data.getContactImageStore().queueImageRequest(contact.bookId);
                        }
                    }
                    
                    image.setImageResource(R.drawable.user_profile_image);
                }
                
                // The whole item is stored as the tag so that the listener reads the contact at
                // click time instead of capturing it.
                image.setTag(item);
                
                image.setOnClickListener(new View.OnClickListener() 
                {
                    @Override
                    public void onClick(View v) 
                    {
                        DashboardItem item = (DashboardItem) v.getTag();
                        String number = "";
                      
                        boolean directDial = false;
                        
                        if (item.isContact())
                        {
                            // The number is looked up again at click time with the same filter as
                            // the label, so it reflects the contact's current numbers.
                            List<PhoneNumber> phoneNumberList = ((DashboardItemContact) item).getContact().getPhoneNumbers(new int[] {100});
                            
                            if (phoneNumberList.size() > 0)
                            {
                                number = phoneNumberList.get(0).number;
                            }
                            
                            // Contacts are dialled with false as the second placeCall argument,
                            // while speed dials use true.
                            directDial = false;
                        }
                        else if (item.isSpeedDial())
                        {
                            number = ((DashboardItemSpeeddial) item).getSpeeddial().getNumber();
                            directDial = true;
                        }
                        
                        // TODO: currently no verify if number is valid
                        if (number.length() > 0)
                        {
                            ModuleManager.getModuleManager().getDialerInterface().placeCall(number, directDial);
                        }
                        else
                        {
                            Toast.makeText(MobileClientApp.getInstance(), "No Number to dial", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
          
                // presence
                ContactsUtility.updatePresenceViews(contact.userId, true, true, contactPresenceText, 
                                                    contactPresenceImage, homeContactPresenceStatus, 
                                                    null, contactDial);
            }
      }
    }
}
