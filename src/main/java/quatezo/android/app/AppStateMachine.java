/*
 * Tracks the client's lifecycle as an observable State: callers post Events through sendEvent,
 * each handler checks the event against the current State, does the implied work and publishes a
 * new State to data-binding observers. APP_STARTED runs the one-time initialization;
 * ATTACH_REQUIRED hands off to AttachHelper, whose callback feeds ATTACH_DONE, ATTACH_QUICK_DONE
 * or ATTACH_FAILED back into sendEvent. Network events update VoIP and the feature panel and move
 * between OFFLINE_MODE and attached states. The isAttached flag is kept apart from State, so a
 * client stays attached while offline.
 */
package quatezo.android.app;

import android.app.ActivityManager;
import android.content.Context;

import androidx.databinding.BaseObservable;
import androidx.databinding.Bindable;

import quatezo.android.contacts.PresenceInfo;
import quatezo.android.datamodel.Data;
import quatezo.android.dialer.DialerUtility;
import quatezo.android.service.PalService;
import quatezo.android.service.PalServiceListener;
import quatezo.android.settings.SettingsView;

public class AppStateMachine extends BaseObservable
{
	private static final String LOG_TAG = AppStateMachine.class.getSimpleName();
	
	/**
	 * OFFLINE_MODE is set only when an attached client loses the network; ATTACHED_EARLY and
	 * ATTACHED_QUICK come from their own attach-done events.
	 */
	public enum State
	{
		NONE,
		INITIALIZED,
		WAITING_FOR_LOGIN,
		OFFLINE_MODE,
		ATTACHED_EARLY,
		ATTACHED_QUICK,
		ATTACHED,
	}
	
	public enum Event
	{
		APP_STARTED,
		LOGIN_REQUIRED,
		ATTACH_REQUIRED,
		ATTACH_EARLY_DONE,
		ATTACH_QUICK_DONE,
		ATTACH_DONE,
		ATTACH_FAILED,
		NETWORK_CONNECTED,
		NETWORK_DISCONNECTED,
		LOGOUT,
	}

	/**
	 * Written only through setState, so every change notifies binding observers.
	 */
	private State state = State.NONE;
	/**
	 * Last result code passed to the attach callback; 0 until the first attach completes.
	 */
	private int attachResult = 0;
	
	// this variable contains the state that will be reached by the startup sequence
	// when setState is called. It prevents a second doInit call in case an additional
	// state change is requested while the first startup sequence is still running.
	private State mPendingState = State.NONE;

	/**
	 * Starts true, so before any network event the client is assumed online.
	 */
	private boolean isConnected = true;	
	/**
	 * Set by the three attach-done handlers even when they reject the current state, and cleared
	 * on attach failure and logout.
	 */
	private boolean isAttached = false;

	/**
	 * Protected, so instances come from a subclass or from this package.
	 */
	protected AppStateMachine() {
	}

	/**
	 * Send an event to the state machine.
	 */
	public void sendEvent(Event event)
	{
		ClientLog.i(LOG_TAG, "sendEvent event=" + event + ", state=" + state + " pending=" + mPendingState);
		// Dispatch runs synchronously on the calling thread; handlers may call sendEvent again, as
		// the network and logout handlers do.
		switch(event)
		{
		default:
			ClientLog.e(LOG_TAG, "sendEvent: unknown event " + event);
			break;
		case APP_STARTED:
			handleAppStarted();
			break;
		case LOGIN_REQUIRED:
			handleLoginRequired();
			break;
		case ATTACH_REQUIRED:
			handleAttachRequired();
			break;
		case ATTACH_EARLY_DONE:
			handleAttachEarlyDone();
			break;
		case ATTACH_QUICK_DONE:
			handleAttachQuickDone();
			break;
		case ATTACH_DONE:
			handleAttachDone();
			break;
		case ATTACH_FAILED:
			handleAttachFailed();
			break;
		case NETWORK_CONNECTED:
			handleNetworkConnected();
			break;
		case NETWORK_DISCONNECTED:
			handleNetworkDisconnected();
			break;
		case LOGOUT:
			handleLogout();
			break;
		}
	}

	@Bindable
	public State getState()
	{
		return state;
	}

	@Bindable
	public int getAttachResult()
	{
		return attachResult;
	}

	public void setAttachResult(int attachResult)
	{
		this.attachResult = attachResult;
		// binding id of attachResult
		notifyPropertyChanged(1);
	}

	private void setState(State state)
	{
		this.state = state;
		// binding id of state
		notifyPropertyChanged(2);
	}

