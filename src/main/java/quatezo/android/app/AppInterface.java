/*
 * Declares the application-level operations that other client code reaches through ModuleManager,
 * as AppStateMachine does for copyAssets, covering login and logout, provisioning paths,
 * transaction id bookkeeping, asset copying, logging configuration, presence table edits and
 * encryption. It holds no state or logic; an implementing class supplies all behavior.
 */
package quatezo.android.app;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

public interface AppInterface
{

	public void handleVoipFor3GSettingChange();

	public String getRestProvisioningPath();

	public boolean isRichPresenceAffected(String number);

	public boolean logout(String path);

    public void setFirstLogin(boolean flag);
    
    public boolean isFirstLogin();

    public String getDescFromNumberOrAdd(String number, String description);

    public void addTransIds(long transId);

    public boolean containsTransIds(long transId);

    public void removeTransIds(long transId);

    public void clearTransIds();
	
	public void	resetFeatureOfflineStates();

    public String rfc822tz(String tz);

    public void copyAssets();
    
    public void applyLogConfiguration();
    
    public boolean getSimSlotAvailability();

    /**
     * Declared to throw IOException, so stream failures reach the caller.
     */
    public void copy(InputStream in, OutputStream out) throws IOException;

    public void deleteMyNumberFromUserPresenceTable(String myNumber);

    public void editMyNumberFromUserPresenceTable(String oldMyNumber, String newMyNumber);

	public boolean validateMyNumber(String message2send);

	public String getDeviceType();

	public boolean isReadyForCTIMode();

	public int[] splitToComponentTimes(long biggy);

	public String getTransactionParams(HashMap<String, String> params);

	public void enableEncription(boolean encrypt);

	public void uninitialize();
}
