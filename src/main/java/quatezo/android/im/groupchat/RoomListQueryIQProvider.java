/*
 * Builds a RoomListQueryIQ from a room list reply. The serviceUser attribute is taken from the
 * query element itself, then every nested start tag is read as a room until the query closes.
 */
package quatezo.android.im.groupchat;

import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smackx.muc.MUCAffiliation;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.util.XmppDateTime;
import org.xmlpull.v1.XmlPullParser;

public class RoomListQueryIQProvider extends IQProvider<RoomListQueryIQ>
{
  @Override
  public RoomListQueryIQ parse(XmlPullParser parser, int initialDepth) throws Exception
  {
    RoomListQueryIQ list = new RoomListQueryIQ();
    // Read before next() moves the parser off the query element.
    for (int i = 0, j = parser.getAttributeCount(); i < j; i++)
    {
      if (parser.getAttributeName(i).equals("serviceUser"))
        list.serviceUser = parser.getAttributeValue(i);
    }
    while (true)
    {
      int event = parser.next();
      // Any start tag below the query counts as a room whatever its name. One without a jid
      // attribute, for example <room name="A"/>, is dropped.
      if (event == XmlPullParser.START_TAG)
      {
        int cnt = parser.getAttributeCount();
        Room r = new Room();
        for (int i = 0; i < cnt; i++)
        {
          String value = parser.getAttributeValue(i);
          switch (parser.getAttributeName(i))
          {
            case "jid":
              r.jid = JidCreate.entityBareFrom(value);
              break;
            case "name":
              r.name = value;
              break;
            case "affiliation":
              // valueOf needs the exact enum constant name and throws IllegalArgumentException for
              // anything else.
              r.affiliation = MUCAffiliation.valueOf(value);
              break;
            case "created":
              r.created = XmppDateTime.parseXEP0082Date(value);
              break;
            // The locked attribute fills lockedDate.
            case "locked":
              r.lockedDate = XmppDateTime.parseXEP0082Date(value);
              break;
            case "owners":
              r.owners = value;
              break;
          }
        }
        if (r.jid != null)
        {
          list.rooms.add(r);
        }
      } else if (event == XmlPullParser.END_TAG)
      {
        // Only the end tag back at initialDepth, the query's own closing tag, ends parsing; room
        // end tags sit deeper and are skipped.
        if (parser.getDepth() == initialDepth)
        {
          break;
        }
      }

    }
    return list;
  }
}
