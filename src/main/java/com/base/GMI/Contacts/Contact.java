/*
 * Models a contact as a Json type that implements DatabaseOperation, with non-static inner classes
 * for the raw contact, the name, the nickname and per-kind data rows such as phone, email and
 * postal. Each data class except RawContact extends BaseData, and all of them expose set,
 * parseJson, getJson and insert, update and delete methods that return
 * ContentProviderOperation.Builder. Contact's own insert, update and delete return lists of
 * ContentProviderOperation. Every constructor and method throws a RuntimeException with the
 * message "Stub!". An inner instance needs an enclosing Contact, and Contact's constructor throws,
 * so none can be created; only the constants are usable.
 */
package com.base.GMI.Contacts;

import android.content.ContentProviderOperation;
import android.net.Uri;

import com.base.GMI.Interface.DatabaseOperation;
import com.base.GMI.json.Json;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * define a contact include basic information and more information(the contact data set):
 *
 *CommonDataKinds.Email
 *CommonDataKinds.Event
 *CommonDataKinds.GroupMembership
 *CommonDataKinds.Im
 *CommonDataKinds.Note
 *CommonDataKinds.Organization
 *CommonDataKinds.Phone
 *CommonDataKinds.Relation
 *CommonDataKinds.StructuredName
 *CommonDataKinds.StructuredPostal
 *CommonDataKinds.Website
 *SipAddress
 */
public class Contact extends Json implements DatabaseOperation{

    /**
     * Several nested classes redeclare a constant named ID. Inside those classes an unqualified ID
     * resolves to the nested constant and hides this one, although every one of them holds "id".
     */
    public static final String ID = "id";
    public static final String NICKNAME = "nickname";

    public static final String PHONE = "phone";
    public static final String EMAIL = "email";
    public static final String IM = "im";
    public static final String NOTE = "note";
    public static final String ORGANIZATION = "organization";
    /**
     * Unlike its neighbours, this value starts with an upper-case letter. Java String comparison
     * is case-sensitive, so it equals only "Relation" exactly.
     */
    public static final String RELATION = "Relation";
    public static final String SIPADDRESS = "sipaddress";
    public static final String WEBSITE = "website";
    public static final String EVENT = "event";
    public static final String GROUPMEMBERSHIP = "groupmembership";

    public static final String STRUCTUREDPOSTAL = "structuredpostal";
    public static final String STRUCTUREDNAME = "structuredname";
    public static final String RAW_CONTACT = "rawcontact";

    /**
     * This throws, so no Contact can exist. A subclass constructor runs this through super() and
     * fails the same way. With no enclosing Contact, none of the inner classes below can be
     * instantiated either.
     */
    public Contact() {
        throw new RuntimeException("Stub!");
    }

    /**
     * The add and clear methods come in pairs, one pair per data kind, and each add takes the
     * matching inner-class type. All of them throw before touching their argument, so passing null
     * or a duplicate changes nothing.
     */
    public void addEmail(EmailData emailData) {
        throw new RuntimeException("Stub!");
    }

    public void clearEmailArray() {
        throw new RuntimeException("Stub!");
    }

    public void addEvent(EventData eventData) {
        throw new RuntimeException("Stub!");
    }

    public void clearEventArray() {
        throw new RuntimeException("Stub!");
    }

    public void addGroup(GroupMembershipData groupData) {
        throw new RuntimeException("Stub!");
    }

    public void clearGroupArray() {
        throw new RuntimeException("Stub!");
    }

    public void addIm(ImData imData) {
        throw new RuntimeException("Stub!");
    }

    public void clearImArray() {
        throw new RuntimeException("Stub!");
    }

    public void addNote(NoteData noteData) {
        throw new RuntimeException("Stub!");
    }

    public void clearNoteArray() {
        throw new RuntimeException("Stub!");
    }

    public void addOrganization(OrganizationData organization) {
        throw new RuntimeException("Stub!");
    }

