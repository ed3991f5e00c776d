/*
 * Manages group chats for one XMPP connection on top of Smack's multi-user chat support. It lists
 * rooms through a custom IQ; creates, joins, renames and leaves rooms; and reads a room's name and
 * description from its configuration form. getInstanceFor returns the single manager for a
 * connection, creating it and registering the parsers for the room list, room and room info
 * elements on first use. A room list reply can replace the service user kept in mServiceUser,
 * which getServiceUser returns. Incoming invitations are handed to the app's chat engine rather
 * than joined here, and every join or creation uses the connection user's local part as the
 * nickname.
 */
package quatezo.android.im.groupchat;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.ServerInfo;
import quatezo.android.im.ChatEngine;

import org.jivesoftware.smack.Manager;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.disco.ServiceDiscoveryManager;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatException;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.jivesoftware.smackx.xdata.Form;
import org.jivesoftware.smackx.xdata.FormField;
import org.jxmpp.jid.DomainBareJid;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.EntityJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;
import org.jxmpp.stringprep.XmppStringprepException;

public class C5GroupChatManager extends Manager
{
  private static final String LOG_TAG = C5GroupChatManager.class.getSimpleName();

  /**
   * Weak keys let a manager be dropped along with its connection once nothing else references that
   * connection. All access goes through the synchronized getInstanceFor.
   */
  private static final Map<XMPPConnection, C5GroupChatManager> INSTANCES = new WeakHashMap<>();

  /**
   * These namespaces are public and non-final, and the derived ones are computed once at class
   * initialization, so reassigning NAMESPACE later does not change them. NAMESPACE_ROOM, for
   * example, is the base with "#room" appended.
   */
  public static String NAMESPACE = "urn:teles:im:groupchat";
  public static String NAMESPACE_ROOM = NAMESPACE + "#room";
  public static String NAMESPACE_ROOMINFO = NAMESPACE + "#client";
  public static String NAMESPACE_SYNC = NAMESPACE + "#sync";
  public static String NAMESPACE_REVOKEMEMBERSHIP = NAMESPACE + "#revokeMembership";

  private MultiUserChatManager mMucManager;
  /**
   * Nickname for every room join and creation, derived in the constructor from the connection
   * user's local part.
   */
  private Resourcepart mNickResourcepart;

  // Standardwert, wird von listRooms() überschrieben, falls der Server einen serviceUser meldet
  private String mServiceUser = "mucsync@" + ServerInfo.getIMDomain();

  private C5GroupChatManager(XMPPConnection connection)
  {
    super(connection);
    mMucManager = MultiUserChatManager.getInstanceFor(connection);
    // Rooms are not re-entered automatically after a reconnect; rejoining is left to join().
    mMucManager.setAutoJoinOnReconnect(false);
    // An invitation does not join the room here. Instead, the chat engine is asked to query the
    // room and fetch the message archive, so its own state picks up the room.
    mMucManager.addInvitationListener(new InvitationListener()
    {
      @Override
      public void invitationReceived(XMPPConnection conn, MultiUserChat room, EntityJid inviter, String reason, String password, Message message, MUCUser.Invite invitation)
      {
        ClientLog.i(LOG_TAG, "invitationReceived for room " + room.getRoom().toString() + " from " + inviter.toString());
        String group = room.getRoom().asEntityBareJidString();
        ClientLog.i(LOG_TAG, "received groupchat sync for unknown room -> create new group chat");
        ChatEngine chatEngine = MobileClientApp.getChatEngine();
        // The chat engine can be absent; the invitation is then only logged and dropped.
        if (chatEngine == null)
        {
          ClientLog.e(LOG_TAG, "invitationReceved but no chatEngine. group=" + group);
          return;
        }
        chatEngine.queryRoom(group);
        chatEngine.queryMamAsync();
      }
    });
    try
    {
      // Requires a logged-in connection, because getUser supplies the local part. A nickname that
      // fails stringprep aborts construction with a RuntimeException.
      mNickResourcepart = Resourcepart.from(connection.getUser().getLocalpart().toString());
    }
    catch (XmppStringprepException e)
    {
      throw new RuntimeException(e);
    }
  }

