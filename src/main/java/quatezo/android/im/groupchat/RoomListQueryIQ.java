/*
 * Represents both the room list request and its reply. As a request it is a get IQ with an empty
 * query child; as a reply the provider fills serviceUser and rooms, which listRooms then reads.
 */
package quatezo.android.im.groupchat;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;

public class RoomListQueryIQ extends IQ
{
  public static final String NAME = "query";
  /**
   * Resolves to the room namespace followed by "?list".
   */
  public static final String NAMESPACE = C5GroupChatManager.NAMESPACE_ROOM + "?list";

  String serviceUser;
  List<Room> rooms = new ArrayList<>();

  public RoomListQueryIQ()
  {
    super(NAME, NAMESPACE);
    setType(Type.get);
  }

  @Override
  protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml)
  {
    for (Room r : rooms)
    {
      xml.append(r.toXML());
    }
    xml.rightAngleBracket();
    return xml;
  }

  public List<Room> getRooms()
  {
    return rooms;
  }

  public String getServiceUser()
  {
    return serviceUser;
  }
}
