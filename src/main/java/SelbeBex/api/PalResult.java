package SelbeBex.api;

/**
 * Call-Back interface for event subscription implementations
 * 
 * 
 */
public interface PalResult {
	/**
	  * Method called to propagate result/return values back to the C-Code
	  * 
	  * @param sessionId 
	  * @param requestId is returned to identify request that this is a response for
	  * @param payload
	  * 
	  */
  public void palResultCallback(int sessionId, long requestId, String payload);
  
  /**
   * Method called to propagate attach resul back to the C-Code
   * 
   * @param sessionId 
   * @param resultCode 0 success, 403 forbidden
   * @param payload
   * 
   */
  public void palAttachCallback(int sessionId, int resultCode, String payload);
}
