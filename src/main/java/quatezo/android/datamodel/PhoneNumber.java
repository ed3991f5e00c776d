/*
 * Models one contact number or e-mail address with an integer type code, and maps that code to
 * three string forms: its sTypeList key, a favorite-number token and a localized label. Codes are
 * grouped by hundreds (business, mobile, home, fax, extension and IP, e-mail), and a trailing
 * digit marks second or third entries. The static helpers return the fixed set of dialable types
 * as a list or as an int array.
 */
package quatezo.android.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import quatezo.android.app.MobileClientApp;
import quatezo.android.app.commmuni5.R;

public class PhoneNumber
{
    public static final int TYPE_BUSINESS_PHONE = 100;
    public static final int TYPE_BUSINESS_PHONE2 = 101;
    public static final int TYPE_MOBILE_PHONE = 200;
    public static final int TYPE_MOBILE_PHONE2 = 201;
    public static final int TYPE_HOME_PHONE = 300;
    public static final int TYPE_HOME_PHONE2 = 301;
    public static final int TYPE_FAX = 400;
    public static final int TYPE_BUSINESS_FAX = 401;
    public static final int TYPE_HOME_FAX = 402;
    public static final int TYPE_EXTENSION = 500;
    public static final int TYPE_IP_PHONE = 501;
    public static final int TYPE_EMAIL = 900;
    public static final int TYPE_EMAIL2 = 901;
    public static final int TYPE_EMAIL3 = 902;
    /**
     * TYPE_OTHER has no sTypeList key, so getTypeString returns an empty string for it.
     */
    public static final int TYPE_OTHER = 999;

    /**
     * Maps string keys to type codes. If a code were ever stored under two keys, the key
     * getTypeString returns would depend on HashMap order.
     */
    public static final HashMap<String, Integer> sTypeList = new HashMap<>();

    static
    {
        sTypeList.put("businessPhone", TYPE_BUSINESS_PHONE);
        sTypeList.put("businessPhone2", TYPE_BUSINESS_PHONE2);
        sTypeList.put("mobilePhone", TYPE_MOBILE_PHONE);
        sTypeList.put("mobilePhone2", TYPE_MOBILE_PHONE2);
        sTypeList.put("homePhone", TYPE_HOME_PHONE);
        sTypeList.put("homePhone2", TYPE_HOME_PHONE2);
        sTypeList.put("fax", TYPE_FAX);
        sTypeList.put("businessFax", TYPE_BUSINESS_FAX);
        sTypeList.put("homeFax", TYPE_HOME_FAX);
        sTypeList.put("extension", TYPE_EXTENSION);
        sTypeList.put("ipPhone", TYPE_IP_PHONE);
        sTypeList.put("email", TYPE_EMAIL);
        sTypeList.put("email2", TYPE_EMAIL2);
        sTypeList.put("email3", TYPE_EMAIL3);
    }

    public int contactId;
    public String number;
    /**
     * Defaults to 0 when not set, which matches no constant.
     */
    public int type;
    public int id;

    public PhoneNumber()
    {
        // type stays 0 here, so getLanguageString gives the unknown-contact label and
        // getFavoriteNumberString gives an empty string.
        number = "";
    }

    public PhoneNumber(String number)
    {
        this.number = number;
    }

    public PhoneNumber(String number, int type)
    {
        this.number = number;
        this.type = type;
    }

    public void copy(PhoneNumber source)
    {
        // Copies contactId, number and type but leaves this object's id unchanged.
        this.contactId = source.contactId;
        this.number = source.number;
        this.type = source.type;
    }

    public String getTypeString()
    {
        // Reverse lookup by linear scan. The Integer value is unboxed for the comparison, so codes
        // compare by value, and an empty string is returned when no key maps to the type.
        for (Map.Entry<String, Integer> typeMapping : sTypeList.entrySet())
        {
            if (typeMapping.getValue() == type)
            {
                return typeMapping.getKey();
            }
        }
        return "";
    }

