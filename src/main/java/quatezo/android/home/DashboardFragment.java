/*
 * Shows one dashboard, chosen by the name in the fragment arguments, as a three-column
 * drag-and-drop grid of contacts, speed dials and add tiles. onCreateView builds the item list by
 * reconciling the stored dashboard with current favorites and speed dials. It then wires taps to
 * detail popups or the add chooser, long presses to edit mode, drops to saving the new order and
 * BACK to leaving edit mode. Swipe-to-refresh asks the service for contact groups and rebuilds the
 * list when the answer arrives. All these callbacks share mName, mAdapter and mSwipeContainer, and
 * the adapter and container exist only after onCreateView.
 */
package quatezo.android.home;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.PopupContainer;
import quatezo.android.app.UserInfo;
import quatezo.android.app.commmuni5.R;
import quatezo.android.datamodel.Contact;
import quatezo.android.datamodel.Dashboard;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.Speeddial;
import quatezo.android.service.PalServiceListener;
import quatezo.android.service.ResponseDataList;
import quatezo.android.util.Utilities;

import org.askerov.dynamicgrid.DynamicGridView;

/**
 * This class provides the dashboard screen
 */
public class DashboardFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener
{
	private final static String LOG_TAG = DashboardFragment.class.getSimpleName();
	/**
	 * Argument key for the dashboard name. A missing or empty value selects the default dashboard,
	 * which is named by the empty string.
	 */
	public static final String ARG_NAME = "ARG_NAME";

	/**
	 * Fragment tags for the popups. Each tag is checked with findFragmentByTag before a popup is
	 * shown, so a second tap does not open another copy.
	 */
	private static final String speeddialViewPopup = "SpeeddialDetailViewPopup";
	private static final String detailViewPopup = "DetailViewPopup";
	private static final String addFavoritePopup = "AddFavoritePopup";

	/**
	 * Empty for the default dashboard, and only that dashboard gets favorites added in
	 * buildItemList.
	 */
	private String mName;
	private DashboardAdapter mAdapter;
	private SwipeRefreshLayout mSwipeContainer;
	private DynamicGridView gridView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		super.onCreateView(inflater, container, savedInstanceState);
		ClientLog.d(LOG_TAG, "onCreateView()");

		// dashboard name from fragment arguments
		mName = "";
		final Bundle args = getArguments();

		if (args != null) 
		{
			final String name = args.getString(ARG_NAME);

			if (name != null && name.length() > 0)
			{
				mName = name;
			}
		}

		View view = inflater.inflate(R.layout.home_dashboard, container, false);

		// The adapter starts from buildItemList, so the saved dashboard is reconciled with
		// favorites and speed dials each time the view is created. The grid is laid out in three
		// columns.
		mAdapter = new DashboardAdapter(getActivity(), buildItemList(), 3);

		// swipe down for refresh
		mSwipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
		mSwipeContainer.setOnRefreshListener(this);
		mSwipeContainer.setColorSchemeResources(R.color.app_blue);

		gridView = (DynamicGridView) view.findViewById(R.id.dynamic_grid);

		if (AppUtility.isDeskphone())
		{
			// drag and drop animation duration on deskphones
			gridView.setAnimationDuration(400);
		}

