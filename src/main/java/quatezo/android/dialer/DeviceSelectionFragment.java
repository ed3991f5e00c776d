/*
 * Shows a popup list of devices, each followed by the call modes it supports, and lets the user
 * choose the device and call mode the dialer uses. onResume builds a flat list of Item rows from
 * Data, with each header followed by its call-mode rows, and hands it to the RecyclerView adapter.
 * It also registers a data listener that rebuilds the list when devices change; onPause removes
 * that listener. Row taps go through the static setCallMode, which stops monitoring for the old
 * mode, starts it for the new one and saves devices and user settings. The popup is then dismissed
 * after a short delay.
 */
package quatezo.android.dialer;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.DialerInterface;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.MobileClientService;
import quatezo.android.app.ModuleManager;
import quatezo.android.app.PopupContainer;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.UserInfo;
import quatezo.android.app.commmuni5.R;
import quatezo.android.datamodel.CallMode;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.Device;
import quatezo.android.datamodel.GenericDataListener;
import quatezo.android.service.PalServiceListener;
import quatezo.android.util.Utilities;
import quatezo.android.voip.NetworkAvailability;

/**
 * Fragment for device selection in dialer
 */
public class DeviceSelectionFragment extends Fragment{
	
	private static final String LOG_TAG = DeviceSelectionFragment.class.getSimpleName();

	/**
	 * Set through setPopupContainer; while it is null, dismiss does nothing and the popup stays
	 * open after a selection.
	 */
	private PopupContainer mPopupContainer = null;
	

	private FloatingActionButton mAddButton;
	private DeviceSelectionAdapter mArrayAdapter = null;
	private SwipeRefreshLayout mSwipeContainer;
	/**
	 * Flat row list shared by reference with the adapter, where each header Item is directly
	 * followed by its visible child Items; buildItemList refills this same object in place.
	 */
	private List<Item> mItemList;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		ClientLog.d(LOG_TAG, "onCreateView");

		View view = inflater.inflate(R.layout.device_fragment, container, false);