	private void handleAppStarted()
	{
		ClientLog.i(LOG_TAG, "handleAppStarted");
		
		// we don't expect this event to be called in any other state
		if(state != State.NONE)
		{
			ClientLog.e(LOG_TAG, "APP_STARTED not valid in state " + state);
			return;
		}
		
		// trigger state change to INITIALIZED
		doInit();		
	}
	
	private void handleLoginRequired()
	{
		ClientLog.i(LOG_TAG, "handleLoginRequired");
		
		// we don't expect this event to be called in state NONE
		if(state == State.NONE)
		{
			ClientLog.e(LOG_TAG, "LOGIN_REQUIRED not valid in state " + state);
			return;
		}
		
		setAppState(State.WAITING_FOR_LOGIN);
	}

	private void handleAttachRequired()
	{
		ClientLog.i(LOG_TAG, "handleAttachRequired");

		// we don't expect this event to be called in state NONE
		if(state == State.NONE)
		{
			ClientLog.e(LOG_TAG, "ATTACH_REQUIRED not valid in state " + state);
			return;
		}
		
		// Without credentials the attach is skipped and the state stays as it was.
		if(UserInfo.canAttach() == false)
		{
			ClientLog.e(LOG_TAG,"ATTACH_REQUIRED without credentuals");
			return;
		}

		// trigger state change to ATTACHED
		doAttach();
	}

	private void handleAttachEarlyDone()
	{
		ClientLog.i(LOG_TAG, "handleAttachEarlyDone");

		isAttached = true;
		
		// we don't expect this event to be called in other state than
		// INITIALIZED, OFFLINE_MODE or ATTACHED_QUICK
		if(state != State.INITIALIZED && state != State.OFFLINE_MODE && state != State.ATTACHED_QUICK)
		{
			ClientLog.e(LOG_TAG, "ATTACH_EARLY_DONE not valid in state " + state);
		}
		
		// Unlike the other handlers, a wrong state here is only logged; VoIP init and the move to
		// ATTACHED_EARLY still happen.
		MobileClientApp.initVoipService();	
		
		setAppState(State.ATTACHED_EARLY);
	}

	private void handleAttachQuickDone()
	{
		ClientLog.i(LOG_TAG, "handleAttachQuickDone");

		isAttached = true;
		
		// we don't expect this event to be called in state NONE
		if(state == State.NONE)
		{
			ClientLog.e(LOG_TAG, "ATTACH_DONE not valid in state " + state);
			return;
		}
		
		MobileClientApp.initVoipService();	
		
		setAppState(State.ATTACHED_QUICK);
	}

	private void handleAttachDone()
	{
		ClientLog.i(LOG_TAG, "handleAttachDone");

		isAttached = true;
		
		// we don't expect this event to be called in state NONE
		if(state == State.NONE)
		{
			ClientLog.e(LOG_TAG, "ATTACH_DONE not valid in state " + state);
			return;
		}
		
		MobileClientApp.initVoipService();	
		
		setAppState(State.ATTACHED);

		// Pushes the stored isConnected value to VoIP and the feature panel after the state
		// change.
		updateNetworkConnectivity();
	}

	private void handleAttachFailed()
	{
		ClientLog.i(LOG_TAG, "handleAttachFailed");

		isAttached = false;
		
		// we don't expect this event to be called in state NONE
		if(state == State.NONE)
		{
			ClientLog.e(LOG_TAG, "ATTACH_FAILED not valid in state " + state);
			return;
		}
		
		// Failure falls back to INITIALIZED, from which a later NETWORK_CONNECTED triggers a new
		// attach because isAttached is false and nothing is pending.
		setAppState(State.INITIALIZED);
	}

	private void handleNetworkConnected()
	{
		ClientLog.i(LOG_TAG, "handleNetworkConnected");

		isConnected = true;

		// While an attach is in flight or the client is quick-attached, reconnecting only records
		// isConnected.
		if (isAttachPending() == true || state == State.ATTACHED_QUICK)
		{
			ClientLog.i(LOG_TAG, "handleNetworkConnected: attach pending or quick");
			return;
		}

		// trigger ATTACH_REQUIRED from offline mode or startup if not attached already
		if((state == State.OFFLINE_MODE || state == State.INITIALIZED) && isAttached() == false)
		{
			sendEvent(Event.ATTACH_REQUIRED);
		}
		else
		{
			// Example: attached and offline means state OFFLINE_MODE with isAttached true, so this
			// branch runs and ATTACH_DONE returns the state to ATTACHED.
			updateNetworkConnectivity();
			
			if (isAttached())
			{
				sendEvent(Event.ATTACH_DONE);
			}
		}
	}

