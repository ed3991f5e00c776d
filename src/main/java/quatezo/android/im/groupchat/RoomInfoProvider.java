/*
 * Turns a roomInfo extension into a RoomInfoExtension by stepping forward from the current event
 * and copying jid, newRoomName and mode from the changeInfo element into the matching fields.
 */
package quatezo.android.im.groupchat;

import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jxmpp.jid.impl.JidCreate;
import org.xmlpull.v1.XmlPullParser;

/**
 * Reads only the first changeInfo element, matching its name case-insensitively. If none is found
 * before the extension ends, the result has all fields null.
 */
public class RoomInfoProvider extends ExtensionElementProvider<RoomInfoExtension>
{


  @Override
  public RoomInfoExtension parse(XmlPullParser parser, int initialDepth) throws Exception
  {
    RoomInfoExtension ri = new RoomInfoExtension();
    int eventType = parser.getEventType();
    // The loop stops at the end tag at initialDepth, which is the extension's own closing tag, or
    // at the end of the document.
    while (eventType != XmlPullParser.END_DOCUMENT
        && !(eventType == XmlPullParser.END_TAG && parser.getDepth() == initialDepth))
    {
      if (eventType == XmlPullParser.START_TAG && parser.getName().equalsIgnoreCase("changeInfo"))
      {
        int count = parser.getAttributeCount();
        for (int i = 0; i < count; i++)
        {
          // Unknown attributes are ignored; an invalid jid makes JidCreate throw and aborts
          // parsing.
          switch (parser.getAttributeName(i))
          {
            case "jid":
              ri.jid = JidCreate.entityBareFrom(parser.getAttributeValue(i));
              break;
            case "newRoomName":
              ri.name = parser.getAttributeValue(i);
              break;
            case "mode":
              ri.mode = parser.getAttributeValue(i);
              break;
          }
        }
        // Returns while the parser still sits on the changeInfo start tag, without reading any
        // further.
        return ri;
      }
      eventType = parser.next();
    }
    return ri;
  }
}