		// The add button may be missing from the layout, so every use of it is null-checked; a
		// click opens the edit dialog for a new empty Device.
		mAddButton = view.findViewById(R.id.add_device);
		if (mAddButton != null) {
			mAddButton.setVisibility(View.VISIBLE);

			mAddButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					(new DeviceEditDialog(new Device())).show(getActivity());
				}
			});
		}

		boolean isPickUpFromOfficePhoneAvailable = false;

		// Pickup buttons are shown unless this is a deskphone or pickup is disabled by the server,
		// and only if the server supports call pickup or the current call mode is VoIP
		if (!AppUtility.isDeskphone() && !ServerInfo.getPickupFromOfficePhoneDisabled()) {
			// For example, on a phone with pickup not disabled, a current call mode of VOIP shows
			// the pickup buttons even when the server lacks CALL_PICKUP.
			if (ServerInfo.isServerFeatureAvailable("CALL_PICKUP") ||
					Data.getDevices().getCallModeCurrent() == CallMode.Type.VOIP) {
				isPickUpFromOfficePhoneAvailable = true;
			}
		}

		Button button = (Button) view.findViewById(R.id.pickup_button);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				DialerInterface dialer = ModuleManager.getModuleManager().getDialerInterface();
				// With IP-to-IP handover the call is fetched through the current call mode,
				// otherwise through the plain office-phone pickup; either way the popup closes
				// afterwards.
				if (ServerInfo.isIP2IPHandoverSupported()) {
					dialer.getCallFromOfficePhoneUsingCurrentCallMode();
				} else {
					dialer.getCallFromOfficePhone();
				}
				dismiss();
			}
		});
		
		// Tapping the title only closes the popup.
		view.findViewById(R.id.title).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		view.findViewById(R.id.button_layout).setVisibility(isPickUpFromOfficePhoneAvailable ? (View.VISIBLE) : View.GONE);

		// The fragment takes part in the options menu only on non-tablets; the menu callbacks
		// below just log.
		setHasOptionsMenu(!AppUtility.isTablet());
		
		RecyclerView deviceList = (RecyclerView) view.findViewById(R.id.deviceList);
		deviceList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
		// The list starts empty and is filled in onResume, so no rows show before the fragment
		// resumes.
		mItemList = new ArrayList<>();
		mArrayAdapter = new DeviceSelectionAdapter(mItemList);
		deviceList.setAdapter(mArrayAdapter);
		
		mSwipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
		mSwipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				
				// Without a network the spinner is stopped at once. Otherwise it keeps spinning
				// until LocalDevicesListener clears it when the device data changes.
				if (!UserInfo.isNetworkAvailable(MobileClientApp.getInstance()))
				{
					Utilities.showToast(R.string.network_unavailable);
					mSwipeContainer.setRefreshing(false);
					return;
				}
				else
				{
					// send PAL Query Devices request
					MobileClientApp.sPalService.palQueryDevices(new PalServiceListener());
				}
			}
		});

		mSwipeContainer.setColorSchemeResources(R.color.app_blue);
		
		return view;
	}
	
	
	/**
	 * Fills mItemList with a header per device and its available call modes
	 */
	private void buildItemList() {

		// Clearing in place keeps the adapter's reference valid, because the adapter holds this
		// same list object.
		mItemList.clear();

		//  Iterate all devices
		for(Device device : Data.getDevices().getForCallModeSelection()) {
			
			// Ignore devices without call mode support
			if(!device.hasCallMode())
				continue;
			
			// add device header
			mItemList.add(new Item(TYPE_PARENT, CallMode.Type.INVALID, device));
			
			// add available callmodes
			if(device.isCallModeVoipAvailable()) {
				// Child rows always appear in this order under their header: VOIP, CTI, CALLBACK,
				// CALLTHROUGH, DIRECTCALL.
				mItemList.add(new Item(TYPE_CHILD, CallMode.Type.VOIP, device));
			}
			if(device.isCallModeCTIAvailable()) {
				mItemList.add(new Item(TYPE_CHILD, CallMode.Type.CTI, device));
			}
			if(device.isCallModeCallbackAvailable()) {
				mItemList.add(new Item(TYPE_CHILD, CallMode.Type.CALLBACK, device));
			}
			if(device.isCallModeCallthroughAvailable()) {
				mItemList.add(new Item(TYPE_CHILD, CallMode.Type.CALLTHROUGH, device));
			}
			if(device.isCallModeDirectCallAvailable()) {
				mItemList.add(new Item(TYPE_CHILD, CallMode.Type.DIRECTCALL, device));
			}
		}
		
		// hide call modes (children) which are not active to reduce clutter
		for (Iterator<Item> iterator = mItemList.iterator(); iterator.hasNext();) {
			Item parent = iterator.next(); 
			// A header whose device is inactive or is not this device starts collapsed: its child
			// rows move into invisibleChildren. Headers left with invisibleChildren null count as
			// expanded for the toggle in onBindViewHolder.
			if (parent.type == TYPE_PARENT &&
				(parent.device.isActive()==false || parent.device.isThisDevice()==false)) {

				parent.invisibleChildren = new ArrayList<Item>();

				int index = mItemList.indexOf(parent);
				// Each iterator.remove shifts later rows down, so index + 1 always names the row
				// the iterator returns next, and the loop stops at the next header or the list
				// end. Example: [A, a1, a2, B] with A collapsing gives index 0; a1 and a2 are
				// removed, then get(1) is B, a header, so the loop ends and the outer loop
				// continues with B.
				while (iterator.hasNext() && mItemList.get(index + 1).type == TYPE_CHILD) {
					Item child = iterator.next();
					parent.invisibleChildren.add(child);
					iterator.remove();
				}
			}
		}
	}
	
	/**
	 * @return true - There are items which can be selected for call mode selection
	 */
	private boolean checkItemList() {
		
		// An empty list means nothing can be selected.
		if(mItemList.size()==0)
			return false;

		// Item list does contain device even if this device can't be selected for call mode
		// So iterate item list and count accesible devices
		int count = 0;
		for(Item item : mItemList) {
			// skip child elements
			if(item.type == TYPE_PARENT) {
				// Only headers are counted, and only those whose device reports at least one
				// available call mode; one such device is enough to return true.
				if(item.device.getAvailableCallModes().size() > 0)
					count++;
			}
		}
		return (count > 0);
	}
	

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ClientLog.d(LOG_TAG, "onActivityCreated");
	}

	public void onResume() {
		super.onResume();
		
		ClientLog.d(LOG_TAG, "onResume ");
		
		// Refreshing the menu here matches it to the current activity each time the popup comes
		// back.
		invalidateMenu();

		// Load devices into mItemList
		buildItemList();

		// hide the add button if no device can be selected for a call mode
		if(!checkItemList()) {
			if (mAddButton != null){
				mAddButton.setVisibility(View.GONE);
			}
		}

		if(mArrayAdapter != null)
			mArrayAdapter.notifyDataSetChanged();

		// The listener is keyed by the class's simple name, and onPause removes it by the same
		// key, so these two calls must stay paired.
		Data.addListener(getClass().getSimpleName(), new LocalDevicesListener());
	}

	public void onPause() {

		super.onPause();
		
		ClientLog.d(LOG_TAG, "onPause ");

		Data.removeListener(getClass().getSimpleName());
	}

	public void onDestroy() {
		
		ClientLog.v(LOG_TAG, "onDestroy");

		super.onDestroy();

		// With the adapter nulled, a later onDevicesChange returns early instead of rebuilding
		// rows for a destroyed view.
		mArrayAdapter = null;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		ClientLog.d(LOG_TAG, "onCreateOptionsMenu()");
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		ClientLog.d(LOG_TAG, "onPrepareOptionsMenu()");
	}

	public void invalidateMenu() {
		Activity activity = getActivity();
		if (activity != null) {
			activity.invalidateOptionsMenu();
		}
	}


	//===========================================
	// device selection
	//===========================================

	private class LocalDevicesListener extends GenericDataListener {
		public void onDevicesChange() {
			ClientLog.i(LOG_TAG, "onDevicesChange");
			// Skips all work once onDestroy has run.
			if(mArrayAdapter == null)
				return;

			Activity activity = getActivity(); 
			if (activity != null) {
				// The rebuild is posted to the UI thread because the RecyclerView and
				// SwipeRefreshLayout may only be touched there. The adapter is checked again
				// inside run because onDestroy can null it before the runnable executes.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						ClientLog.i(LOG_TAG, "onDevicesChange: update UI");

						// remove the refresh symbol
						if (mSwipeContainer != null)
							mSwipeContainer.setRefreshing(false);						
						
						if(mArrayAdapter!=null) {
							buildItemList();
							// setData receives the same mItemList the adapter already holds, and
							// notifyDataSetChanged then redraws every row.
							mArrayAdapter.setData(mItemList);
							mArrayAdapter.notifyDataSetChanged();
						}
					}
				});
			}
		}
	}
		

	/**
	 * These values are stored in Item.type and returned by getItemViewType, so the view-type
	 * switches in the adapter must handle both.
	 */
	private static final int TYPE_PARENT = 0;
	private static final int TYPE_CHILD = 1;

	/**
	 * Header rows carry CallMode.Type.INVALID and child rows the mode they select.
	 * invisibleChildren is null while a header is expanded; otherwise it holds the header's hidden
	 * children in their original order.
	 */
	private class Item {
		public int type;
		public quatezo.android.datamodel.Device device;
		public CallMode.Type callMode;
		List<Item> invisibleChildren;
		Item(int type, CallMode.Type callMode, quatezo.android.datamodel.Device device) 
		{
			this.type = type;
			this.device = device;
			this.callMode = callMode;
		}
	}
	private class DeviceSelectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		private List<Item> data;
		DeviceSelectionAdapter(List<Item> data) {
			this.data = data;
		}
		public void setData(List<Item> data) {
			this.data = data;
		}
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater li = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (li == null) {
				ClientLog.e(LOG_TAG, "onCreateViewHolder: no layout inflater");
				// Null is returned when no inflater is available and, below, for any view type
				// other than the two row types.
				return null;
			} 
			View v;
			switch (viewType) {
				case TYPE_CHILD:
					v = li.inflate(R.layout.callmode_item, parent, false);
					ListChildViewHolder childController = new ListChildViewHolder(v);
					return childController;

				case TYPE_PARENT:
					v = li.inflate(R.layout.device_item, parent, false);
					ListHeaderViewHolder itemController = new ListHeaderViewHolder(v);
					return itemController;

				default:
					return null;
			}
		}
		@Override
		public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
			final Item item = data.get(position);
			switch (item.type) {
				case TYPE_CHILD: {
					final ListChildViewHolder childController = (ListChildViewHolder) holder;
					childController.callMode.setText(item.callMode.getLocalizedString(getActivity()));
					// The radio is checked only when the device's current mode equals this row's
					// mode, so one device shows at most one checked child.
					childController.radioButton.setChecked(item.device.getCallMode() == item.callMode);
					childController.view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Checking the radio first gives visible feedback during the 300 ms
							// delay before the popup closes.
							childController.radioButton.setChecked(true);
							setCallMode(item.device, item.callMode);
							Data.writeDevices();
							DeviceSelectionAdapter.this.notifyDataSetChanged();
							dismiss();
						}
					});
				}
				break;
				case TYPE_PARENT: {
					final ListHeaderViewHolder itemController = (ListHeaderViewHolder) holder;
					// The header keeps its Item so that click handlers can look up its current
					// position, which shifts as rows are inserted or removed.
					itemController.refferalItem = item;
					itemController.deviceMain.setText(item.device.getName());
					itemController.deviceSub.setText(item.device.getLocalizedCallMode(MobileClientApp.sMainActivity));
					itemController.deviceImage.setImageResource(item.device.getImageResourceId());
					itemController.btn_expand_toggle.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							int c = 0;
							// Collapse path. Example: header at index 2 with children at 3 and 4
							// gives pos 3; both children are removed while later rows shift into
							// pos, so c becomes 2 and notifyItemRangeRemoved(3, 2) runs.
							if (item.invisibleChildren == null) {
								// collapse: hide the call modes of this device
								item.invisibleChildren = new ArrayList<>();
								int index = data.indexOf(itemController.refferalItem);
								int pos = index + 1;
								while (data.size() > pos && data.get(pos).type == TYPE_CHILD) {
									item.invisibleChildren.add(data.remove(pos));
									c++;
								}
								notifyItemRangeRemoved(pos, c);
								return;
							}
							// collapse the first expanded device before expanding this one
							for (Item p : data) {
								if (p.type == TYPE_PARENT) {
									if (p.invisibleChildren == null) {
										int index = data.indexOf(p);
										p.invisibleChildren = new ArrayList<>();
										int pos = index + 1;
										while (data.size() > pos && data.get(pos).type == TYPE_CHILD) {
											p.invisibleChildren.add(data.remove(pos));
											c++;
										}
										notifyItemRangeRemoved(pos, c);
										break;
									}
								}
							}
							// The index is looked up again because collapsing an earlier header
							// may have shifted this one up. Example: header now at 5 with two
							// hidden children inserts them at 6 and 7, pos ends at 8, and
							// notifyItemRangeInserted(6, 2) runs.
							int index = data.indexOf(itemController.refferalItem);
							int pos = index + 1;
							for (Item it : item.invisibleChildren) {
								data.add(pos, it);
								pos++;
							}
							notifyItemRangeInserted(index + 1, pos - index - 1);
							// Null marks this header as expanded for the next toggle.
							item.invisibleChildren = null;
						}
					});
					itemController.view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// A header tap keeps the device's own call mode but makes the device
							// active. setCallMode returns early for an unchanged mode on this
							// device, yet setActive and writeDevices still run here.
							setCallMode(item.device, item.device.getCallMode());
							Data.getDevices().setActive(item.device);
							Data.writeDevices();
							DeviceSelectionAdapter.this.notifyDataSetChanged();
							dismiss();
						}
					});
					// Returning true consumes the long press, so the plain click handler does not
					// also fire.
					itemController.view.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							new DeviceEditDialog(item.device).show(getActivity());
							return true;
						}
					});
				}
				break;
			}
		}
		@Override
		public int getItemViewType(int position) {
			return data.get(position).type;
		}
		@Override
		public int getItemCount() {
			return data.size();
		}
		private class ListHeaderViewHolder extends RecyclerView.ViewHolder {
			Item refferalItem;
			public View view;
			TextView deviceMain;
			TextView deviceSub;
			ImageView deviceImage;
			ImageView btn_expand_toggle;
			ListHeaderViewHolder(View itemView) {
				super(itemView);
				view = itemView;
				deviceMain = itemView.findViewById(R.id.deviceMain);
				deviceSub = (TextView) itemView.findViewById(R.id.deviceSub);
				btn_expand_toggle = (ImageView) itemView.findViewById(R.id.expandImage);
				deviceImage = itemView.findViewById(R.id.deviceImage);
			}
		}
		private class ListChildViewHolder extends RecyclerView.ViewHolder {
			public View view;
			public TextView callMode;
			RadioButton radioButton;
			ListChildViewHolder(View itemView) {
				super(itemView);
				view = itemView;
				callMode = itemView.findViewById(R.id.callMode);
				radioButton = itemView.findViewById(R.id.radioButton);
			}
		}
	}

	/**
	 * Set/Update active Callmode in Device list and current smartphone
	 * Does nothing if the call mode is unchanged and the device is this device
	 * @param activeDevice device to make active
	 */
	public static void setCallMode(Device activeDevice, CallMode.Type new_mode) {
		
		// The current mode is read before anything changes. It decides which monitor is stopped
		// and, at the end, which status icon is reset.
		CallMode.Type current_mode = Data.getDevices().getCallModeCurrent();
		
		// Ignore if callmode is not changed
		if(current_mode == new_mode 
				&& activeDevice.isThisDevice()){
			return;
		}

		// Only VOIP and CTI have teardown; every other current mode passes through this switch
		// with nothing to stop.
		switch(current_mode) {
			// Stop phone monitor in PAL
			case VOIP:	
					ModuleManager.getModuleManager().getVoipInterface().stopVoipMonitor();
					MobileClientApp.setVoIPRegistrationStatus(false);
					NetworkAvailability.stopPropagate();
					break;
			// Stop CSTA monitor in PAL
			case CTI:	
					ModuleManager.getModuleManager().getVoipInterface().stopCSTAMonitor();
					MobileClientApp.setCTIRegistrationStatus(false);
					break;
		}
		switch(new_mode) {
			// start phone monitor in PAL
			case VOIP:	if (MobileClientApp.isNetworkStateValidForVoIP())
						{
							activeDevice.setCallMode(new_mode);
							Data.getDevices().setActive(activeDevice);
							MobileClientApp.initVoipService();
						}
						break;
			// start CSTA monitor in PAL	
			case CTI:
					// The server is told the CTI device id first, then the CSTA monitor is
					// started.
					MobileClientApp.sPalService.palSetCTIDevice(activeDevice.getDeviceId(), new PalServiceListener());
					ModuleManager.getModuleManager().getVoipInterface().startCSTAMonitor();
					break;
			case CALLBACK:
					// The callback type follows the callback target: this device uses the
					// mobile-phone type, a SERVER device the office phone, and a USER device the
					// custom type with its number set here. Other device types leave the type
					// unchanged.
					if(activeDevice.isThisDevice()) {
						// callback to this device uses callback type 20
						UserInfo.setCallbackType(UserInfo.CALLBACK_MOBILEPHONE);
					}
					else 
						switch(activeDevice.getType()) {
						case SERVER:
								UserInfo.setCallbackType(UserInfo.CALLBACK_OFFICEPHONE);
								break;
						case USER:
								UserInfo.setCallbackType(UserInfo.CALLBACK_CUSTOM);
								UserInfo.setCallbackCustomNumber("123");
								break;
						}
					break;
			case CALLTHROUGH:break;
			case DIRECTCALL:break;
			default: ClientLog.e(LOG_TAG, "onClick: unknown callmode " + new_mode);
					break;
		}				
		
		// Common tail for every mode: store the mode, mark the device active, save the device
		// list, upload the push token and persist user info.
		activeDevice.setCallMode(new_mode);
		Data.getDevices().setActive(activeDevice);
		Data.writeDevices();
		AppUtility.getAndUploadPushToken();

		UserInfo.makePersistant();
		
		// Need to update Mobile Control foreground service
		if (MobileClientService.isReady())
		{
			// Reset status icons
			switch(current_mode)
			{
				case VOIP:	MobileClientService.getInstance().updateVoIPStatusIcon(false);
							break;
				case CTI:	MobileClientService.getInstance().updateCTIStatusIcon(false);
							break;
				default:	if (new_mode == CallMode.Type.VOIP)
							{
								MobileClientService.getInstance().updateVoIPStatusIcon(false);
							}
							else if (new_mode == CallMode.Type.CTI)
							{
								MobileClientService.getInstance().updateCTIStatusIcon(false);
							}
							break;
						
			}
		}
	}

	//===========================================
	// Popup processing
	//===========================================

	public void setPopupContainer(PopupContainer popupContainer) {
		mPopupContainer = popupContainer;
	}
	
	// Dismiss Popup 
	private void dismiss() {

		// Without a container there is nothing to close, so no delayed task is posted.
		if (mPopupContainer == null)
			return;

		// Dismiss delayed leaves enough time to give user feedback
		new Handler().postDelayed(new Runnable() {
		    @Override
		    public void run() {
		    	mPopupContainer.dismiss();
		    }
		}, 300);
	}
}
