package SelbeBex.api;

/**
 * Call-Back interface for keep awake implementations
 * 
 * 
 */
public interface PalKeepAwakeListener {
    /**
     * A keep-alive event
     * 
     */
    public void onKeepAwakeEvent();
}
