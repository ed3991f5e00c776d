/*
 * Hands one received WebSocket frame to the Lua script of the transaction that owns it. On
 * processing, the frame text becomes a Lua event table, which is stored on the transaction under
 * event. The buffer's own content is then emptied, and on_event in the teles_c5 library is called.
 */
package SelbeBex.TelesC5;

import SelbeBex.common.Association;
import SelbeBex.common.LuaJsonTable;
import SelbeBex.common.LuaXmlTable;
import SelbeBex.common.Transaction;
import SelbeBex.common.TransportBuffer;
import SelbeBex.logging.HttpLog;

import org.luaj.vm2.LuaValue;

public class WebSocketEventBuffer extends TransportBuffer
{
  private static final String LUALIB = "teles_c5";
  private PalWebSocketClient conn;
  private PalWebSocketClient.OPCODE opcode;

  public WebSocketEventBuffer(Transaction tr)
  {
    super(tr.getAssociation(), tr, null, null);
  }

  public WebSocketEventBuffer(Transaction tr, PalWebSocketClient c)
  {
    super(tr.getAssociation(), tr, null, null);
    this.conn = c;
  }

  /**
   * Only this constructor sets the opcode. Buffers built by the other two keep it null, so
   * processBuffer never decodes their content.
   */
  public WebSocketEventBuffer(TransportBuffer buffer, PalWebSocketClient conn, PalWebSocketClient.OPCODE opcode, String msg)
  {
    super(buffer, null, msg);
    this.conn = conn;
    this.opcode = opcode;
  }


  /**
   * @return the conn
   */
  public PalWebSocketClient getConnection()
  {
    return conn;
  }

  @Override
  public void processBuffer(Association assoc, Transaction tr)
  {
    HttpLog res = HttpLog.getInstance();
    LuaXmlTable event = new LuaXmlTable();
    String msg = this.getContent();
    // A PONG payload is decoded only when it starts with { and contains }, for example {"a":1}.
    // Any other frame type, or empty text, reaches the script as the freshly created, undecoded
    // table.
    if(msg != null && msg.length() > 0 && 
                (opcode == PalWebSocketClient.OPCODE.TEXT 
                || (opcode == PalWebSocketClient.OPCODE.PONG && (msg.startsWith("{") && msg.contains("}"))) ))
    {
      res.deb("WebSocketEventBuffer: decoding ...");
      LuaJsonTable.decodeJson(event, "event", msg);
      LuaValue ch = event.getChild("event");
      if(ch != null && ch.istable())
      {
        event = (LuaXmlTable) ch; 
      }
    }
    else
    {
      res.deb("WebSocketEventBuffer: no content!");
    }
    tr.set(LuaValue.valueOf("event"), event);
    this.setContent(null);
    res.info("WebSocketEventBuffer: calling script ...", event);
    tr.script(LUALIB, "on_event", event, true);
    res.info("WebSocketEventBuffer: done.");
  }
}
