package SelbeBex.api;

/**
 * Interface to the PBX abstraction layer
 * 
 * 
 */
public interface PalApi {

	/**
	   * Attach a user to the PBX Connection. UserName is not required for TBX Connectors. 
	   * Returned sessionId is required as a parameter for all other calls to the PBX connection.
	   * 
	   * The sessionId enables differentiating between requests to the PBX for different users. 
	   * For TBX specific applications this sessionId does not apply and can be ignored.
	   * 
	   * This method returns immediately. However as soon as the PBX connection is ready to
	   * operate PalResult callback is called.
	   * 
	   * @param sessionId is returned to identify users' session
	   * @param username  user for which the pbx connector is configured, None for TBX Connectors
	   * 
	   */
	  public void attachUser(int sessionId, String username, PalResult cb);


	  /**
	   * Detach a user from the PBX Connection. UserName is not required for TBX Connectors. 
	   * SessionId is required as a parameter for all other calls to the PBX connection.
	   * 
	   * The sessionId enables differentiating between requests to the PBX for different users. 
	   * For TBX specific applications this sessionId does not apply and can be ignored.
	   * 
	   * @param sessionId
	   * @param username  user's name, None for TBX Connectors
	   */	  
	  public void detachUser(int sessionId, String username);
	  
	  /**
     * Probe(!) the system according to the given command string
     * 
     * 
     * @param sessionId 
     * @param requestId is returned to identify request with subsequent palResultCallback()
     * @param command
     * 
     * @return None
     * 
     */
    public void probeCommand(int sessionId, long requestId, String command, PalResult cb) ;
 
    
    /**
     * Invoke(!)  the system according to the given command string, e.g. hold or transfer a call.
     * Command Format is same as probeCommand()
     * 
     * @param sessionId
     * @param requestId is returned to identify request with subsequent palResultCallback()
     * @param command
     * 
     * @return None
     * 
     */	  
    public void invokeCommand(int sessionId, long requestId, String command, PalResult cb) ;
}