    public void clearOrganizationArray() {
        throw new RuntimeException("Stub!");
    }

    public void addPhone(PhoneData phoneData) {
        throw new RuntimeException("Stub!");
    }

    public void clearPhoneArray() {
        throw new RuntimeException("Stub!");
    }

    public void addRelation(RelationData relationData) {
        throw new RuntimeException("Stub!");
    }

    public void clearRelationArray() {
        throw new RuntimeException("Stub!");
    }

    public void addSip(SipData sipData) {
        throw new RuntimeException("Stub!");
    }

    public void clearSipArray() {
        throw new RuntimeException("Stub!");
    }

    public void addPostal(PostalData postalData) {
        throw new RuntimeException("Stub!");
    }

    public void clearPostalArray() {
        throw new RuntimeException("Stub!");
    }

    public void addWebsite(WebsiteData websiteData) {
        throw new RuntimeException("Stub!");
    }

    public void clearWebsiteArray() {
        throw new RuntimeException("Stub!");
    }

    /**
     * Unlike the pairs above, this clear has no matching add method in this class.
     */
    public void clearOpsArray() {
        throw new RuntimeException("Stub!");
    }

    /**
     * The contact id and primary flags are taken as int here, whereas BaseData keeps the raw
     * contact ID as a long.
     */
    public void setContactId(int contactId) {
        throw new RuntimeException("Stub!");

    }

    public void setIsPrimary(int isPrimary) {
        throw new RuntimeException("Stub!");
    }

    public void setIsSuperPrimary(int isSuperPrimary) {
        throw new RuntimeException("Stub!");
    }

    /**
     * The raw contact, the name and the nickname are set as single objects rather than added to a
     * collection. They are paired with the reset methods below instead of clear methods, and every
     * one of them throws.
     */
    public void setRawContact(RawContact rawContact) {
        throw new RuntimeException("Stub!");
    }

    public void setName(NameData name) {
        throw new RuntimeException("Stub!");
    }

    public void setNickName(NickNameData name) {
        throw new RuntimeException("Stub!");
    }

    public void resetRawContact() {
        throw new RuntimeException("Stub!");
    }

    public void resetName() {
        throw new RuntimeException("Stub!");
    }

    public void resetNickName() {
        throw new RuntimeException("Stub!");
    }

    @Override
    public JSONObject getJson(JSONObject json) {
        throw new RuntimeException("Stub!");
    }

    public JSONObject getOldJson() {
        throw new RuntimeException("Stub!");
    }

    @Override
    public String getJsonString(JSONObject json) {
        throw new RuntimeException("Stub!");
    }

    @Override
    public ArrayList<ContentProviderOperation> insert(JSONObject json){
        throw new RuntimeException("Stub!");
    }

    @Override
    public ArrayList<ContentProviderOperation> update(JSONObject json) {
        throw new RuntimeException("Stub!");
    }

    @Override
    public ArrayList<ContentProviderOperation> delete(JSONObject json) {
        throw new RuntimeException("Stub!");
    }

    /**
     * Abstract and non-static, shared by the per-kind data classes through its protected fields
     * and builder methods. Every subclass constructor runs this one first through the implicit
     * super() call. For example, new PhoneData() fails inside BaseData() before reaching its own
     * throw.
     */
    public abstract class BaseData {

        /**
         * Per-row state visible to subclasses. These fields would hold Java defaults, null or
         * zero, until set, but no instance can be constructed to observe them.
         */
        protected Uri mUri;
        protected long mId;
        protected long mRawContactID;
        /**
         * mVersion is an int, while update and delete below take version as a long. Passing this
         * field to them widens it without loss.
         */
        protected int mVersion;
        protected int mIsPrimary;
        protected int mIsSuperPrimary;
        protected String mMimeType;

        public BaseData() {
            throw new RuntimeException("Stub!");
        }

        public void setUri(Uri uri) {
            throw new RuntimeException("Stub!");
        }

