/*
 * Collects a description and a phone number, checks them locally, and asks the PalApi backend to
 * normalize the number before saving it. The Save click runs validate() and then sends a
 * "normalizeDiallingNumber" transaction on a worker thread, passing the static
 * mMynumberAddInstance as the result target. palResultCallback parses the XML answer, puts the
 * normalized number into mStrNewNumber and posts a success or failure code to the static handler.
 * On success the handler validates again and calls addNormalizedMyNumber, which stores and
 * persists the entry, notifies the module named by the "via" extra and finishes with RESULT_OK.
 */
package quatezo.android.app;

import SelbeBex.api.PalApi;
import SelbeBex.api.PalCmd;
import SelbeBex.api.PalResult;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.StringReader;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import quatezo.android.app.commmuni5.R;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.MyNumber;
import quatezo.android.util.Utilities;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Activity for adding a new personal number.
 */
public class MyNumberAdd extends Activity implements PalResult
{
	private static final String LOG_TAG = "MYNUMBER_ADD";

	/**
	 * Message codes posted by palResultCallback and read by the handler from msg.what.
	 */
	private static final int RESULT_NORMALIZATION_SUCCESS = 0;
	private static final int RESULT_NORMALIZATION_FAILED = 1;

	/**
	 * Static so that the static handler can reach the live activity; it is set in onCreate,
	 * cleared in onDestroy, and the handler checks it for null before use.
	 */
	public static MyNumberAdd mMynumberAddInstance = null;
	private EditText mNewDescription;
	private EditText mNewNumber;
	private String mStrNewDescription = "";
	/**
	 * Holds the typed number until palResultCallback overwrites it with the normalized number that
	 * is later saved.
	 */
	private String mStrNewNumber = "";

	/**
	 * Static so that the handler can re-enable the button after a failed or rejected
	 * normalization.
	 */
	private static Button mMynumberSaveButton = null;

	/**
	 * Set in onCreate and onResume and cleared only in onDestroy; when false, palResultCallback
	 * posts nothing to the handler.
	 */
	public static boolean isActivityActive;

	private PalApi sPbx = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		ClientLog.d(LOG_TAG, "onCreate:");

		setContentView(R.layout.mynumbersadd);

		mMynumberAddInstance = this;
		isActivityActive = true;

		sPbx = MobileClientApp.getPalApi();
		
		// These locals shadow the fields of the same names, so the fields stay null until the Save
		// click looks the views up again.
		EditText mNewNumber = (EditText) findViewById(R.id.newNumber);
		EditText mNewDescription = (EditText) findViewById(R.id.newDescription);	

		Bundle extras = getIntent().getExtras();
		if (null != extras && null != extras.getString("description"))
		{
			// Spaces are removed from the passed number, so "089 123" is shown as "089123"; both
			// extras are applied only when a description extra is present.
			mNewNumber.setText((extras.getString("number")).replace(" ", ""));
			mNewDescription.setText(extras.getString("description"));
			// to set cursor depending on text length
			mNewDescription.setSelection(mNewDescription.getText().length());
		}

