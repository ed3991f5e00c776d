/*
 * Builds Material chips for chat or meeting participants and adds them to a ChipGroup. The public
 * overloads all call one private addChip. It finds the contact by jabber ID, else by a passed
 * Contact, else by user ID, in that order. It sets the chip text with an optional admin suffix and
 * gives the chip a round icon, either the contact's center-cropped photo or a generated initials
 * bitmap. The jabber ID "ALL" stands for everyone and gets the localized all-message text and a
 * group image. getNameWithRole builds the admin suffix and isNameAdmin detects it.
 */
package quatezo.android.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Resources.Theme;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipDrawable;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.shape.CornerFamily;
import com.google.android.material.shape.ShapeAppearanceModel;

import quatezo.android.app.MobileClientApp;
import quatezo.android.app.commmuni5.R;
import quatezo.android.datamodel.Contact;
import quatezo.android.datamodel.Data;
import quatezo.android.service.Utility;

public class ChipGroupUtilities {
    /**
     * Identifies the participant by the given contact object, with no jabber ID or user ID, and
     * never uses the meeting-video layout.
     */
    public static Chip addChipToGroup(Activity activity, ChipGroup cg, String participantName, Object contact, ImageView iv, boolean addCloseButton, final ChipGroupClassListener cgcl, boolean isAdmin, boolean isOwner) {
        return addChip(activity, cg, participantName, null, null, contact, addCloseButton, cgcl, isAdmin, isOwner, false);
    }

    /**
     * Identifies the participant by jabber ID; the chip text comes from the address-book contact,
     * or the everyone text for "ALL".
     */
    public static Chip addChipToGroup(Activity activity, ChipGroup cg, String jabberID, boolean addCloseButton, ChipGroupClassListener cgcl, boolean isAdmin, boolean isOwner, boolean isMeetingVideo) {
        return addChip(activity, cg, null, null, jabberID, null, addCloseButton, cgcl, isAdmin, isOwner, isMeetingVideo);
    }

    /**
     * Looks the contact up by user ID; the chip text comes from participantName, not from the
     * contact.
     */
    public static Chip addChip(Activity activity, ChipGroup cg, String participantName, String participantUserId, boolean addCloseButton, ChipGroupClassListener cgcl, boolean isAdmin, boolean isOwner) {
        return addChip(activity, cg, participantName, participantUserId, null, null, addCloseButton, cgcl, isAdmin, isOwner, false);
    }

    /**
     * Same path as the jabber-ID addChipToGroup overload; the two are interchangeable.
     */
    public static Chip addChip(Activity activity, ChipGroup cg, String jabberID, boolean addCloseButton, ChipGroupClassListener cgcl, boolean isAdmin, boolean isOwner, boolean isMeetingVideo) {
        return addChip(activity, cg, null, null, jabberID, null, addCloseButton, cgcl, isAdmin, isOwner, isMeetingVideo);
    }