  /**
   * Synchronized so that concurrent callers for one connection share a single manager. Parsers are
   * registered only when a new manager is made; because ProviderManager is global, they then serve
   * every connection. The base namespace is also announced through service discovery.
   */
  public synchronized static C5GroupChatManager getInstanceFor(XMPPConnection connection)
  {
    C5GroupChatManager mgr = INSTANCES.get(connection);
    if (mgr == null)
    {
      mgr = new C5GroupChatManager(connection);
      INSTANCES.put(connection, mgr);
      ProviderManager.addIQProvider(RoomListQueryIQ.NAME, RoomListQueryIQ.NAMESPACE, new RoomListQueryIQProvider());
      ProviderManager.addExtensionProvider(Room.NAME, Room.NAMESPACE, new RoomProvider());
      ProviderManager.addExtensionProvider(RoomInfoExtension.ELEMENT, RoomInfoExtension.NAMESPACE, new RoomInfoProvider());

      ServiceDiscoveryManager.getInstanceFor(connection).addFeature(NAMESPACE);
    }

    return mgr;
  }

  /**
   * Sends a blocking room list query. It returns null on an error reply or when no reply arrives
   * before the timeout.
   */
  public List<Room> listRooms() throws SmackException.NotConnectedException, InterruptedException
  {
    RoomListQueryIQ iq = new RoomListQueryIQ();
    // Blocks until the reply matching this IQ arrives or the collector times out.
    Stanza stanza = connection().createStanzaCollectorAndSend(iq).nextResult();
    if (stanza == null)
    {
      ClientLog.e(LOG_TAG, "listRooms: no response");
      return null;
    }
    if (stanza.getError() != null)
    {
      ClientLog.e(LOG_TAG, "listRooms: received error " + stanza.getError());
      return null;
    }
    // The cast relies on RoomListQueryIQProvider having parsed the reply for this IQ's element and
    // namespace.
    RoomListQueryIQ result = (RoomListQueryIQ) stanza;

    // collect room extensions attached to the result
    for (ExtensionElement ee : result.getExtensions())
    {
      if (Room.NAMESPACE.equals(ee.getNamespace()))
        result.rooms.add((Room) ee);
    }

    // Only a reply that names a service user overrides the current value; otherwise the previous
    // or default value stays.
    if (result.getServiceUser() != null)
    {
      mServiceUser = result.getServiceUser();
      ClientLog.i(LOG_TAG, "listRooms: serviceUsers=" + mServiceUser);
    }

    return result.getRooms();
  }

  /**
   * Sends a RevokeMembershipIQ to the room and waits for the reply. An error reply returns false,
   * as does a send failure or an interruption. A reply without an error returns true, and so does
   * a missing reply, which falls through to the final return.
   */
  public boolean leave(EntityBareJid jabberId)
  {
    ClientLog.i(LOG_TAG, "leave " + jabberId.toString());
    RevokeMembershipIQ iq = new RevokeMembershipIQ();
    iq.setTo(jabberId);
    try
    {
      Stanza result = connection().createStanzaCollectorAndSend(iq).nextResult();
      if (result != null)
      {
        return result != null && result.getError() == null;
      }
    }
    catch (SmackException.NotConnectedException | InterruptedException e)
    {
      ClientLog.e(LOG_TAG, "leave exception: " + e.getMessage());
      return false;
    }
    return true;
  }

  /**
   * Looks up the room by its address and joins it unless it is already joined. Null comes back
   * only when the lookup itself yields null.
   */
  public MultiUserChat join(EntityBareJid jabberId)
  {
    MultiUserChat muc = mMucManager.getMultiUserChat(jabberId);
    if (muc == null)
    {
      ClientLog.e(LOG_TAG, "join: no muc found for jabberId " + jabberId.toString());
      return null;
    }

    join(muc);
    return muc;
  }

