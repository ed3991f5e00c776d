package quatezo.android.im.groupchat;

import org.jivesoftware.smack.packet.IQ;

// IQ of type set with an empty <x/> child in the revoke membership namespace, addressed to the room
public class RevokeMembershipIQ extends IQ
{
  public static final String NAME = "x";
  public static final String NAMESPACE = C5GroupChatManager.NAMESPACE_REVOKEMEMBERSHIP;

  /**
   * The IQ body is an empty element. The room is the addressee, so it is the only parameter of the
   * request.
   */
  RevokeMembershipIQ()
  {
    super(NAME, NAMESPACE);
    setType(Type.set);
  }

  @Override
  protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml)
  {
    xml.rightAngleBracket();
    return xml;
  }
}
