package quatezo.android.app;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.ListFragment;

import java.util.ArrayList;

import quatezo.android.app.commmuni5.R;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.MyNumber;

/**
 * Lists the user's office, mobile and personal numbers. Inherits from ListFragment.
 */
public class MyNumbers extends ListFragment
{
	private static final String LOG_TAG = "MYNUMBERS";

	private ArrayList<String> mDescriptions;
	private ArrayList<String> mNumbers;
	private static MyNumbers mMynumberInstance = null;
	private MyNumberArrayAdapter mMyNumberAdapter = null;

	/**
	 * Called when fragment is created.
	 * 
	 * @param inflater
	 *            - The layout inflater
	 * @param container
	 *            - The container of the fragment
	 * @param savedInstanceState
	 *            - Saved state
	 * @return - The view of the fragment
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The fragment provides its own options menu only on phones
		if (AppUtility.isTablet())
		{
			setHasOptionsMenu(false);
		}
		else
		{
			setHasOptionsMenu(true);
		}

		ClientLog.d(LOG_TAG, "onCreateView()");

		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.mynumberslist, container, false);
		Bundle bundle = getArguments();

		if (bundle != null && bundle.getBoolean("hasTitleBar", false))
		{

			View title = view.findViewById(R.id.titleBar);

			title.setVisibility(View.VISIBLE);

			Button leftButton = (Button) title.findViewById(R.id.addButton);
			leftButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent addNumberIntent = new Intent(getActivity(), MyNumberAdd.class);
					addNumberIntent.putExtra("via", "myNumbers");
					getActivity().startActivity(addNumberIntent);
				}
			});
		}

		return view;
	}

	/**
	 * Called when the activity is finished created.
	 * 
	 * @param savedInstanceState
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		ClientLog.d(LOG_TAG, "onActivityCreated()");

		mMynumberInstance = this;

	}

	/**
	 * Called when fragment is visible.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		ClientLog.d(LOG_TAG, "onResume:");

		if (AppUtility.isTablet())
		{
			prepareMyNumbersOptionMenu();
		}

		// The list is rebuilt on every resume, so entries added or edited in MyNumberAdd or
		// MyNumberEdit appear when the user returns.
		displayMyNumberEntries();
	}

	/**
	 * Displays the list of existing mynumbers.
	 */
	public void displayMyNumberEntries() 
	{
		ClientLog.v(LOG_TAG, "displayMyNumberEntries:");
		
		prepareMynumberList();
		
		/* Mynumber list preparation */
		mMyNumberAdapter = new MyNumberArrayAdapter(getActivity(), mDescriptions);
		mMyNumberAdapter.setAdapterList(getActivity(), mDescriptions, mNumbers);
		
		setListAdapter(mMyNumberAdapter);
		ListView listView = getListView();
		listView.setDivider(new ColorDrawable(ContextCompat.getColor(MobileClientApp.getInstance(), R.color.listdivider)));
		listView.setDividerHeight(1);
		listView.setBackgroundColor(Color.WHITE);
		listView.setCacheColorHint(Color.WHITE);
		listView.setVerticalFadingEdgeEnabled(false);
	}

