/*
 * Parses a single room element into a Room from its jid, name, created and locked attributes
 * alone. Affiliation and owners are not read here, so they stay null, and the parser is left on
 * the room's start tag.
 */
package quatezo.android.im.groupchat;

import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.util.XmppDateTime;
import org.xmlpull.v1.XmlPullParser;

public class RoomProvider extends ExtensionElementProvider<Room>
{


  @Override
  public Room parse(XmlPullParser parser, int initialDepth) throws Exception
  {
    Room r = new Room();
    final int attributeCount = parser.getAttributeCount();
    for (int i = 0; i < attributeCount; i++)
    {
      switch (parser.getAttributeName(i))
      {
        case "jid":
          r.jid = JidCreate.entityBareFrom(parser.getAttributeValue(i));
          break;
        case "name":
          r.name = parser.getAttributeValue(i);
          break;
        case "created":
          r.created = XmppDateTime.parseXEP0082Date(parser.getAttributeValue(i));
          break;
        // The wire name is locked, but the value is stored as lockedDate.
        case "locked":
          if (parser.getAttributeValue(i) != null)
            r.lockedDate = XmppDateTime.parseXEP0082Date(parser.getAttributeValue(i));
          break;
      }
    }
    return r;
  }
}