        public void setMimeType(String mimeType) {
            throw new RuntimeException("Stub!");
        }

        public void setRawContactID(long rawContactID) {
            throw new RuntimeException("Stub!");
        }

        public void setId(long id) {
            throw new RuntimeException("Stub!");
        }

        public void setPrimary(int isPrimary) {
            throw new RuntimeException("Stub!");
        }

        public void setSuperPrimary(int isSuperPrimary) {
            throw new RuntimeException("Stub!");
        }

        public void setVersion(int version) {
            throw new RuntimeException("Stub!");
        }

        /**
         * insert takes the raw contact ID and primary flags but no row id; update and delete take
         * a row id and version instead. All three throw rather than return a builder.
         */
        public ContentProviderOperation.Builder insert(Uri uri, String mimeType, long rawContactID,
                int isPrimary, int isSuperPrimary) {
            throw new RuntimeException("Stub!");
        }

        public ContentProviderOperation.Builder update(Uri uri, String mimeType, long id,
                long version) {
            throw new RuntimeException("Stub!");
        }

        public ContentProviderOperation.Builder delete(Uri uri, String mimeType, long id,
                long version) {
            throw new RuntimeException("Stub!");
        }

    }

    /**
     * Does not extend BaseData, so it has none of the shared row fields. Its insert, update and
     * delete take no arguments, and like every member here they throw.
     */
    public class RawContact {

        public static final String ID = "id";
        public static final String VERSION = "version";
        public static final String STARRED = "starred";
        public static final String TIMES_CONTACTED = "timescontacted";
        /**
         * Some values do not spell out their constant names: LAST_TIME_CONTACTED holds
         * "lastcontacted" and SEND_TO_VOICEMAIL holds "voicemail". Code must match the values
         * exactly as written.
         */
        public static final String LAST_TIME_CONTACTED = "lastcontacted";
        public static final String CUSTOM_RINGTONE = "ringtone";
        public static final String SEND_TO_VOICEMAIL = "voicemail";
        public static final String DIRTY = "dirty";
        public static final String DELETE = "delete";
        public static final String ACCOUNT_TYPE = "accounttype";
        public static final String ACCOUNT_NAME = "accountname";
        public static final String SOURCE_ID = "sourceid";
        public static final String CONTACT_ID = "contactid";
        public static final String AGGREGATION_MODE = "aggregation";

        public RawContact() {
            throw new RuntimeException("Stub!");
        }

        /**
         * Returns a String, while the outer setContactId takes an int.
         */
        public String getContactId() {
            throw new RuntimeException("Stub!");
        }

        /**
         * Because the parameter is Object[], the compiler checks neither the count nor the types
         * of the values passed in. The same pattern is used by NameData, OrganizationData and
         * PostalData, while the other data classes take typed parameters.
         */
        public void set(Object[] param) {
            throw new RuntimeException("Stub!");
        }

        public void parseJson(JSONObject json) {
            throw new RuntimeException("Stub!");
        }

        public JSONObject getJson(JSONObject json) {
            throw new RuntimeException("Stub!");
        }

        public ContentProviderOperation.Builder insert() {
            throw new RuntimeException("Stub!");
        }

        public ContentProviderOperation.Builder update() {
            throw new RuntimeException("Stub!");
        }

        public ContentProviderOperation.Builder delete() {
            throw new RuntimeException("Stub!");
        }

    }


    /**
     * Inside this class its own ID constant hides Contact.ID, although both hold "id".
     */
    public class NameData extends BaseData {

        public static final String ID = "id";
        public static final String DISPLAY_NAME = "displayname";
        public static final String GIVEN_NAME = "givenname";
        public static final String FAMILY_NAME = "familyname";
        public static final String PREFIX = "prefix";
        public static final String MIDDLE_NAME = "middlename";
        public static final String SUFFIX = "suffix";
        public static final String PHONETIC_GIVEN_NAME = "phoneticgivenname";
        public static final String PHONETIC_MIDDLE_NAME = "phoneticmiddlename";
        public static final String PHONETIC_FAMILY_NAME = "phoneticfamilyname";