  /**
   * Join failures are logged and swallowed, so callers that need certainty should check
   * muc.isJoined() afterwards.
   */
  public void join(MultiUserChat muc)
  {
    if (muc.isJoined())
      return;

    try
    {
      // requestNoHistory asks the room to send no past messages on entry.
      muc.join(muc.getEnterConfigurationBuilder(mNickResourcepart).requestNoHistory().build());
    }
    catch (MultiUserChatException.NotAMucServiceException | XMPPException.XMPPErrorException | SmackException.NoResponseException | SmackException.NotConnectedException | InterruptedException e)
    {
      ClientLog.e(LOG_TAG, "exception while joining room: " + e.getMessage());
    }
    ClientLog.i(LOG_TAG, "joined to room: " + muc.getRoom());
  }

  /**
   * Takes the jid from a listRooms entry; a room that is already joined is returned unchanged.
   */
  public MultiUserChat join(Room room)
  {
    MultiUserChat muc = mMucManager.getMultiUserChat(room.getJid());
    if (!muc.isJoined())
      join(muc);
    return muc;
  }

  public MultiUserChat create(String roomname, String description) throws SmackException.NoResponseException, XMPPException.XMPPErrorException, SmackException.NotConnectedException, InterruptedException, MultiUserChatException.MucAlreadyJoinedException, MultiUserChatException.NotAMucServiceException
  {
    if (roomname == null || roomname.trim().isEmpty())
      throw new IllegalArgumentException("roomName must not null or empty");

    // The first discovered MUC service is used; an empty list makes get(0) throw
    // IndexOutOfBoundsException.
    List<DomainBareJid> servicedomains = mMucManager.getXMPPServiceDomains();
    DomainBareJid service = servicedomains.get(0);
    EntityBareJid muc;
    try
    {
      muc = JidCreate.entityBareFrom(UUID.randomUUID() + "@" + service);
    }
    catch (XmppStringprepException e)
    {
      // can this happen?
      throw new RuntimeException(e);
    }
    MultiUserChat mucChat = mMucManager.getMultiUserChat(muc);

    // create
    mucChat.createOrJoin(mNickResourcepart);

    // send config
    Form form = mucChat.getConfigurationForm().createAnswerForm();

    // ..and additional stuff can be set here
    form.setAnswer("muc#roomconfig_roomname", roomname);
    if (description != null && !description.trim().isEmpty())
      form.setAnswer("muc#roomconfig_roomdesc", description);

    // Boolean options are sent as 0 or 1 through setAnswerWithType, which first retypes each field
    // to text-single. maxusers and allowpm are answered with single-item lists.
    setAnswerWithType(form, "muc#roomconfig_enablelogging", FormField.Type.text_single, 0);
    setAnswerWithType(form, "muc#roomconfig_allowinvites", FormField.Type.text_single, 1);
    form.setAnswer("muc#roomconfig_allowpm", Arrays.asList("none"));
    setAnswerWithType(form, "muc#roomconfig_publicroom", FormField.Type.text_single, 0);
    form.setAnswer("muc#roomconfig_maxusers", Arrays.asList("0"));
    setAnswerWithType(form, "muc#roomconfig_persistentroom", FormField.Type.text_single, 1);
    setAnswerWithType(form, "muc#roomconfig_membersonly", FormField.Type.text_single, 1);

    form.setAnswer("muc#roomconfig_whois", Arrays.asList("anyone"));

    mucChat.sendConfigurationForm(form);
    ClientLog.i(LOG_TAG, "created room: " + roomname);
    return mucChat;
  }

  /**
   * Retypes the field to text-single so the int overload of Form.setAnswer, which Smack accepts
   * only on text-type fields, takes the value. If the server's form lacks the field, getField
   * yields null and setType throws a NullPointerException.
   */
  private void setAnswerWithType(Form form, String value, FormField.Type type, int answer)
  {
    FormField f = form.getField(value);
    f.setType(type);
    form.setAnswer(value, answer);
  }

