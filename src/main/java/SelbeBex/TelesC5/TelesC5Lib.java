/*
 * Lua library table whose constructor creates seven function objects and stores each under the key
 * that Lua scripts use to call it. Building one instance therefore yields the complete set of
 * entries. Each key is a plain string that is set once here and not changed later in this class.
 */
package SelbeBex.TelesC5;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;

/**
 * 
 * <p>Value: teles_c5</p>
 * <p>Abstract library implementing the minimum set of abstraction layer functions
 * for all supported systems.</p>
 * 
 * 
 */
public class TelesC5Lib  extends LuaTable
{  
  public TelesC5Lib() 
  { 
    SubmitFunction submit = new SubmitFunction();
    this.set(LuaValue.valueOf("submit"), submit);

    NewRestRequestFunction newRestRequest = new NewRestRequestFunction();
    this.set(LuaValue.valueOf("newRestRequest"), newRestRequest);

    Restauth restauth = new Restauth();
    this.set(LuaValue.valueOf("restauth"), restauth);

    NewWebSocketRequestFunction newWebSocketRequest = new NewWebSocketRequestFunction();
    this.set(LuaValue.valueOf("newWebSocketRequest"), newWebSocketRequest);

    // Stored under stoplisten, a key that differs from the class name, so scripts must call it by
    // this key.
    WebSocketStopListenFunction stopListenWebSocketRequest = new WebSocketStopListenFunction();
    this.set(LuaValue.valueOf("stoplisten"), stopListenWebSocketRequest);

    SSLOptionsFunction ssloptions = new SSLOptionsFunction();
    this.set(LuaValue.valueOf("ssloptions"), ssloptions);

    ClearErrorFunction clearerror = new ClearErrorFunction();
    this.set(LuaValue.valueOf("clearerror"), clearerror);
  }

}