	/**
	 * Prepares the mynumber list
	 */
	private void prepareMynumberList()
	{
		ClientLog.v(LOG_TAG, "prepareMynumberList:");

		/* Get user information data */
		mDescriptions = new ArrayList<String>();
		mNumbers = new ArrayList<String>();

		String sBusinessPhoneNumber = UserInfo.getBusinessPhone();
		String sMobileNumber = UserInfo.getMobileNumber();
		String sMobileNumber2 = UserInfo.getMobileNumber2();

		// The business phone is always the first entry
		mDescriptions.add(getResources().getString(R.string.office_phone));
		mNumbers.add(sBusinessPhoneNumber);

		if (!sMobileNumber.equals(""))
		{
			mDescriptions.add(getResources().getString(R.string.mobile_phone));
			mNumbers.add(sMobileNumber);
		}
		if (!sMobileNumber2.equals(""))
		{
			mDescriptions.add(getResources().getString(R.string.mobile_phone2));
			mNumbers.add(sMobileNumber2);
		}

		// Existing list which is maintained locally
		java.util.List<MyNumber> numbers = Data.getMyNumberList();

		for (MyNumber number : numbers)
		{
			mDescriptions.add(number.getDescription());
			mNumbers.add(number.getNumber());
		}

	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		ClientLog.v(LOG_TAG, "onListItemClick:");

		super.onListItemClick(l, v, position, id);

		// Get the description and number of the clicked row.
		String Description = getListAdapter().getItem(position).toString();
		String Number = mMyNumberAdapter.GetNumber(position);

		Intent l_EditMyNumberActivity = null;
		try
		{
			l_EditMyNumberActivity = new Intent(getActivity(), MyNumberEdit.class);
			l_EditMyNumberActivity.putExtra("description", Description);
			l_EditMyNumberActivity.putExtra("number", Number);
			startActivity(l_EditMyNumberActivity);
		}
		catch (Exception e)
		{
			Toast.makeText(getActivity().getApplicationContext(), "" + e.getMessage(), Toast.LENGTH_SHORT).show();
			return;
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	static MyNumbers getInstance()
	{
		return mMynumberInstance;
	}

	/**
	 * Fill the option menu.
	 * 
	 * @param menu
	 *            - Menu
	 * @param inflater
	 *            - Menu inflater.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		createOptionsMenu(menu, inflater);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Fill the option menu.
	 * 
	 * @param menu
	 *            - Menu
	 * @param inflater
	 *            - Menu inflater.
	 */
	public void createOptionsMenu(Menu menu, MenuInflater inflater)
	{
		ClientLog.d(LOG_TAG, "onCreateOptionsMenu:");

		// The menu is inflated with the activity's inflater rather than the one passed in, so
		// tablets can call this directly.
		MenuInflater mnuInflater = getActivity().getMenuInflater();

		mnuInflater.inflate(R.menu.mynumbersmenu, menu);
	}

	/**
	 * Prepares the option menu before it is shown.
	 * 
	 * @param menu
	 *            - The Option menu.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		ClientLog.d(LOG_TAG, "onPrepareOptionsMenu:");

		super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Decide action on menu item.
	 * 
	 * @param item
	 *            - Menu item
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		super.onOptionsItemSelected(item);
		optionsItemSelected(item);

		// Always returns true, so the item counts as handled even when it matches neither branch.
		return true;
	}

	/**
	 * Decide action on menu item.
	 * 
	 * @param item
	 *            - Menu item
	 */
	public void optionsItemSelected(final MenuItem item)
	{
		ClientLog.d(LOG_TAG, "onOptionsItemSelected:");

		if (item.getItemId() == R.id.mynumbersAddMenu)
		{
			Intent addMyNumberActivity = new Intent(getActivity(), MyNumberAdd.class);
			addMyNumberActivity.putExtra("via", "myNumbers");
			getActivity().startActivity(addMyNumberActivity);

		}
		else if (item.getItemId() == android.R.id.home)
		{
			getActivity().finish();
			getActivity().overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		}
	}

	/**
	 * Called when fragment is Paused.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		ClientLog.d(LOG_TAG, "onPause ");
	}

	/**
	 * Called when fragment is destroyed.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();

		ClientLog.d(LOG_TAG, "onDestroy");

		mMynumberInstance = null;
	}

	@Override
	public void onStop()
	{
		super.onStop();

		ClientLog.d(LOG_TAG, "onStop");
	}

	/**
	 * Logs the option menu preparation while the fragment is added.
	 */
	void prepareMyNumbersOptionMenu()
	{
		if (!isAdded())
		{
			return;
		}

		ClientLog.v(LOG_TAG, "prepareMyNumbersOptionMenu -------");
	}
}