    public String getFavoriteNumberString()
    {
        // Only the seven dialable types have tokens; fax, IP phone, e-mail and other types give an
        // empty string.
        switch (type)
        {
            case TYPE_BUSINESS_PHONE:
                return "BUSINESS";
            case TYPE_BUSINESS_PHONE2:
                return "SECOND_BUSINESS";
            case TYPE_MOBILE_PHONE:
                return "MOBILE";
            case TYPE_MOBILE_PHONE2:
                return "SECOND_MOBILE";
            case TYPE_HOME_PHONE:
                return "HOME";
            case TYPE_HOME_PHONE2:
                return "SECOND_HOME";
            case TYPE_EXTENSION:
                return "EXTENSION";
            default:
                return "";
        }
    }

    public static int getFavoriteNumberType(String favoriteNumber)
    {
        // Inverse of getFavoriteNumberString. Any unrecognised token, the empty string included,
        // yields the business type, and a null argument throws NullPointerException. A round trip
        // keeps the seven dialable types but turns TYPE_FAX, for example, into
        // TYPE_BUSINESS_PHONE.
        if (favoriteNumber.equals("BUSINESS"))
        {
            return PhoneNumber.TYPE_BUSINESS_PHONE;
        }
        else if (favoriteNumber.equals("SECOND_BUSINESS"))
        {
            return PhoneNumber.TYPE_BUSINESS_PHONE2;
        }
        else if (favoriteNumber.equals("MOBILE"))
        {
            return PhoneNumber.TYPE_MOBILE_PHONE;
        }
        else if (favoriteNumber.equals("SECOND_MOBILE"))
        {
            return PhoneNumber.TYPE_MOBILE_PHONE2;
        }
        else if (favoriteNumber.equals("HOME"))
        {
            return PhoneNumber.TYPE_HOME_PHONE;
        }
        else if (favoriteNumber.equals("SECOND_HOME"))
        {
            return PhoneNumber.TYPE_HOME_PHONE2;
        }
        else if (favoriteNumber.equals("EXTENSION"))
        {
            return PhoneNumber.TYPE_EXTENSION;
        }
        else
        {
            return PhoneNumber.TYPE_BUSINESS_PHONE;
        }
    }

    public String getLanguageString()
    {
        // Second entries reuse the base label with " 2" appended. The three fax types share one
        // label, as do the three e-mail types, and IP phone and any other code fall through to the
        // unknown label.
        switch (type)
        {
            case TYPE_BUSINESS_PHONE:
                return MobileClientApp.getInstance().getString(R.string.contact_number_type_office);
            case TYPE_BUSINESS_PHONE2:
                return MobileClientApp.getInstance().getString(R.string.contact_number_type_office) + " 2";
            case TYPE_MOBILE_PHONE:
                return MobileClientApp.getInstance().getString(R.string.contact_number_type_mobile);
            case TYPE_MOBILE_PHONE2:
                return MobileClientApp.getInstance().getString(R.string.contact_number_type_mobile) + " 2";
            case TYPE_HOME_PHONE:
                return MobileClientApp.getInstance().getString(R.string.contact_number_type_home);
            case TYPE_HOME_PHONE2:
                return MobileClientApp.getInstance().getString(R.string.contact_number_type_home) + " 2";
            case TYPE_FAX:
            case TYPE_BUSINESS_FAX:
            case TYPE_HOME_FAX:
                return MobileClientApp.getInstance().getString(R.string.fax_number);
            case TYPE_EXTENSION:
                return MobileClientApp.getInstance().getString(R.string.contact_number_type_internal);
            case TYPE_EMAIL:
            case TYPE_EMAIL2:
            case TYPE_EMAIL3:
                return MobileClientApp.getInstance().getString(R.string.email);
            default:
                return MobileClientApp.getInstance().getString(R.string.contact_unknown);
        }
    }

    public static ArrayList<Integer> getDialableNumberTypes()
    {
        // A new list is built on each call, so callers may change it; the order is business,
        // business 2, home, home 2, mobile, mobile 2, extension.
        return new ArrayList<>(Arrays.asList(TYPE_BUSINESS_PHONE, TYPE_BUSINESS_PHONE2, TYPE_HOME_PHONE, TYPE_HOME_PHONE2, TYPE_MOBILE_PHONE, TYPE_MOBILE_PHONE2, TYPE_EXTENSION));
    }

    public static int[] getDialableNumberTypesArray()
    {
        // The same seven types are unboxed into an int array in the same order.
        ArrayList<Integer> list = getDialableNumberTypes();
        int[] types = new int[list.size()];

        for (int i = 0; i < list.size(); i++)
        {
            types[i] = list.get(i);
        }

        return types;
    }
}