    private static Chip addChip(Activity activity, ChipGroup cg, String participantName, String participantUserId, String jabberID, Object contact, boolean addCloseButton, final ChipGroupClassListener cgcl, boolean isAdmin, boolean isOwner, boolean isMeetingVideo) {
        final ChipGroup cgFinal = cg;
        Chip chipSelectedUser = new Chip(cg.getContext());
        chipSelectedUser.setChipDrawable(ChipDrawable.createFromResource(cg.getContext(), R.xml.chip));
        chipSelectedUser.setCheckable(false);

        if (isMeetingVideo) {
            chipSelectedUser.setWidth(4000); //This value will not work if the display size is bigger than 4000. FIXME: Find a better way to set the width of the user profile icon.
            chipSelectedUser.setShapeAppearanceModel(new ShapeAppearanceModel().toBuilder()
                    .setAllCorners(CornerFamily.CUT, 0)
                    .build());
            chipSelectedUser.setChipStrokeColorResource(R.color.darker_grey);
            chipSelectedUser.setChipBackgroundColorResource(R.color.darker_grey);
        }

        // Initial text; the jabber-ID branch below overwrites it with the contact's name or the
        // everyone text.
        chipSelectedUser.setText(getNameWithRole(participantName, isAdmin));
        if (activity != null) {
            TypedValue textColor = new TypedValue();
            Theme theme = activity.getTheme();
            // Applies the theme's main text color only when the attribute resolves; with a null
            // activity the chip keeps its drawable's default.
            if (theme.resolveAttribute(R.attr.myThemeMainTextColor, textColor, true)) {
                chipSelectedUser.setTextColor(textColor.data);
            }
        }
        Bitmap profileIcon;
        Contact chip_contact;

        if (jabberID != null) {
            chip_contact = Data.getAddressBook().getContactByJabberId(jabberID);
            chipSelectedUser.setTag(jabberID);
            String everyone = MobileClientApp.getInstance().getString(R.string.chat_all_message);
            // For "ALL", shows the localized everyone text; otherwise shows the address-book full
            // name plus the admin suffix when isAdmin is set.
            chipSelectedUser.setText(jabberID.equals("ALL") ? everyone : getNameWithRole(chip_contact.getFullName(), isAdmin));
        }else if(contact != null) {
            chip_contact = (Contact) contact;
        }else {
            chip_contact = Data.getAddressBook().getContactByUserId(participantUserId);
        }
        // Replaces the jabber-ID tag set above, so a caller reading the chip's tag gets the
        // Contact in every path.
        chipSelectedUser.setTag(chip_contact);

        // "ALL" and contacts without a photo get a generated initials icon; all others use their
        // photo.
        if ((jabberID != null && jabberID.equals("ALL")) || chip_contact.getImageBitmap() == null) {
            TextView tv_initials = new TextView(chipSelectedUser.getContext());
            tv_initials.setTextColor(Color.WHITE);
            tv_initials.setGravity(Gravity.CENTER_HORIZONTAL);
            tv_initials.setText((jabberID != null && jabberID.equals("ALL"))? "ALL" : chip_contact.getInitials());
            tv_initials.setBackgroundResource((jabberID != null && jabberID.equals("ALL")) ? R.color.app_blue_dark : chip_contact.getInititialsBackgroundResource());
            // Create the profile image icon for the user group chat/meeting video
            int profileImageDim = 160;
            int fontDim = isMeetingVideo ? 24 : 28;
            int bkDim = isMeetingVideo ? 171 : 200;
            profileIcon = Utility.getBitmapFromTextView(tv_initials, profileImageDim, bkDim, fontDim);
        } else {
            Bitmap bitmp = chip_contact.getImageBitmap();
            // Center-crops the photo to a square of the shorter side: a 300x200 photo gives dim
            // 200, x offset 50, y offset 0.
            int dim = bitmp.getWidth() > bitmp.getHeight() ? bitmp.getHeight() : bitmp.getWidth();
            profileIcon = Bitmap.createBitmap(bitmp,
                    (bitmp.getWidth() > bitmp.getHeight()) ? (bitmp.getWidth() - bitmp.getHeight()) / 2 : 0,
                    (bitmp.getWidth() > bitmp.getHeight()) ? 0 : (bitmp.getHeight() - bitmp.getWidth()) / 2,
                    dim,
                    dim);
        }
        // A mutable ARGB_8888 copy of the icon is what RoundedBitmapDrawable draws below.
        Bitmap mutableProfileIcon = profileIcon.copy(Bitmap.Config.ARGB_8888, true);

        if (jabberID != null && jabberID.equals("ALL")) {
            // For "ALL" the generated initials bitmap is replaced by the group profile image
            // resource.
            mutableProfileIcon = BitmapFactory.decodeResource(MobileClientApp.getInstance().getResources(), R.drawable.group_profile_image);
        }

        RoundedBitmapDrawable roundedDrawable = RoundedBitmapDrawableFactory.create(MobileClientApp.getInstance().getResources(), mutableProfileIcon);
        // A radius of half the width turns a square bitmap, such as the cropped photo, into a
        // circle.
        roundedDrawable.setCornerRadius(mutableProfileIcon.getWidth() * 0.5f);
        chipSelectedUser.setChipIcon(roundedDrawable);

        if (addCloseButton) {
            chipSelectedUser.setOnCloseIconClickListener(new View.OnClickListener() {
                @SuppressLint("RestrictedApi")
                @Override
                public void onClick(View v) {
                    // Only reports the click; removing the chip from the group is left to the
                    // listener.
                    cgcl.onChipRemoved(cgFinal, chipSelectedUser);
                }
            });
        } else
            chipSelectedUser.setCloseIconVisible(false);

        if (isOwner) {
            // Runs after the meeting-video styling, so an owner's light grey background replaces
            // the darker grey.
            chipSelectedUser.setChipBackgroundColor(AppCompatResources.getColorStateList(chipSelectedUser.getContext(), R.color.light_grey));
        }

        cg.addView(chipSelectedUser);

        return chipSelectedUser;
    }

    /**
     * "Ann" with isAdmin true becomes "Ann - " followed by the localized admin label; with false
     * the name is returned unchanged.
     */
    public static String getNameWithRole(String jid, boolean isAdmin) {
        String admin = MobileClientApp.getInstance().getString(R.string.meeting_admin_label);
        return jid + (isAdmin? (" - " + admin) : "");
    }

    public static boolean isNameAdmin(String name) {
        String admin = MobileClientApp.getInstance().getString(R.string.meeting_admin_label);
        // Matches the " - label" suffix that getNameWithRole appends, so that method's admin
        // output tests true.
        return name.endsWith("- " + admin);
    }
}