	private void handleNetworkDisconnected()
	{
		ClientLog.i(LOG_TAG, "handleNetworkDisconnected");

		isConnected = false;
		
		// Connectivity is pushed first; an unattached client keeps its current state.
		updateNetworkConnectivity();
		// change to OFFLINE_MODE if we are attached
		if(isAttached())
		{
			setAppState(State.OFFLINE_MODE);
		}
	}

	private void handleLogout()
	{
		ClientLog.i(LOG_TAG, "handleLogout");

        // Clearing isAttached matters because handleNetworkConnected would otherwise send
        // ATTACH_DONE from WAITING_FOR_LOGIN; LOGIN_REQUIRED then moves the state there.
        MobileClientApp.sPalService.palDetach(new PalServiceListener());
        isAttached = false;
		sendEvent(Event.LOGIN_REQUIRED);
	}

	private void doInit()
	{
		// Runs on the caller's thread: it loads all stored data before starting PalService and the
		// network scheduler, and only then publishes INITIALIZED.
		mPendingState = State.INITIALIZED;
		
		ClientLog.i(LOG_TAG, "doInit start");
		ModuleManager.getModuleManager().getAppInterface().copyAssets();
		
		ClientLog.i(LOG_TAG, "doInit 2");
		Permissions.logPermissions();
		
		ClientLog.i(LOG_TAG, "doInit 3");
		Data.getAddressBook().read();
		ClientLog.i(LOG_TAG, "doInit 6");
		// Local device contacts are read only with the contacts permission; the read just above
		// does not depend on it.
		if (Permissions.canReadContacts())
		{
			Data.getAddressBook().readLocal();
		}
		
		ClientLog.i(LOG_TAG, "doInit 7");
		Data.readCallLogsAsync(SettingsView.getShowLocalCallHistoryStatus());		
		Data.getUmsMessages().read();
		Data.readContactImages();
		Data.readRichPresenceStates();
		Data.readContactGroups();
		Data.getCallQueues().read();	

		ClientLog.i(LOG_TAG, "doInit 8");
		
		// Seeds the presence store with the user's own entry, built from UserInfo, before services
		// start.
		PresenceInfo myPresence = new PresenceInfo();
		
		myPresence.setUserId(UserInfo.getUserId());
		myPresence.setActivity(UserInfo.getPresenceState());
		myPresence.setNote(UserInfo.getPresenceNote());
		Data.getPresence().addPresenceUser(myPresence);		

        ClientLog.i(LOG_TAG, "doInit 9");
        Data.readAnnouncements();

		Data.readMyNumberList();
		Data.readCodecs();
		Data.readSpeeddialList();
		Data.readDashboardList();
		//Load Feature Availability
		Data.readFeatures();

		ClientLog.i(LOG_TAG, "doInit 10");
        
		MobileClientApp.registerLocalContentObservers();

		ClientLog.i(LOG_TAG, "doInit 13");
		
		MobileClientApp.getServiceManager().startService(PalService.class);

		ClientLog.i(LOG_TAG, "doInit 14");

		MobileClientApp.getInstance().startNetworkSchedulerService();
		DialerUtility.getInstance().setPreviousCallStateToDefault();
		ClientLog.i(LOG_TAG, "doInit 15");
		
		setAppState(State.INITIALIZED);

        ActivityManager activityManager = (ActivityManager) MobileClientApp.getInstance().getSystemService(Context.ACTIVITY_SERVICE);

        if (activityManager != null) 
        {
          ClientLog.i (LOG_TAG, "memory limits: large=" + activityManager.getLargeMemoryClass() + " MB, normal=" + activityManager.getMemoryClass() + " MB");
        }
	}

	
	private void updateNetworkConnectivity()
	{
		ClientLog.i(LOG_TAG, "updateNetworkConnectivity");
		
		// update the VoIP interface
		ModuleManager.getModuleManager().getVoipInterface().setNetworkStatus(isConnected);
		
		// update the "online" feature
		if (MobileClientApp.sMainActivity != null)
		{
			String status = isConnected() ? "ONLINE" : "OFFLINE";
			ModuleManager.getModuleManager().getFeatureInterface().FeaturePanelchandeModeTo(status);
		}
	}
	