        public NameData() {
            throw new RuntimeException("Stub!");
        }

        public String getDisplayName() {
            throw new RuntimeException("Stub!");
        }

        public void set(Object[] param) {
            throw new RuntimeException("Stub!");
        }

        public void parseJson(JSONObject json) {
            throw new RuntimeException("Stub!");
        }

        public JSONObject getJson(JSONObject json) {
            throw new RuntimeException("Stub!");
        }

        /**
         * These take only the raw contact ID and flags, and update and delete take only a row id.
         * Their parameter lists differ from BaseData's insert, update and delete, so they are
         * overloads, not overrides, and both sets of versions stay callable.
         */
        public ContentProviderOperation.Builder insert(long rawContactID, int isPrimary,
                int isSuperPrimary) {
            throw new RuntimeException("Stub!");
        }

        public ContentProviderOperation.Builder update(long id) {
            throw new RuntimeException("Stub!");
        }

        public ContentProviderOperation.Builder delete(long id) {
            throw new RuntimeException("Stub!");
        }

    }

    public class NickNameData extends BaseData {

        public static final String ID = "id";
        public static final String NAME = "name";
        public static final String TYPE = "type";
        public static final String LABEL = "label";

        public NickNameData() {
            throw new RuntimeException("Stub!");
        }

        /**
         * Unlike NameData, set here has typed parameters: a long id and three Strings, with type
         * passed as text.
         */
        public void set(long id, String name, String type, String label) {
            throw new RuntimeException("Stub!");
        }

        public void parseJson(JSONObject json) {
            throw new RuntimeException("Stub!");
        }

        public JSONObject getJson(JSONObject json) {
            throw new RuntimeException("Stub!");
        }

        public ContentProviderOperation.Builder insert(long rawContactID, int isPrimary,
                int isSuperPrimary) {
            throw new RuntimeException("Stub!");
        }

        public ContentProviderOperation.Builder update(long id) {
            throw new RuntimeException("Stub!");
        }

        public ContentProviderOperation.Builder delete(long id) {
            throw new RuntimeException("Stub!");
        }

    }

    /**
     * The keys carry a PHONE_ prefix, so they do not collide with Contact.PHONE; the id key still
     * holds "id".
     */
    public class PhoneData extends BaseData{

        public static final String PHONE_ID = "id";
        public static final String PHONE_NUMBER = "number";
        public static final String PHONE_TYPE = "type";
        public static final String PHONE_LABEL = "label";
        public static final String PHONE_ACCOUNT = "account";

        public PhoneData() {
            throw new RuntimeException("Stub!");
        }

        public String getNumber() {
            throw new RuntimeException("Stub!");
        }

        /**
         * Returns an int, while set takes the type as a String.
         */
        public int getType() {
            throw new RuntimeException("Stub!");
        }

        /**
         * Five parameters, one more than EmailData's set: the extra one is account, matching
         * PHONE_ACCOUNT.
         */
        public void set(long id, String data, String type, String label, String account) {
            throw new RuntimeException("Stub!");
        }

        public JSONObject getJson(JSONObject json) {
            throw new RuntimeException("Stub!");
        }

        public void parseJson(JSONObject json) {
            throw new RuntimeException("Stub!");
        }

        public ContentProviderOperation.Builder insert(long rawContactID, int isPrimary, int isSuperPrimary) {
            throw new RuntimeException("Stub!");
        }

        public ContentProviderOperation.Builder update(long id) {
            throw new RuntimeException("Stub!");
        }

        public ContentProviderOperation.Builder delete(long id) {
            throw new RuntimeException("Stub!");
        }

    }

    public class EmailData extends BaseData{

        public static final String EMAIL_ID = "id";
        public static final String EMAIL_ADDRESS = "address";
        public static final String EMAIL_TYPE = "type";
        public static final String EMAIL_LABEL = "label";

