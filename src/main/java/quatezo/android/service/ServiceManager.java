/*
 * Starts and stops app services by class, using a map from class name to the ServiceConnection
 * made for it as the record of what is running. PalService and ChatService are constructed
 * directly and published to MobileClientApp; any other class is started and bound from a new
 * thread. The bind callbacks and stopService update the map and the app's service references, then
 * tell every registered listener. A start for a class already in the map, or a stop for one not in
 * it, is logged and ignored.
 */
package quatezo.android.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;

public class ServiceManager {
	
	private static final String LOG_TAG = "ServiceManager";	
	
	/**
	 * isServiceStarted checks only for a key here; the entry is added before any start work
	 * begins.
	 */
	private HashMap<String, ServiceConnection> mServices = new HashMap<String, ServiceConnection>();
	/**
	 * Keyed by a caller-chosen name, so adding a listener under an existing name replaces the
	 * earlier one.
	 */
	private HashMap<String, ServiceManagerListener> mListeners = new HashMap<String, ServiceManager.ServiceManagerListener>();
	
	private PalService palService;
	private ChatService chatService;
	 
	public void startService(Class<?> name)
	{
		if(isServiceStarted(name.getName()))
		{
			ClientLog.e(LOG_TAG, "trying to start service when already running: " + name.getName());
			return;
		}
			
		// Recording the connection first means a repeated start during the background bind is
		// rejected.
		final ServiceConnection connection = buildServiceConnection();
		setServiceStarted(name.getName(), connection);
		
		ClientLog.i(LOG_TAG, "startService for class " + name.getName());
		
		// These two are never bound here, so their stored connection's callbacks are not triggered
		// by this call.
		if(name.getName().equals(PalService.class.getName()))
		{
			palService = new PalService();
			MobileClientApp.setPalService(palService);
		}
		else if(name.getName().equals(ChatService.class.getName()))
		{
			chatService = new ChatService();
			MobileClientApp.setChatService(chatService);
		}
		else
		{
			final Intent intent = new Intent(MobileClientApp.getInstance(), name);
			
			// The app start call runs before the bind, on a thread named after the class's simple
			// name.
			Thread t = new Thread(name.getSimpleName())
			{
				@Override
				public void run()
				{
					MobileClientApp.getInstance().startService();
					MobileClientApp.getInstance().bindService(intent, connection, Context.BIND_AUTO_CREATE);
				}
			};
			t.start();
		}
	}
	
	public void stopService(Class<?> clss)
	{
		String name = clss.getName();
		
		if(!isServiceStarted(name))
		{
			ClientLog.e(LOG_TAG, "trying to stop service when not running: " + name);
			return;
		}
		
		ClientLog.i(LOG_TAG, "stopService for class " + clss.getName());
		
		// Fetched before the entry is removed, since unbinding needs it.
		final ServiceConnection connection = getServiceConnection(name);
		
		unsetServiceStarted(name);
		
		if(clss.getName().equals(PalService.class.getName()) || clss.getName().equals(ChatService.class.getName()))
		{
			
		}
		else
		{
			MobileClientApp.getInstance().unbindService(connection);					
			
			final Intent intent = new Intent(MobileClientApp.getInstance(), clss);
			MobileClientApp.getInstance().stopService(intent);
		}
		
		// Only the ChatService reference is cleared on stop.
		if(name.equals(PalService.class.getName()))
		{
			
		}
		else if(name.equals(ChatService.class.getName()))
		{
			MobileClientApp.setChatService(null);
		}
		
		
		// Listeners are told for both in-process and bound services.
		Collection<ServiceManagerListener> listeners = mListeners.values();		
		for(ServiceManagerListener listener: listeners)
			listener.onServiceStopped(name);
	}
	
	public void addListener(String name, ServiceManagerListener listener) {

		ClientLog.d(LOG_TAG, "addListener for " + name);
		mListeners.put(name, listener);
	}

	public void removeListener(String name) {
		
		ClientLog.d(LOG_TAG, "removeListener for " + name);
		
		if (mListeners.containsKey(name))
			mListeners.remove(name);
	}

	private ServiceConnection buildServiceConnection()
	{
		return new ServiceConnection() {
			
			@Override
			public void onServiceDisconnected(ComponentName name) {
				String className = name.getClassName();
				ClientLog.i(LOG_TAG, "onServiceDisconnected: " + className);
				
				// A disconnect drops the class from the map, so a later startService for it goes
				// ahead.
				unsetServiceStarted(className);
				
				if(className.equals(PalService.class.getName()))
				{
					MobileClientApp.setPalService(null);
				}
				else if(className.equals(ChatService.class.getName()))
				{
					MobileClientApp.setChatService(null);
				}
				
				ClientLog.d(LOG_TAG, "PalService stopped disconnected");

				Iterator<ServiceManagerListener> iter = mListeners.values().iterator();
				while(iter.hasNext())
				{
					ServiceManagerListener listener = iter.next();
					listener.onServiceStopped(className);
				}
				
			}
			
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				
				String className = name.getClassName();
				ClientLog.i(LOG_TAG, "onServiceConnected: " + className);
								
				if(className.equals(PalService.class.getName()))
				{					
					// Publishes the instance held by this manager, which startService sets only
					// for classes it constructs itself.
					MobileClientApp.setPalService(palService);
				}
				else if(className.equals(ChatService.class.getName()))
				{
					MobileClientApp.setChatService(chatService);
				}
				
				Iterator<ServiceManagerListener> iter = mListeners.values().iterator();
				while(iter.hasNext())
				{
					ServiceManagerListener listener = iter.next();
					listener.onServiceStarted(className);
				}

				
			}
		};
	}
	
	private ServiceConnection getServiceConnection(String className)
	{
		return mServices.get(className);
	}
	
	private boolean isServiceStarted(String className)
	{
		return mServices.containsKey(className);
	}
	
	private void setServiceStarted(String className, ServiceConnection connection)
	{
		mServices.put(className, connection);
	}
	
	private void unsetServiceStarted(String className)
	{
		if(isServiceStarted(className))
			mServices.remove(className);		
	}
	
	/**
	 * Both callbacks default to no-ops, so subclasses override only the one they need.
	 */
	public static class ServiceManagerListener {
		public void onServiceStarted(String name) {}
		public void onServiceStopped(String name) {}
	}
}
