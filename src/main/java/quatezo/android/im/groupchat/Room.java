/*
 * Holds one room as the server describes it: its address, display name, this user's affiliation,
 * creation and lock dates, and an owners string. RoomProvider and RoomListQueryIQProvider fill the
 * package-private fields directly, and the getters expose them read-only. toXML writes the room
 * back as an empty room element in the room namespace, with the values as attributes.
 */
package quatezo.android.im.groupchat;

import java.util.Date;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.jivesoftware.smackx.muc.MUCAffiliation;
import org.jxmpp.jid.EntityBareJid;

public class Room implements ExtensionElement
{
  public static final String NAME = "room";
  public static final String NAMESPACE = C5GroupChatManager.NAMESPACE_ROOM;

  EntityBareJid jid;
  String name;
  MUCAffiliation affiliation;
  Date created;
  Date lockedDate;
  /**
   * Kept as the raw attribute text; it is never split into individual owners.
   */
  String owners;

  public EntityBareJid getJid()
  {
    return jid;
  }

  public String getName()
  {
    return name;
  }

  public MUCAffiliation getAffiliation()
  {
    return affiliation;
  }

  public Date getCreated()
  {
    return created;
  }

  public Date getLockedDate()
  {
    return lockedDate;
  }

  public String getOwners()
  {
    return owners;
  }

  @Override
  public String toString()
  {
    return "Room [jid=" + jid + ", name=" + name + ", affiliation=" + affiliation + ", created=" + created + ", lockedDate=" + lockedDate + ", owners=" + owners + "]";
  }

  @Override
  public String getElementName()
  {
    return NAME;
  }

  @Override
  public String getNamespace()
  {
    return NAMESPACE;
  }

  @Override
  public XmlStringBuilder toXML()
  {
    XmlStringBuilder xml = new XmlStringBuilder(this);
    xml.attribute("jid", jid);
    xml.attribute("name", name);
    // String concatenation writes "null" when no affiliation was parsed, which is the case for
    // every room read by RoomProvider.
    xml.attribute("affiliation", affiliation + "");
    xml.attribute("created", created);
    // owners and lockedDate are optional and written only when set.
    if (owners != null)
    {
      xml.attribute("owners", owners);
    }
    if (lockedDate != null)
    {
      xml.attribute("lockedDate", lockedDate);
    }
    xml.closeEmptyElement();
    return xml;
  }
}