        public EmailData() {
            throw new RuntimeException("Stub!");
        }

        public String getAddress() {
            throw new RuntimeException("Stub!");
        }

        /**
         * As in PhoneData, getType returns an int while set takes type as a String.
         */
        public int getType() {
            throw new RuntimeException("Stub!");
        }

        public void set(long id, String address, String type, String label) {
            throw new RuntimeException("Stub!");
        }

        public JSONObject getJson(JSONObject json) {
            throw new RuntimeException("Stub!");
        }

        public void parseJson(JSONObject json) {
            throw new RuntimeException("Stub!");
        }

        public ContentProviderOperation.Builder insert(long rawContactID, int isPrimary, int isSuperPrimary) {
            throw new RuntimeException("Stub!");
        }

        public ContentProviderOperation.Builder update(long id) {
            throw new RuntimeException("Stub!");
        }

        public ContentProviderOperation.Builder delete(long id) {
            throw new RuntimeException("Stub!");
        }

    }

    /**
     * Adds protocol and custom-protocol keys beyond type and label, which is why set takes six
     * parameters.
     */
    public class ImData extends BaseData {

        public static final String IM_ID = "id";
        public static final String IM_DATA = "data";
        public static final String IM_TYPE = "type";
        public static final String IM_LABEL = "label";
        public static final String IM_PROTOCOL = "protocol";
        public static final String IM_CUSTOM_PROTOCOL = "customprotocol";

        public ImData() {
            throw new RuntimeException("Stub!");
        }

        public void set(long id, String data, String type, String label, String protocol,
                String customProtocol) {
            throw new RuntimeException("Stub!");
        }

        public void parseJson(JSONObject json) {
            throw new RuntimeException("Stub!");
        }

        public JSONObject getJson(JSONObject json) {
            throw new RuntimeException("Stub!");
        }

        public ContentProviderOperation.Builder insert(long rawContactID, int isPrimary,
                int isSuperPrimary) {
            throw new RuntimeException("Stub!");
        }

        public ContentProviderOperation.Builder update(long id) {
            throw new RuntimeException("Stub!");
        }

        public ContentProviderOperation.Builder delete(long id) {
            throw new RuntimeException("Stub!");
        }

    }

    public class NoteData extends BaseData {

        public static final String ID = "id";
        public static final String NOTE = "note";

        public NoteData() {
            throw new RuntimeException("Stub!");
        }

        /**
         * Takes only a row id and the note text, with no type or label.
         */
        public void set(long id, String note) {
            throw new RuntimeException("Stub!");
        }

        public JSONObject getJson(JSONObject json) {
            throw new RuntimeException("Stub!");
        }

        public void parseJson(JSONObject json) {
            throw new RuntimeException("Stub!");
        }

        public ContentProviderOperation.Builder insert(long rawContactID, int isPrimary,
                int isSuperPrimary) {
            throw new RuntimeException("Stub!");
        }

        public ContentProviderOperation.Builder update(long id) {
            throw new RuntimeException("Stub!");
        }

        public ContentProviderOperation.Builder delete(long id) {
            throw new RuntimeException("Stub!");
        }

    }

    /**
     * Eleven keys, more than any other data class here, which is why set takes an untyped Object[]
     * rather than a parameter per key.
     */
    public class OrganizationData extends BaseData {

        public static final String ID = "id";
        public static final String TYPE = "type";
        public static final String LABEL = "label";
        public static final String COMPANY = "company";
        public static final String TITLE = "title";
        public static final String DEPARTMENT = "department";
        public static final String JOB_DESCRIPTION = "jobdescription";
        public static final String SYMBOL = "symbol";
        public static final String PHONETIC_NAME = "phoneticname";
        public static final String OFFICE_LOCATION = "officelocation";
        public static final String PHONETIC_NAME_STYLE = "phoneticnamestyle";

        public OrganizationData() {
            throw new RuntimeException("Stub!");
        }