	private void doAttach()
	{
		ClientLog.i(LOG_TAG, "doAttach state=" + state);
		
		// Marks the attach as pending, so isAttachPending stays true until an attach-done event
		// sets isAttached.
		mPendingState = State.ATTACHED;
		
		AttachHelper attachHelper = AttachHelper.getInstance();

		attachHelper.doAttach(new AttachHelperListener()
		{
			@Override
			public void onAttachComplete(int result) 
			{
				// Codes 1, 3 and 6 all count as failure; any code not listed sends no event but is
				// still stored through setAttachResult after the feature panel update is posted.
				switch (result) {
					case 0: // attach succeeded
						sendEvent(Event.ATTACH_DONE);
						break;
					case 1: // attach failed
					case 3:
					case 6:
						sendEvent(Event.ATTACH_FAILED);
						break;
					case 100: // quick attach succeeded
						sendEvent(Event.ATTACH_QUICK_DONE);
						break;
				}
				if (MobileClientApp.sMainActivity != null)
				{
					MobileClientApp.sMainActivity.runOnUiThread(new Runnable() 
					{
						@Override
						public void run()
						{
							// Reads state when the Runnable runs on the UI thread, after the event
							// above was handled; only INITIALIZED, as after a failure, shows
							// OFFLINE.
							ModuleManager.getModuleManager().getFeatureInterface().FeaturePanelchandeModeTo(state == State.INITIALIZED ? "OFFLINE" : "ONLINE");
						}
					});
				}
				setAttachResult(result);
			}
		});
	}

	private void setAppState(final State newState)
	{
		ClientLog.i(LOG_TAG, "setAppState: " + newState);
		
		// Keeps mPendingState equal to the state just reached, so nothing is pending once a
		// transition lands.
		mPendingState = newState;
		setState(newState);
	}

	/**
	 * Requests a move to a target state and ignores it when that target is already pending; only
	 * INITIALIZED from NONE, and ATTACHED from an initialized or initializing machine, are
	 * accepted.
	 */
	private void changeAppStateTo(final State newState)
	{		
		ClientLog.i(LOG_TAG, "changeAppStateTo " + newState + ", current=" + state + " pending=" + mPendingState);
				
		if(newState == mPendingState)
		{
			ClientLog.i(LOG_TAG, "state change pending");
			return;
		}
		
		switch(newState)
		{
		default:
			ClientLog.e(LOG_TAG, "changeAppStateTo: unknown state " + newState);
			break;

		case NONE:
			ClientLog.e(LOG_TAG, "can't change to state NONE");
			break;
			
		case INITIALIZED:
			if(state == State.NONE)
			{
				doInit();
			}
			else
			{
				ClientLog.e(LOG_TAG, "can't change from " + state + " to " + newState);
			}

			break;
			
		case ATTACHED:
			if(state == State.INITIALIZED || mPendingState == State.INITIALIZED)
			{
				// A background thread polls every 50 ms until state is INITIALIZED, so an attach
				// requested during doInit starts only after initialization publishes its state.
				new Thread("doAttach")
				{
					@Override
					public void run()
					{
						ClientLog.i(LOG_TAG, "doAttach thread");
						
						while(state != AppStateMachine.State.INITIALIZED)
						{
							ClientLog.i(LOG_TAG, "doAttach initialize pending");
							
							try
							{
								sleep(50);
							}
							catch(InterruptedException e)
							{
								ClientLog.e(LOG_TAG, "doAttach thread sleep interrupted");
							}
						}
						
						if(state == AppStateMachine.State.INITIALIZED)
						{
							ClientLog.i(LOG_TAG, "doAttach thread: do it");
							
							doAttach();
						}
						else
						{
							ClientLog.e(LOG_TAG, "waited for initialize -> failure");
						}
						
						ClientLog.i(LOG_TAG, "doAttach thread: finish");
					}
				}.start();
			}
			else
			{
				ClientLog.e(LOG_TAG, "can't change from " + state + " to " + newState);
			}

			break;
		}
	}

	public boolean isAttachedOrPending()
	{
		return isAttached() || isAttachPending();
	}

	/**
	 * Example: right after doAttach, mPendingState is ATTACHED and isAttached is false, so this
	 * returns true; once ATTACH_DONE sets isAttached it returns false.
	 */
	public boolean isAttachPending()
	{
		return isAttached() == false && (mPendingState == State.ATTACHED_EARLY || mPendingState == State.ATTACHED);
	}

	public boolean isAttachedQuick()
	{
		return state == State.ATTACHED_QUICK;
	}

	public boolean isAttached()
	{
		return isAttached;
	}

	private boolean isConnected()
	{
		return isConnected;
	}
}