		// Returning false lets the EditText still take focus and place the cursor after scrollDown
		// is scheduled.
		mNewNumber.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				scrollDown();
				return false;
			}
		});

		mNewNumber.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// If the event is a key-down event on the "enter" button
				if ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
				{
					// Hides the soft keyboard on an Enter key event; returning false keeps the
					// default editor action handling.
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
				return false;
			}
		});

		mMynumberSaveButton = (Button) findViewById(R.id.myNumberSaveButton);
		mMynumberSaveButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ClientLog.v(LOG_TAG, "onClick: Save");
				ClientLog.d(LOG_TAG, "onClick:Adding to the database");

				// Looks the views up again here because onCreate kept them only in locals.
				MyNumberAdd.this.mNewDescription = (EditText) findViewById(R.id.newDescription);
				MyNumberAdd.this.mNewNumber = (EditText) findViewById(R.id.newNumber);

				mStrNewDescription = MyNumberAdd.this.mNewDescription.getText().toString();
				mStrNewNumber = MyNumberAdd.this.mNewNumber.getText().toString();

				// validate also rejects descriptions and numbers that already exist in Data, so no
				// request is sent for a duplicate.
				if (validate())
				{
					// Disabled while the request is outstanding, to block repeated sends; the
					// handler re-enables it when the number is not saved.
					mMynumberSaveButton.setEnabled(false);

					// The raw typed number is sent under the "userinput" key and turned into the
					// transaction parameter string.
					HashMap<String, String> paramHashMap = new HashMap<String, String>();
					paramHashMap.put("userinput", mStrNewNumber);
					String sParameters = ModuleManager.getModuleManager().getAppInterface()
							.getTransactionParams(paramHashMap);

					ClientLog.d(LOG_TAG, "Sending PalCmd.NORMALIZE_NUMBER: ");
					ClientLog.d(LOG_TAG, "Sending : sParameters:" + sParameters);

					// invokeCommand runs off the UI thread; its answer comes back through
					// palResultCallback on mMynumberAddInstance.
					Thread palThread = new Thread()
					{
						@Override
						public void run()
						{
							ClientLog
									.i(
											LOG_TAG,
											"------------------------------------------------------------------\n"
													+ "Sending normalizeDiallingNumber\n"
													+ "------------------------------------------------------------------");
							long transId = Home.getTransactionId();
							if (sPbx == null)
							{
								ClientLog.e(LOG_TAG, "onClickListener: no sPBX for normalization");
							}
							else
							{
								sPbx.invokeCommand(Home.PAL_USER_ID, transId,
										PalCmd.transaction("normalizeDiallingNumber", sParameters),
										mMynumberAddInstance);
							}
						}
					};
					palThread.start();
				}
			}
		});

		// Add the Cancel Button
		Button mCancelButton = (Button) findViewById(R.id.myNumberCancelButton);
		mCancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ClientLog.v(LOG_TAG, "onClick: Cancel");
				// The "via" extra is only logged on cancel; the caller receives RESULT_CANCELED.
				Bundle bundle = getIntent().getExtras();
				if (bundle != null)
				{
					String via = bundle.getString("via");
					if (via != null && !via.equals(""))
					{
						ClientLog.v(LOG_TAG, "via : " + via);
					}
				}
				finishWithResult(RESULT_CANCELED);
				finish();
			}
		});
	}
	
	// function to scroll bottom
	public void scrollDown()
	{
		// The Handler is bound to the calling thread's looper, and the runnable scrolls to the
		// ScrollView's bottom after 300 ms.
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				ScrollView sv = (ScrollView) findViewById(R.id.myNumberAddScrollView);
				sv.scrollTo(0, sv.getBottom());
			}
		}, 300L);
	}

	/*
	 * checks if the data being added to the database is correct or not and
	 * shows a toast on error
	 */
	boolean validate()
	{
		try
		{
			// The checks run in order: empty fields, then reserved descriptions matched exactly
			// against the string resources, then whitespace-only fields. For example, a
			// description of "   " passes the length test but fails the trim test and shows the
			// invalid-description toast.
			if (mStrNewDescription.length() <= 0 || mStrNewNumber.length() <= 0)
			{
				Utilities.showToast(R.string.validation_err_field_empty);
				return false;
			}
			else if (mStrNewDescription.equals(getResources().getString(R.string.mobile_phone))
					|| mStrNewDescription.equals(getResources().getString(R.string.mobile_phone2))
					|| mStrNewDescription.equals(getResources().getString(R.string.office_phone))
					|| mStrNewDescription.equals(getString(R.string.feature_voicemail))
					|| mStrNewDescription.equals(getString(R.string.feature_time_planner))
					|| mStrNewDescription.equals(getString(R.string.feature_announcement))
					|| mStrNewDescription.equals(getString(R.string.feature_no_number))
					|| mStrNewDescription.equals(getString(R.string.contact_presence_no_duration))
					|| mStrNewDescription.equals(getString(R.string.contact_presence_announcement_voicemail))
					|| mStrNewDescription.equals(getString(R.string.contact_presence_announcement)))
			{
				// description must not be any of these
				Utilities.showToast(R.string.validation_err_invalid_description);
				return false;
			}
			else if (!(mStrNewDescription.trim().length() > 0) || !(mStrNewNumber.trim().length() > 0))
			{
				Utilities.showToast(R.string.validation_err_invalid_description);
				return false;
			}
			else if (!(mStrNewNumber.trim().length() > 0))
			{
				Utilities.showToast(R.string.validation_err_invalid_number);
				return false;
			}

			// strSqlDescription is the form used for the duplicate lookup, with apostrophes
			// doubled, so "Bob's" is looked up as "Bob''s"; a description containing only double
			// quotes enters the branch but is unchanged.
			String strSqlDescription = mStrNewDescription;

			// To check if control contains any "'" in it.
			boolean bFoundQuote = mStrNewDescription.contains("\"");
			boolean bFoundApostrophe = mStrNewDescription.contains("'");

			if (bFoundQuote == true || bFoundApostrophe == true)
			{
				strSqlDescription = mStrNewDescription.replace("'", "''");
			}

			// Remove line separators from the description
			final String endLine = System.getProperty("line.separator");

			// Line separators are removed from the stored description but become spaces in the
			// lookup string, so "a\nb" is stored as "ab" and looked up as "a b".
			if (mStrNewDescription.contains(endLine))
			{
				mStrNewDescription = mStrNewDescription.replace(endLine, "");
				strSqlDescription = strSqlDescription.replace(endLine, " ");
				ClientLog.i(LOG_TAG, "removing newline from description");
			}
			// The description is checked before the number. On the first call the number is the
			// raw input; when the handler calls validate again, it is the normalized number.
			MyNumber tempMyNumber = Data.getMyNumberFromDescription(strSqlDescription);
			if (tempMyNumber != null)
			{
				Utilities.showToast(R.string.validation_err_duplicate_description);
				return false;
			}
			else
			{
				MyNumber tempMyNumber2 = Data.getMyNumberFromNumber(mStrNewNumber);
				if (tempMyNumber2 != null)
				{
					Utilities.showToast(R.string.validation_err_duplicate_number);
					return false;
				}

			}
		}
		catch (Exception e)
		{
			ClientLog.e(LOG_TAG, "Error in validate()");
			ClientLog.e(LOG_TAG, "" + e.getMessage());
			// Any exception during validation counts as invalid input, without a toast.
			return false;
		}
		return true;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		isActivityActive = true;

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			ClientLog.v(LOG_TAG, "key Down()");
			finishWithResult(RESULT_CANCELED);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		ClientLog.d(LOG_TAG, "onPause()");
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Clearing the statics makes a late handler message skip this activity and its button.
		mMynumberAddInstance = null;
		isActivityActive = false;
		mMynumberSaveButton = null;

	}

	// handle the result of the number normalization
	private static Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// The message is dropped only when the main activity is also gone; otherwise it falls
			// through, and the null checks below limit what it can touch.
			if (Home.getInstance() == null || mMynumberAddInstance == null)
			{
				if (MobileClientApp.sMainActivity != null)
				{
					// client is still running in the background
				}
				else
				{
					ClientLog.v(LOG_TAG, " Thread ended safely : client is closed");
					return;
				}
			}

			if (msg.what == RESULT_NORMALIZATION_SUCCESS)
			{
				// The second validate checks the normalized number, so a number that only matches
				// an existing entry after normalization is still rejected and the button is
				// re-enabled.
				if (mMynumberAddInstance != null && mMynumberAddInstance.validate())
				{
					mMynumberAddInstance.addNormalizedMyNumber();
				}
				else if (mMynumberSaveButton != null)
				{
					mMynumberSaveButton.setEnabled(true);
				}
			}
			else if (msg.what == RESULT_NORMALIZATION_FAILED)
			{
				Utilities.showToast(R.string.validation_err_invalid_number_format);
				if (mMynumberSaveButton != null)
				{
					mMynumberSaveButton.setEnabled(true);
				}
			}
		}
	};

	@Override
	public void palResultCallback(int userid, long result, String answer)
	{

		// Answers that arrive after the app detaches are ignored.
		if (!MobileClientApp.getAppStateMachine().isAttached())
		{
			ClientLog.i(LOG_TAG, "Got palResultCallback after detach.");
			return;
		}

		NodeList result_NodeList, method_NodeList;
		Node result_Node = null, method_Node = null;
		String result_String = "", method_String = "";

		try
		{
			ClientLog.i(LOG_TAG,
					"================================================================= ");
			ClientLog.i(LOG_TAG, "palResultCallback Result TransId = " + result + ", Result: " + answer);
			ClientLog.i(LOG_TAG,
					"================================================================= ");

			// The answer is parsed as XML, and the text of the first "result" and "method"
			// elements is read; a missing or empty element leaves the string as "".
			Document lDocument = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(
					new InputSource(new StringReader(answer)));
			result_NodeList = lDocument.getElementsByTagName("result");
			if (result_NodeList != null && result_NodeList.getLength() > 0)
			{
				result_Node = result_NodeList.item(0);
				if (result_Node.hasChildNodes())
				{
					result_String += result_Node.getFirstChild().getNodeValue();
				}
			}
			method_NodeList = lDocument.getElementsByTagName("method");

			if (method_NodeList != null && method_NodeList.getLength() > 0)
			{
				method_Node = method_NodeList.item(0);

				if (method_Node.hasChildNodes())
				{
					method_String += method_Node.getFirstChild().getNodeValue();
				}
			}
			
			// If the activity has been destroyed, nothing is posted, so no save takes place.
			if (!isActivityActive)
			{
				return;
			}
			
			// Only results of the normalization request are handled here
			if (method_String.equals("normalizeDiallingNumber"))
			{
				// Reset mNewNumber
				mStrNewNumber = "";

				// mStrNewNumber was cleared just above, so any failure path leaves it empty.
				if (result_String.equals("SUCCESS"))
				{
					// Parse the returned xml.
					NodeList result_NodeList2 = lDocument.getElementsByTagName("normalizedNumber");
					if (result_NodeList2 != null && result_NodeList2.getLength() > 0
							&& result_NodeList2.item(0).hasChildNodes())
					{
						// Strip a leading dash ('-') from the returned number
						Node result_Node2 = result_NodeList2.item(0);
						mStrNewNumber = result_Node2.getFirstChild().getNodeValue();
						// A leading dash is dropped, so "-089123" becomes "089123"; an empty value
						// is kept as it is.
						if ((mStrNewNumber.length() > 0) && (mStrNewNumber.charAt(0) == '-'))
						{
							mStrNewNumber = mStrNewNumber.substring(1);
						}

						handler.sendEmptyMessage(RESULT_NORMALIZATION_SUCCESS);
					}
					else
					{
						// A SUCCESS answer without a non-empty normalizedNumber element is treated
						// as a failure.
						handler.sendEmptyMessage(RESULT_NORMALIZATION_FAILED);
					}
				}
				else
				{
					handler.sendEmptyMessage(RESULT_NORMALIZATION_FAILED);
				}
			}
			else
			{
				// An answer for any other method is also reported as a normalization failure.
				handler.sendEmptyMessage(RESULT_NORMALIZATION_FAILED);
			}
		}
		catch (Exception e)
		{
			// A parse or other error is reported as a failure, which re-enables the Save button.
			ClientLog.e(LOG_TAG, "palResultCallback Exception : " + e.getMessage());
			handler.sendEmptyMessage(RESULT_NORMALIZATION_FAILED);
		}

	}

	@Override
	public void palAttachCallback(int userid, int result, String answer)
	{
	}

	/**
	 * Adds the entry to Data, writes the list out, and then informs the calling screen before
	 * finishing.
	 */
	private void addNormalizedMyNumber()
	{
		// Save my number to database
		Data.addMyNumber(new MyNumber(mStrNewNumber, mStrNewDescription));
		// write it to xml
		Data.writeMyNumberList();

		// Notifications are sent only while the main activity exists. A non-empty "via" shows the
		// saved toast; "featureDetails" updates the feature module, "callModes" updates the
		// dialer's callback number, and "myNumbers" only shows the toast.
		if (MobileClientApp.sMainActivity != null)
		{
			Bundle bundle = getIntent().getExtras();
			if (bundle != null)
			{
				String via = bundle.getString("via");
				if (via != null && !via.equals(""))
				{
					Toast.makeText(getApplicationContext(), R.string.saved, Toast.LENGTH_SHORT).show();
					if (via.equals("featureDetails"))
					{
						ClientLog.v(LOG_TAG, "FeaturePanelXList.mResultString : " + mStrNewNumber);
						ModuleManager.getModuleManager().getFeatureInterface()
								.updateFeatureWithNewNumber(mStrNewNumber, mStrNewDescription);
					}
					else if (via.equals("callModes"))
					{
						ModuleManager.getModuleManager().getDialerInterface()
								.updateCallBackNumber(mStrNewDescription, mStrNewNumber);
					}
				}
			}
		}

		// RESULT_OK tells the calling activity that a number was stored.
		finishWithResult(RESULT_OK);
		finish();
	}

	/**
	 * finish the activity and return the status
	 * 
	 * @param resultCode
	 *            : the result code which needs to return to the parent activity
	 */
	private void finishWithResult(int resultCode)
	{
		// Set the result code and
		// Return the result to the caller of this activity.
		setResult(resultCode);
		// finish() runs here right after setResult, so callers do not have to call it themselves.
		finish();
	}
}