  /**
   * Resubmits the full configuration of an existing room with a new name and an optional
   * description. A blank name is logged and ignored without contacting the server. The boolean
   * options go through the boolean overload of setAnswer, with the same values create uses.
   */
  public void rename(String jabberId, String newRoomname, String description) throws SmackException.NoResponseException, XMPPException.XMPPErrorException, SmackException.NotConnectedException, InterruptedException
  {
    ClientLog.i(LOG_TAG, "rename group chat " + jabberId + " to " + newRoomname + " description=" + description);
    if (newRoomname == null || newRoomname.trim().isEmpty())
    {
      ClientLog.e(LOG_TAG, "rename: empty group name");
      return;
    }

    List<DomainBareJid> servicedomains = mMucManager.getXMPPServiceDomains();
    DomainBareJid service = servicedomains.get(0);
    EntityBareJid muc;
    try
    {
      // jabberId must be a full room address such as room@service; a string that fails stringprep
      // becomes a RuntimeException.
      muc = JidCreate.entityBareFrom(jabberId);
    }
    catch (XmppStringprepException e)
    {
      // can this happen?
      throw new RuntimeException(e);
    }
    MultiUserChat mucChat = mMucManager.getMultiUserChat(muc);
    if (mucChat == null)
    {
      ClientLog.e(LOG_TAG, "rename: no multi user chat for jid " + muc.toString());
      return;
    }

    // send config
    Form form = mucChat.getConfigurationForm().createAnswerForm();

    // ..and additional stuff can be set here
    form.setAnswer("muc#roomconfig_roomname", newRoomname);
    if (description != null && !description.trim().isEmpty())
      form.setAnswer("muc#roomconfig_roomdesc", description);

    form.setAnswer("muc#roomconfig_enablelogging", false);
    form.setAnswer("muc#roomconfig_allowinvites", true);
    form.setAnswer("muc#roomconfig_allowpm", Arrays.asList("none"));
    form.setAnswer("muc#roomconfig_publicroom", false);
    form.setAnswer("muc#roomconfig_maxusers", Arrays.asList("0"));
    form.setAnswer("muc#roomconfig_persistentroom", true);
    form.setAnswer("muc#roomconfig_membersonly", true);

    form.setAnswer("muc#roomconfig_whois", Arrays.asList("anyone"));

    mucChat.sendConfigurationForm(form);
    ClientLog.i(LOG_TAG, "renamed room: " + newRoomname);
  }

  /**
   * Returns room name of a multi-user chat
   *
   * @param muc The multi-user chat
   * @return The room name or null
   * @throws SmackException.NoResponseException
   * @throws XMPPException.XMPPErrorException
   * @throws SmackException.NotConnectedException
   * @throws InterruptedException
   */
  public String getRoomName(MultiUserChat muc) throws SmackException.NoResponseException, XMPPException.XMPPErrorException, SmackException.NotConnectedException, InterruptedException
  {
    // Fetches the configuration form from the room on every call, which costs a network round
    // trip.
    Form conf = muc.getConfigurationForm();
    FormField field = conf.getField("muc#roomconfig_roomname");
    // Only the first value counts, and no values gives null. If the form lacks the field, getField
    // returns null and this line throws.
    List<String> values = field.getValues();
    if (values != null && !values.isEmpty())
      return values.get(0);
    return null;
  }

  /**
   * Returns room description of a multi-user chat
   *
   * @param muc The multi-user chat
   * @return The room description or null
   * @throws SmackException.NoResponseException
   * @throws XMPPException.XMPPErrorException
   * @throws SmackException.NotConnectedException
   * @throws InterruptedException
   */
  public String getRoomDescription(MultiUserChat muc) throws SmackException.NoResponseException, XMPPException.XMPPErrorException, SmackException.NotConnectedException, InterruptedException
  {
    Form conf = muc.getConfigurationForm();
    FormField field = conf.getField("muc#roomconfig_roomdesc");
    List<String> values = field.getValues();
    if (values != null && !values.isEmpty())
      return values.get(0);
    return null;
  }

  /**
   * Returns the default derived from the IM domain until a listRooms reply names a different
   * service user.
   */
  public String getServiceUser()
  {
    return mServiceUser;
  }
}