        public void set(Object[] param) {
            throw new RuntimeException("Stub!");
        }

        public void parseJson(JSONObject json) {
            throw new RuntimeException("Stub!");
        }

        public JSONObject getJson(JSONObject json) {
            throw new RuntimeException("Stub!");
        }

        public ContentProviderOperation.Builder insert(long rawContactID, int isPrimary,
                int isSuperPrimary) {
            throw new RuntimeException("Stub!");
        }

        public ContentProviderOperation.Builder update(long id) {
            throw new RuntimeException("Stub!");
        }

        public ContentProviderOperation.Builder delete(long id) {
            throw new RuntimeException("Stub!");
        }

    }

    public class PostalData extends BaseData {

        public static final String POSTAL_ID = "id";
        public static final String POSTAL_TYPE = "type";
        public static final String POSTAL_LABEL = "label";
        /**
         * The value is spelled "fomatted" and must be matched exactly as written.
         */
        public static final String POSTAL_FOMATTED = "fomatted";
        public static final String POSTAL_STREET = "street";
        public static final String POSTAL_POBOX = "pobox";
        public static final String POSTAL_NEIGHBORHOOD = "neighborhood";
        public static final String POSTAL_CITY = "city";
        public static final String POSTAL_REGION = "region";
        public static final String POSTAL_POSTCODE = "postcode";
        public static final String POSTAL_COUNTRY = "country";

        /**
         * Four contiguous int codes, 0 through 3. set takes Object[], so nothing here checks that
         * a passed type falls within that range.
         */
        public static final int TYPE_CUSTON = 0;
        public static final int TYPE_HOME = 1;
        public static final int TYPE_WORK = 2;
        public static final int TYPE_OTHER = 3;

        public PostalData() {
            throw new RuntimeException("Stub!");
        }

        public void set(Object[] param) {
            throw new RuntimeException("Stub!");
        }

        public void parseJson(JSONObject json) {
            throw new RuntimeException("Stub!");
        }

        public JSONObject getJson(JSONObject json) {
            throw new RuntimeException("Stub!");
        }

        public ContentProviderOperation.Builder insert(long rawContactID, int isPrimary,
                int isSuperPrimary) {
            throw new RuntimeException("Stub!");
        }

        public ContentProviderOperation.Builder update(long id) {
            throw new RuntimeException("Stub!");
        }

        public ContentProviderOperation.Builder delete(long id) {
            throw new RuntimeException("Stub!");
        }

    }

    public class EventData extends BaseData {

        public static final String ID = "id";
        public static final String DATA = "data";
        public static final String TYPE = "type";
        public static final String LABEL = "label";

        public EventData() {
            throw new RuntimeException("Stub!");
        }

        /**
         * Same shape as WebsiteData, SipData and RelationData: a long id followed by three
         * Strings.
         */
        public void set(long id, String data, String type, String label) {
            throw new RuntimeException("Stub!");
        }

        public void parseJson(JSONObject json) {
            throw new RuntimeException("Stub!");
        }

        public JSONObject getJson(JSONObject json) {
            throw new RuntimeException("Stub!");
        }

        public ContentProviderOperation.Builder insert(long rawContactID, int isPrimary,
                int isSuperPrimary) {
            throw new RuntimeException("Stub!");
        }

        public ContentProviderOperation.Builder update(long id) {
            throw new RuntimeException("Stub!");
        }

        public ContentProviderOperation.Builder delete(long id) {
            throw new RuntimeException("Stub!");
        }

    }

    public class GroupMembershipData extends BaseData {

        public static final String ID = "id";
        public static final String GROUP_SOURCE = "source";
        public static final String GROUP_ID = "groupid";

        public GroupMembershipData() {
            throw new RuntimeException("Stub!");
        }

        /**
         * Returns the group id as a String, matching the String groupId taken by set.
         */
        public String getGroupId() {
            throw new RuntimeException("Stub!");
        }

