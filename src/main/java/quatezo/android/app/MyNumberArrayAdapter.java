package quatezo.android.app;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import quatezo.android.app.commmuni5.R;

/**
 * Build the ListView from an array of number descriptions & numbers.
 */
public class MyNumberArrayAdapter extends ArrayAdapter<String>
{
	// Class name for Log tag
	public static final String LOG_TAG = "MY_NUMBER_ADAPTER";
	private final Activity mContext;
	private ArrayList<String> mDescriptions;
	private ArrayList<String> mNumbers;

	/**
	 * Only the descriptions are set here; setAdapterList must supply the numbers before the first
	 * getView, or reading mNumbers fails.
	 */
	public MyNumberArrayAdapter(Activity context, ArrayList<String> descriptions)
	{
		super(context, R.layout.mynumbers, descriptions);
		mContext = context;
		mDescriptions = descriptions;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		LayoutInflater inflater = mContext.getLayoutInflater();
		// A fresh row is inflated on every call and convertView is ignored, so rows are never
		// recycled.
		View rowView = inflater.inflate(R.layout.mynumbers, null, true);
		TextView myNumbersDescriptionText = (TextView) rowView.findViewById(R.id.myNumberDescription);
		TextView myNumbersNumberText = (TextView) rowView.findViewById(R.id.myNumber);

		// Description
		myNumbersDescriptionText.setText(mDescriptions.get(position));

		rowView.findViewById(R.id.myNumberDropDownImage).setVisibility(View.INVISIBLE);

		// Office and mobile numbers, and all rows while offline or detached, handle the click themselves
		if (mDescriptions.get(position).equals(
				MobileClientApp.getInstance().getResources().getString(R.string.office_phone))
				|| mDescriptions.get(position).equals(
						MobileClientApp.getInstance().getResources().getString(R.string.mobile_phone))
				|| mDescriptions.get(position).equals(
						MobileClientApp.getInstance().getResources().getString(R.string.mobile_phone2))
				|| !UserInfo.isNetworkAvailable(MobileClientApp.getInstance())
				|| !MobileClientApp.getAppStateMachine().isAttached())
		{
			rowView.setClickable(true);
			rowView.findViewById(R.id.myNumberDropDownImage).setVisibility(View.INVISIBLE);
		}


		// Phone number
		myNumbersNumberText.setText(mNumbers.get(position));
		return rowView;
	}

	/**
	 * Sets the descriptions and numbers shown by this adapter.
	 * 
	 * @param context
	 * @param description
	 * @param numbers
	 */
	public void setAdapterList(Activity context, ArrayList<String> description, ArrayList<String> numbers)
	{
		// Both lists are shared by reference with the caller, not copied.
		mDescriptions = description;
		mNumbers = numbers;
	}

	/**
	 * This routine will return the number corresponding to the selected options
	 * 
	 * @param position
	 *            - Selected item position
	 * @return Number corresponding to the Selected item.
	 */
	public String GetNumber(int position)
	{
		return mNumbers.get(position);
	}
}