		gridView.setAdapter(mAdapter);

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long l)
			{
				// Tiles are handled by type: contacts and speed dials open a PopupContainer
				// configured through Bundle arguments, and the ADD tile opens the add chooser.
				var item = (DashboardItem) mAdapter.getItem(position);

				if (item.isContact())
				{
					// show contact detail view

					if (getFragmentManager().findFragmentByTag(detailViewPopup) == null)
					{
						Bundle data = new Bundle();
						// The contact popup receives a popup type code, the dashboard name and the
						// contact's bookId.
						data.putInt("popupType", 4);
						data.putString("dashboardName", mName);
						data.putString("bookId", ((DashboardItemContact) item).getContact().bookId);
						var dialog = new PopupContainer();
						dialog.setArguments(data);
						dialog.show(getFragmentManager(), detailViewPopup);
					}
				}
				else if (item.isSpeedDial())
				{
					// show speeddial detail view
					if (getFragmentManager().findFragmentByTag(speeddialViewPopup) == null) 
					{
						final Bundle data = new Bundle();
						data.putInt("popupType", 5);
						// For a speed dial, its name is passed under the bookId key, and the popup
						// gets no dashboard name.
						data.putString("bookId", ((DashboardItemSpeeddial) item).getSpeeddial().getName());
						PopupContainer dialog = new PopupContainer();
						dialog.setArguments(data);
						dialog.show(getFragmentManager(), speeddialViewPopup);
					}
				}
				else if (item.isAdd())
				{
					// show add selection dialog
					showAddSelection();
				}
			}
		});

		gridView.setOnDropListener(new DynamicGridView.OnDropListener()
		{
			@Override
			public void onActionDrop() 
			{
				// Edit mode is ended before the grid's order is read and saved.
				gridView.stopEditMode();

				ClientLog.e(LOG_TAG, "onActionDrop: writeDashboardList mName=" + mName);

				// rewrite order of grid in dashboard list
				Data.removeDashboard(mName);
				Data.addDashboard(mName, (List) mAdapter.getItems());
				Data.writeDashboardList();
			}
		});

		gridView.setOnDragListener(new DynamicGridView.OnDragListener()
		{
			@Override
			public void onDragStarted(int position)
			{
				ClientLog.d(LOG_TAG,"drag started at position " + position);
			}

			@Override
			public void onDragPositionsChanged(int oldPosition, int newPosition)
			{
				ClientLog.e(LOG_TAG,String.format("drag item position changed from %d to %d", oldPosition, newPosition));
			}
		});

		gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(final AdapterView<?> adapterView, final View view, final int position, final long id)
			{
				// A long press starts drag-and-drop at the pressed tile, and returning true
				// consumes the event so that no item click follows.
				gridView.startEditMode(position);
				return true;
			}
		});

		// key listener to handle BACK key during edit mode
		view.setFocusableInTouchMode(true);
		// The root view must be focusable and focused to receive the key events handled below.
		view.requestFocus();
		view.setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(final View v, final int keyCode, final KeyEvent event)
			{
				// BACK is consumed only while editing, where it ends edit mode, and otherwise it
				// falls through to normal back handling.
				if( keyCode == KeyEvent.KEYCODE_BACK && gridView.isEditMode())
				{
					gridView.stopEditMode();
					return true;
				}
				return false;
			}
		});

		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		ClientLog.d(LOG_TAG, "onResume");
	}

	@Override
	public void onPause()
	{
		super.onPause();
		ClientLog.d(LOG_TAG, "onPause");
	}

	@Override
	public void onDestroy()
	{
		ClientLog.d(LOG_TAG, "onDestroy()");

		super.onDestroy();

		// Cleared so that onRefresh and a late contact-group response can tell that the view is
		// gone.
		mSwipeContainer = null;
	}

	@Override
	public void onRefresh()
	{
		if (mSwipeContainer != null)
		{
			// check network first
			if (!UserInfo.isNetworkAvailable(MobileClientApp.getInstance()))
			{
				// Without network the spinner is stopped at once, because no response will arrive
				// to stop it.
				Utilities.showToast(R.string.network_unavailable);
				mSwipeContainer.setRefreshing(false);
				return;
			}

			// The spinner stays on until LocalPalServiceListener receives the contact-group
			// response.
			MobileClientApp.sPalService.palQueryContactGroups(new LocalPalServiceListener());
		}
	}

	/**
	 * Update the dashboard list (rebuild list).
	 */
	public void updateList()
	{
		// Before onCreateView the adapter is null and the call does nothing. The list is rebuilt
		// through buildItemList, which may also rewrite the stored dashboard list.
		if (mAdapter != null)
		{
			mAdapter.set(buildItemList());
			mAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Update the contents of the grid (presence).
	 */
	public void updateContent()
	{
		// Only rebinds the visible tiles and does not rebuild the item list.
		if (mAdapter != null)
		{
			mAdapter.updateContent();
		}
	}

	/**
	 * Build the list of DashboardItems. 
	 * Automatically add new favorites to the default dashboard.
	 * 
	 * @return Returns the list of dashboard items. The list may be empty.
	 */
	private List<DashboardItem> buildItemList()
	{
		ClientLog.d(LOG_TAG, "buildItemList: name=" + mName);

		// The Dashboard for this name may be null, in which case stale items are collected but not
		// removed.
		Dashboard dashboard = Data.getDashboard(mName);
		// savedList is the list returned when no name is given. It is read before any favorites
		// are added, so the new favorites are not checked again below.
		List<DashboardItem> savedList = Data.getDashboardList();

		ClientLog.d(LOG_TAG, "buildItemList: read list size=" + savedList.size());

		boolean changed = false;

		// default dashboard: add favorites that are not yet on it

		if (mName.isEmpty())
		{
			List<Contact> favorites = new ArrayList<>();
			// Favorites are copied into a new list, so removing matches below touches only the
			// copy.
			favorites.addAll(Data.getAddressBook().getFavoritesAsContacts());

			ClientLog.d(LOG_TAG, "buildItemList: #favorites=" + favorites.size());

			// skip favorites already in the dashboard list
			for (DashboardItem item : savedList)
			{
				if (item.isContact())
				{
					Contact contact = ((DashboardItemContact) item).getContact();

					// A favorite already on the saved list is not added twice; compared by bookId,
					// as a complete address book read replaces the Contact objects.
					for (Contact favorite : favorites)
					{
						if (favorite.bookId.equals(contact.bookId))
						{
							favorites.remove(favorite);
							// The loop breaks right after the removal, so the for-each does not go
							// on over the changed list.
							break;
						}
					}
				}
			}

			// The favorites left are not yet on the dashboard, so each is stored for this
			// dashboard through Data.addDashboardItem and marks the list for writing.
			for (Contact contact : favorites)
			{
				Data.addDashboardItem(new DashboardItemContact(mName, contact));
				changed = true;
			}
		}

		// iterate dashboard list and collect contacts that are no longer favorites and deleted speeddials

		Iterator<DashboardItem> iterator = savedList.iterator();
		List<DashboardItem> remove = new ArrayList<>();
		
		while (iterator.hasNext()) 
		{
			// Example: a contact that is no longer a favorite, or a speed dial whose name
			// Data.getSpeeddialByName no longer finds, is collected here.
			DashboardItem item = iterator.next();

			if (item.isContact())
			{
				if (!((DashboardItemContact) item).getContact().isFavorite())
				{
					remove.add(item);
				}
			}
			else if (item.isSpeedDial())
			{
				String name = ((DashboardItemSpeeddial) item).getSpeeddial().getName();
				Speeddial speeddial = Data.getSpeeddialByName(name);
					
				if (speeddial == null)
				{
					remove.add(item);
				}
			}
		}

		if (dashboard != null)
		{
			for (DashboardItem item : remove)
			{
				// Removal goes through the Dashboard object, and changed is set only when at least
				// one item is removed.
				dashboard.removeItem(item);
				changed = true;
			}
		}

		// if dashboard has changed for any reason (add or delete) then rewrite list

		if (changed)
		{
			// Written once for additions and removals together.
			Data.writeDashboardList();
		}

		// return the current actual list - order is as in grid
		return Data.getDashboardList(mName);
	}

	private void showAddSelection()
	{
		// Order matters here: in onClick, index 0 opens the favorite-contact popup and index 1
		// opens the speed dial form.
		final CharSequence[] items = 
		{
			getString(R.string.add_item_contact), 
			getString(R.string.add_item_speeddial)
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(R.string.add_item_title).setItems(items, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int item)
			{
				if (item == 0)
				{
					if (getFragmentManager().findFragmentByTag(addFavoritePopup) == null)
					{
						Bundle data = new Bundle();
						data.putInt("popupType", 6);
						data.putString("dashboardName", mName);
						var dialog2 = new PopupContainer();
						dialog2.setArguments(data);
						dialog2.show(getFragmentManager(), addFavoritePopup);
					}
				}
				else if (item == 1)
				{
					showAddSpeeddial();
				}
			}
		});

		var dialog = builder.create();
		dialog.show();
	}

	private void showAddSpeeddial()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		LayoutInflater inflater = getActivity().getLayoutInflater();
		// Inflated without a parent because it becomes the dialog's content view.
		View view = inflater.inflate(R.layout.speeddial, null);
		final EditText name = (EditText) view.findViewById(R.id.name);
		final EditText number = (EditText) view.findViewById(R.id.number);

		builder.setView(view).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				Speeddial speeddial = new Speeddial(name.getText().toString(), number.getText().toString());

				// add speeddial to speeddial list
				Data.addSpeeddial(speeddial);
				// The speed dial is saved before the dashboard item, because buildItemList drops
				// speed dial items whose name Data.getSpeeddialByName cannot resolve.
				Data.writeSpeeddialList();

				// add speeddial to dashboard
				DashboardItemSpeeddial item = new DashboardItemSpeeddial(mName, speeddial);
				// The item is stored in Data and written, then also handed to the adapter, whose
				// addItem places it before the ADD tile without rebuilding the list.
				Data.addDashboardItem(item);

				// write dashboard list
				Data.writeDashboardList();

				// add it to the dynamic grid
				mAdapter.addItem(item);

				// display a confirmation
				Utilities.showToast(R.string.speeddial_added);
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
			}
		});

		var dialog = builder.create();
		dialog.show();
	}

	/**
	 * Receives the answer to the contact-group query sent by onRefresh. Its UI work is posted with
	 * runOnUiThread, because views may only be touched on the UI thread.
	 */
	private class LocalPalServiceListener extends PalServiceListener
	{
		@Override
		public void onQueryContactGroupsResponse(ResponseDataList responseList)
		{
			super.onQueryContactGroupsResponse(responseList);

			// isAdded ensures getActivity is not called on a fragment that has been detached in
			// the meantime.
			if (isAdded())
			{
				getActivity().runOnUiThread(new Runnable()
				{
					public void run()
					{
						// A null container means onDestroy has already run, so the list is not
						// rebuilt.
						if (mSwipeContainer != null)
						{
							mSwipeContainer.setRefreshing(false);
							updateList();
						}
					}
				});
			}
		}
	}
}