        /**
         * Takes a source and a group id but, unlike most data kinds, no type or label.
         */
        public void set(long id, String source, String groupId) {
            throw new RuntimeException("Stub!");
        }

        public JSONObject getJson(JSONObject json) {
            throw new RuntimeException("Stub!");
        }

        public void parseJson(JSONObject json) {
            throw new RuntimeException("Stub!");
        }

        public ContentProviderOperation.Builder insert(long rawContactID, int isPrimary,
                int isSuperPrimary) {
            throw new RuntimeException("Stub!");
        }

        public ContentProviderOperation.Builder update(long id) {
            throw new RuntimeException("Stub!");
        }

        public ContentProviderOperation.Builder delete(long id) {
            throw new RuntimeException("Stub!");
        }

    }

    public class WebsiteData extends BaseData {

        public static final String ID = "id";
        public static final String URL = "url";
        public static final String TYPE = "type";
        public static final String LABEL = "label";

        public WebsiteData() {
            throw new RuntimeException("Stub!");
        }

        /**
         * The second parameter is named data, although the key constant for this class is URL.
         */
        public void set(long id, String data, String type, String label) {
            throw new RuntimeException("Stub!");
        }

        public void parseJson(JSONObject json) {
            throw new RuntimeException("Stub!");
        }

        public JSONObject getJson(JSONObject json) {
            throw new RuntimeException("Stub!");
        }

        public ContentProviderOperation.Builder insert(long rawContactID, int isPrimary,
                int isSuperPrimary) {
            throw new RuntimeException("Stub!");
        }

        public ContentProviderOperation.Builder update(long id) {
            throw new RuntimeException("Stub!");
        }

        public ContentProviderOperation.Builder delete(long id) {
            throw new RuntimeException("Stub!");
        }

    }

    public class SipData extends BaseData {

        public static final String SIP_ID = "id";
        public static final String SIP_ADDRESS = "address";
        public static final String SIP_TYPE = "type";
        public static final String SIP_LABEL = "label";

        public SipData() {
            throw new RuntimeException("Stub!");
        }

        /**
         * Keys carry a SIP_ prefix; the address key holds "address", the same value as
         * EmailData.EMAIL_ADDRESS.
         */
        public void set(long id, String data, String type, String label) {
            throw new RuntimeException("Stub!");
        }

        public void parseJson(JSONObject json) {
            throw new RuntimeException("Stub!");
        }

        public JSONObject getJson(JSONObject json) {
            throw new RuntimeException("Stub!");
        }

        public ContentProviderOperation.Builder insert(long rawContactID, int isPrimary,
                int isSuperPrimary) {
            throw new RuntimeException("Stub!");
        }

        public ContentProviderOperation.Builder update(long id) {
            throw new RuntimeException("Stub!");
        }

        public ContentProviderOperation.Builder delete(long id) {
            throw new RuntimeException("Stub!");
        }

    }

    public class RelationData extends BaseData {

        public static final String ID = "id";
        /**
         * This NAME hides no outer constant, since Contact itself declares no NAME; it holds
         * "name".
         */
        public static final String NAME = "name";
        public static final String TYPE = "type";
        public static final String LABEL = "label";

        public RelationData() {
            throw new RuntimeException("Stub!");
        }

        public void set(long id, String data, String type, String label) {
            throw new RuntimeException("Stub!");
        }

        public void parseJson(JSONObject json) {
            throw new RuntimeException("Stub!");
        }

        public JSONObject getJson(JSONObject json) {
            throw new RuntimeException("Stub!");
        }

        public ContentProviderOperation.Builder insert(long rawContactID, int isPrimary,
                int isSuperPrimary) {
            throw new RuntimeException("Stub!");
        }

        public ContentProviderOperation.Builder update(long id) {
            throw new RuntimeException("Stub!");
        }

        public ContentProviderOperation.Builder delete(long id) {
            throw new RuntimeException("Stub!");
        }

    }

}
