/*
 * Models a room change notice: a roomInfo wrapper in the client namespace holding one changeInfo
 * child with the room address, the new name and a mode. The mode is plain text expected to match
 * one of the MODE_ constants, though nothing here enforces that. RoomInfoProvider fills the public
 * fields when parsing, and toXML writes them back in the layout shown above.
 */
package quatezo.android.im.groupchat;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.jxmpp.jid.EntityBareJid;

// <roomInfo xmlns="urn:teles:im:groupchat#client">
//	<changeInfo jid="room@conference.example" newRoomName="new name" mode="NAMECHANGED"/>
// </roomInfo>
public class RoomInfoExtension implements ExtensionElement
{
  public static final String ELEMENT = "roomInfo";
  public static final String NAMESPACE = C5GroupChatManager.NAMESPACE_ROOMINFO;

  /**
   * Expected values of the mode attribute; MODE_RENAMED corresponds to the wire value NAMECHANGED.
   */
  public static final String MODE_ADDED = "ADDED";
  public static final String MODE_REMOVED = "REMOVED";
  public static final String MODE_RENAMED = "NAMECHANGED";

  public EntityBareJid jid;
  public String name;
  public String mode;

  public EntityBareJid getJid()
  {
    return jid;
  }

  public String getName()
  {
    return name;
  }

  public String getMode()
  {
    return mode;
  }

  @Override
  public String toString()
  {
    return "RoomInfo [jid=" + jid + ", name=" + name + ", mode=" + mode + "]";
  }

  @Override
  public String getElementName()
  {
    return ELEMENT;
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
    xml.rightAngleBracket();

    // The name field is written as newRoomName, the attribute RoomInfoProvider reads back into it.
    xml.halfOpenElement("changeInfo")
        .attribute("jid", jid)
        .attribute("newRoomName", name)
        .attribute("mode", mode)
        .closeEmptyElement();

    xml.closeElement(this);
    return xml;
  }
}
