/*
 * Lets the user edit or delete one stored number entry, a description plus a number, keeping the
 * local number list, the user's callback settings and the feature server in step. A save first
 * sends the typed number to the PAL for normalization on a worker thread. palResultCallback parses
 * the XML reply and posts a message to myNumberEditHandler, which continues the save on the UI
 * thread. Ordinary entries are then saved or deleted in AsyncTasks through saveMe and deleteMe,
 * which roll local changes back when the feature update fails. The mobile entry instead goes
 * through a changeUserProperties command, whose reply is also handled by the handler. The edit
 * state lives in static fields that these steps share, so onCreate must run before any of them.
 */
package quatezo.android.app;

import SelbeBex.api.PalApi;
import SelbeBex.api.PalCmd;
import SelbeBex.api.PalResult;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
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

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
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
 * Edit MyNumber Description and corresponding number.
 */
public class MyNumberEdit extends Activity implements View.OnClickListener, PalResult
{	
	/**
	 * Message "what" codes for myNumberEditHandler. They must stay distinct from each other and
	 * from the two normalization codes below, because one switch dispatches them all.
	 */
	static final int SUCCESS = 0;	
	static final int ERROR = 8;
	static final int DELETE_SUCCESS = 9;
	static final int DELETE_ERROR = 10;
	/**
	 * Values for mChangeUserProperties, not handler codes. They tell palResultCallback whether a
	 * changeUserProperties reply belongs to a save or a delete, so sharing the value 0 with
	 * SUCCESS is harmless.
	 */
	static final int CHANGE_MOBILE_NUMBER = 0;
	static final int DELETE_MOBILE_NUMBER = 1;

	
	private static final String LOG_TAG = MyNumberEdit.class.getSimpleName();
	/**
	 * Handler codes for the normalizeDiallingNumber reply. They continue at 11 and 12 so they
	 * don't clash with the codes above.
	 */
	private static final int RESULT_NORMALIZATION_SUCCESS = 11;
	private static final int RESULT_NORMALIZATION_FAILED = 12;
	
	
	/**
	 * Set in onResume and nulled in onPause. The code opens a visible progress dialog only while
	 * this is non-null, so no dialog is shown while the activity is paused.
	 */
	private ProgressDialog progDailog;

	/**
	 * Set in onCreate and cleared in onDestroy. It is the callback target for normalization and
	 * the object the handler continues with, so a reply that arrives after destruction does
	 * nothing.
	 */
	static MyNumberEdit mMynumberEditInstance;
	/**
	 * Last result token from the feature server. A mismatch with "SUCESS" is treated as failure,
	 * and some values trigger a logout.
	 */
	private static String mFeatureUpdateResultCode = "";
	
	private PalApi sPbx = null;
	/**
	 * Static edit state shared by every step of a save or delete: the old values come from the
	 * intent in onCreate, and the new values come from the text fields and are later replaced by
	 * the normalized number.
	 */
	private static String mStrNewNumber = "";
	private static String mStrOldDescription = "";
	private static String mStrnewDescription = "";
	private static String mstrOldNumber = "";
	/**
	 * Holds CHANGE_MOBILE_NUMBER or DELETE_MOBILE_NUMBER. It is written just before each
	 * changeUserProperties command so the reply can be mapped to the right handler message.
	 */
	private int mChangeUserProperties;

    // handles the results posted from the PAL callback
	private Handler myNumberEditHandler = new Handler() {
        @Override
		public void handleMessage(Message msg)
		{
            // Runs on the thread whose looper created the handler, the UI thread here, so results
            // posted from whichever thread delivers PAL callbacks can safely touch dialogs, toasts
            // and the activity.
            switch (msg.what)
			{
               
				// The mobile number change was accepted on the server. It is then stored in
				// UserInfo and persisted, and only after that is the screen closed.
				case SUCCESS:
                	Utilities.showToast(R.string.saved);
                	
					if (progDailog != null && progDailog.isShowing())
					{
						progDailog.dismiss();
					}
					{							
					    UserInfo.setMobileNumber(mStrNewNumber);
					    UserInfo.makePersistant();					    
					    ClientLog.e(LOG_TAG, "Save: Updated UserInfo");
					    finish();
					     
					    // finish() does not return early, so the MyNumbers list is still refreshed
					    // after the activity is marked finishing.
					    if(MyNumbers.getInstance()!= null)
						{
							MyNumbers.getInstance().displayMyNumberEntries();
						}
					    
                	}
				break;
                				
				// The mobile number was cleared on the server, so the local copy becomes the empty
				// string before the screen closes.
				case DELETE_SUCCESS:
                	
					Utilities.showToast(R.string.deleted);
					
					if (progDailog != null && progDailog.isShowing()) 
					{
						progDailog.dismiss();
					}
					{							
					    UserInfo.setMobileNumber("");
					    UserInfo.makePersistant();
					    ClientLog.e(LOG_TAG, "Save: Updated (delete) UserInfo");					    
					    finish();
					    if(MyNumbers.getInstance()!= null)
						{
							MyNumbers.getInstance().displayMyNumberEntries();
						}
					    					   
					}
				break;                   
                
				// Also posted when the callback throws while parsing. Only the dialog is
				// dismissed, and the screen stays open so the user can retry.
				case ERROR:
					ClientLog.e(LOG_TAG, "Save Error");
					
					Utilities.showToast(R.string.save_error);
					
					if (progDailog != null && progDailog.isShowing())
					{
						progDailog.dismiss();
					}
				break;
                    
                case DELETE_ERROR:
					ClientLog.e(LOG_TAG, "Delete Error");
					Utilities.showToast(R.string.delete_error);
					if (progDailog != null && progDailog.isShowing())
					{
						progDailog.dismiss();
					}
				break;
                    
				// Normalization succeeded and mStrNewNumber now holds the normalized number. The
				// save continues through the static instance, which is null once the activity is
				// destroyed.
				case RESULT_NORMALIZATION_SUCCESS:
					
					if (mMynumberEditInstance != null)
					{
						mMynumberEditInstance.editNormalizedMyNumber();
					}
					
				break;
				
				// mStrNewNumber was reset to "" by the callback, so a later save has to start
				// again from the Save button.
				case RESULT_NORMALIZATION_FAILED:
					
					Utilities.showToast(R.string.validation_err_invalid_number_format);
					break; 

				default:
				break;
			}
		}
    };
    

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The whole setup is inside one try, so a missing extra or view is only logged and the
		// screen may be left partly wired.
		super.onCreate(savedInstanceState);
		ClientLog.d(LOG_TAG, "onCreate:");		
		
		try
		{
			setContentView(R.layout.mynumberedit);
			mMynumberEditInstance = this;
			sPbx = MobileClientApp.getPalApi();
			
			// Get the values from the intent
			Bundle extras = getIntent().getExtras();
			// Both values are copied into static fields. Validation and the save and delete paths
			// compare against them and use them to roll back.
			mStrOldDescription = extras.getString("description");
			mstrOldNumber = extras.getString("number");
			
			EditText editDescriptionText = (EditText) findViewById(R.id.editDescription);
			EditText editNumberText = (EditText) findViewById(R.id.editNumber);
			
			editDescriptionText.setText(mStrOldDescription);
			editNumberText.setText(mstrOldNumber);
			
			// set the keyboard fcous at descrtion
			editDescriptionText.setSelection(editDescriptionText.getText().length());
			
			Button saveButton = (Button) findViewById(R.id.myNumberEditSaveButton);
			Button cancelButton = (Button) findViewById(R.id.myNumberEditCancelButton);
			Button deleteButton = (Button) findViewById(R.id.myNumberEditDeleteButton);
			
			// The entry whose description equals the mobile_phone string is special. Its
			// description can't be edited, and Delete is disabled when it has no number yet.
			if (mStrOldDescription.equals(getResources().getString(R.string.mobile_phone)))
			{
				editDescriptionText.setEnabled(false);
				editDescriptionText.setFocusable(false);
				editDescriptionText.setBackgroundResource(R.color.table_border);				
				
				ClientLog.e(LOG_TAG,editNumberText.getText().toString());
				
				if(editNumberText.getText() == null || editNumberText.getText().toString().equals(""))
				{
					deleteButton.setEnabled(false);
				}
				// Places the cursor after the existing number. For the mobile entry the
				// description field is not focusable, so editing starts here.
				editNumberText.setSelection(editNumberText.getText().length());
			}
			
			// Register listeners
			saveButton.setOnClickListener(this);
			cancelButton.setOnClickListener(this);
			deleteButton.setOnClickListener(this);
			
			// set touch listener on edittext, to make the layout scroll
			editNumberText.setOnTouchListener( new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					// Returning false lets the EditText still handle the touch, for example to
					// place the cursor, after the delayed scroll has been scheduled.
					scrollDown();
					return false;
				}
			});
			
			// setting listener to hide the soft keyboard
			editNumberText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			    @Override
			    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			    {
			        // Only a hardware or soft Enter key event hides the keyboard. IME action
			        // buttons deliver a null event and fall through.
			        if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
			            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			            imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			        }
			        // false leaves the default editor action handling in place.
			        return false;
			    }
			});
		}
		catch (Exception e)
		{
			ClientLog.e(LOG_TAG, "onCreate exception: " + e.getMessage());
		}
			
	}
	
	/**
	 * Scroll down the scroll view.
	 */
	public void scrollDown()
	{
		// The scroll is posted 300 ms later on this thread's looper instead of being run at once.
		// It scrolls to the ScrollView's bottom coordinate.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				ScrollView sv = (ScrollView) findViewById(R.id.myNumberEditScrollView);
				sv.scrollTo(0, sv.getBottom());
			} 
		}, 300); 
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// This dialog is never shown. It only makes progDailog non-null, which the later checks
		// use to allow ProgressDialog.show while resumed.
		progDailog = new ProgressDialog(getApplicationContext());
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// The MyNumbers list is refreshed every time this screen pauses, whether or not anything
		// was saved.
		if(MyNumbers.getInstance()!= null)
		{
			MyNumbers.getInstance().displayMyNumberEntries();
		}
		// Nulling after dismiss disables progress dialogs until the next onResume, and keeps a
		// paused activity from opening one.
		if (progDailog != null)
		{
			if (progDailog.isShowing())
			{
				progDailog.dismiss();
			}
			progDailog = null;
		}
	}

	@Override
	protected void onDestroy()
	{
		// Clearing the static instance makes later normalization results skip
		// editNormalizedMyNumber instead of acting on a dead activity.
		mMynumberEditInstance = null;
		super.onDestroy();
	}
	
	/**
	 * perform operations (add/edit) on myNumber.
	 * @return true ....if successfully performed operations on server and database 
	 * false...if failed to perform operation on server
	 */
	public boolean saveMe()	
	{
		ClientLog.v(LOG_TAG, "saveMe start");

		try
		{	
			// A number change needs the feature server, so it requires the network. A
			// description-only change is purely local.
			if (!mStrNewNumber.equals(mstrOldNumber))
			{
				if (!UserInfo.isNetworkAvailable(this)) {
					ClientLog.e(LOG_TAG, "Network Unavailable");
					return false;
				} 
					
					mFeatureUpdateResultCode = "SUCESS";
							
					if (mFeatureUpdateResultCode.equals("SUCESS"))
					{ 
						
						FeatureInterface features = ModuleManager.getModuleManager().getFeatureInterface();
						
						// The features that use the old number are collected before the database
						// changes, so the count reflects the state before the edit.
						ArrayList<String> featureList = features.getFeaturesWithNumber(mstrOldNumber);
						int nFeaturesAffected = featureList.size();
						
						// update the number in feature server
						ClientLog.e(LOG_TAG, "Checking feature.......");
						
						
						boolean nCallbackNumberChanged = false;
						String strOldCallMode = UserInfo.getCallbackCustomNumber();
						
						
						// If the custom callback number was the old number, it follows the edit.
						// The flag remembers this so a failed feature update can restore
						// strOldCallMode.
						if(strOldCallMode.equals(mstrOldNumber) )
						{
							UserInfo.setCallbackCustomNumber(mStrNewNumber);
							UserInfo.makePersistant();
							nCallbackNumberChanged = true;
						}
						
						
						// The local list is written before the server call. On failure below, the
						// local change is undone instead of never being made.
						boolean bupdateDatabaseRes = updateDatabase(false);				
								
						if (bupdateDatabaseRes)
						{
						
							// With no affected features, saveMe skips the server call and falls
							// through to the final return true.
							if (nFeaturesAffected > 0)
							{
								
								// Rewrites the number in every affected feature from old to new
								// and returns a result token.
								mFeatureUpdateResultCode = features.updateFeaturesWithNumber(mstrOldNumber, mStrNewNumber);
	
								if (!mFeatureUpdateResultCode.equals("SUCESS"))
								{
									
									ClientLog.e(LOG_TAG, "updateFeaturesWithNumber() failed with result code:" + mFeatureUpdateResultCode);
									
									//  revert the old number in Database and UI
								
									MyNumber	myNumber = Data.getMyNumberFromNumber(mStrNewNumber);
									// Rollback looks up the entry by its new number, replaces it
									// with the old number and old description, and rewrites the
									// list. Any description change made here is undone too.
									if (myNumber != null)
									{
										Data.removeMyNumber(myNumber);								
										Data.addMyNumber(new MyNumber(mstrOldNumber, mStrOldDescription));							
										Data.writeMyNumberList();	
									}	
							
									if (nCallbackNumberChanged)
									{
										UserInfo.setCallbackCustomNumber(strOldCallMode);
										UserInfo.makePersistant();
									}
									
									Home homeActivity = Home.getInstance();
									
									// Authentication failures and a locked account log the user
									// out through Home. Other failure tokens only return false.
									if (mFeatureUpdateResultCode.equals("USER_AUTHENTICATION_ERROR") ||  mFeatureUpdateResultCode.equals("USER_AUTHENTICATION_FAILED") || 
	                  					mFeatureUpdateResultCode.equalsIgnoreCase("401 Unauthorized"))
	                  				{
										ClientLog.v(LOG_TAG, "Calling logout from MyNumberEdit : USER_AUTHENTICATION_ERROR 1");
										
										homeActivity.logout("USER_AUTHENTICATION_ERROR");
	                  				}
	                  				else if(mFeatureUpdateResultCode.equals("WEB_ACCOUNT_LOCKED"))
	                  				{
	                  					ClientLog.v(LOG_TAG, "Calling logout from MyNumberEdit : WEB_ACCOUNT_LOCKED 1");
	                  					
	                  					homeActivity.logout("WEB_ACCOUNT_LOCKED");
	                  				}		
									// false makes SaveMyNumber show the save error and keep the
									// screen open.
									return false;								
								}
							}
						}
						else
						{
							ClientLog.e(LOG_TAG, "updateDatabase() failed");
							return false;
						}
					}
					else
					{
						ClientLog.e(LOG_TAG, "updateFeaturesFromServer() returned failed with resul code: " + mFeatureUpdateResultCode);
						return false;
					}
				
			}
			else
			{
				// Same number: only the description entry is replaced locally.
				boolean bupdateDatabaseRes = updateDatabase(false);
				
				
				if (bupdateDatabaseRes)
				{
					return true;
				}
				else
				{
					ClientLog.e(LOG_TAG, "updateDatabase() failed");
					return false;
				}	
				
			}		
			
		}
		catch (Exception e)
		{
			ClientLog.e(LOG_TAG, "saveMe exception: " + e.getMessage());
			return false;
		}
		// Reached when the number changed and either no feature used it or the feature update
		// returned "SUCESS".
		return true;

	}
	
	/**
	 * Delete a record from database and server.
	 * return true.... record deleted successfully
	 * return false....failed to delete record.
	 */
	public boolean deleteMobileNumber()
	{
		try
		{
			mFeatureUpdateResultCode = "SUCESS";
			
			if (mFeatureUpdateResultCode.equals("SUCESS"))
			{ 
			
				boolean isCallbackTypeChanged = false;
				
				FeatureInterface features = ModuleManager.getModuleManager().getFeatureInterface();
				
				// The mobile number is referred to by the literal key "mobile" when features are
				// looked up and updated, not by its digits.
				ArrayList<String> featureList = features.getFeaturesWithNumber("mobile");
				
				int nFeaturesAffected = featureList.size();
				
				int nCallMode = UserInfo.getCallMode();
				int strOldCallbackType = UserInfo.getCallbackType();
				
										
				// When call mode is 2 and callback type is 20, the callback type is moved to
				// office phone, because the mobile number is about to disappear. The old type is
				// kept for rollback.
				if(nCallMode == 2 && strOldCallbackType == 20 )
				{
					UserInfo.setCallbackType(UserInfo.CALLBACK_OFFICEPHONE);
					UserInfo.makePersistant();
					isCallbackTypeChanged = true;
				}
				
				// Only when features use the mobile number is the network checked and the feature
				// server updated before the user property is cleared.
				if (nFeaturesAffected > 0)//sync
				{
				
					if (!UserInfo.isNetworkAvailable(this)) {
						ClientLog.e(LOG_TAG, "Network Unavailable");
						return false;
					} 
					ClientLog.i(LOG_TAG, nFeaturesAffected + " features are affected");
					
					// An empty replacement removes the mobile number from the affected features.
					mFeatureUpdateResultCode = features.updateFeaturesWithNumber("mobile", "");
					
					ClientLog.i(LOG_TAG, "mFeatureUpdateResultCode :" +mFeatureUpdateResultCode);
					
					if (mFeatureUpdateResultCode.equals("SUCESS"))
					{	
						 //***** going to change the user properties for mobile number 
						AppInterface appInterface = ModuleManager.getModuleManager().getAppInterface();			
						HashMap<String, String> parameters = new HashMap<String, String>();
						parameters.put("mobileNumber",""); 
						
						String sParameters = appInterface.getTransactionParams(parameters);	
						
						ClientLog.d(LOG_TAG," sParameters : " +  sParameters);
							
						// Set before the command is sent, so the reply is reported as
						// DELETE_SUCCESS or DELETE_ERROR.
						mChangeUserProperties = DELETE_MOBILE_NUMBER;
						final String  msg = "------------------------------------------------------------------\n" +
								"Sending changeUserProperties\n" +
								"------------------------------------------------------------------";
						ClientLog.i(LOG_TAG, msg);
						// The transaction id is registered before invokeCommand. palResultCallback
						// drops any reply whose id is not registered, so a fast reply would
						// otherwise be lost.
						long transId = Home.getTransactionId();
						appInterface.addTransIds(transId);
						sPbx.invokeCommand(Home.PAL_USER_ID, transId, PalCmd.transaction("changeUserProperties", sParameters), MyNumberEdit.this);
						
						// true only means the command was sent. The real outcome reaches the user
						// through the handler when the PAL reply arrives.
						return  true;
					}	
					else
					{						
						ClientLog.e(LOG_TAG, "updateFeaturesWithNumber() failedwith result code:" + mFeatureUpdateResultCode);
						
						// A failed feature update puts the callback type back to the value read
						// before the change.
						if(isCallbackTypeChanged)
						{
							UserInfo.setCallbackType(strOldCallbackType);
							UserInfo.makePersistant();
						}
						
						Home homeActivity = Home.getInstance();
						
						if (mFeatureUpdateResultCode.equals("USER_AUTHENTICATION_ERROR") ||  mFeatureUpdateResultCode.equals("USER_AUTHENTICATION_FAILED") || 
          					mFeatureUpdateResultCode.equalsIgnoreCase("401 Unauthorized"))
          				{
							ClientLog.v(LOG_TAG, "Calling logout from MyNumberEdit : USER_AUTHENTICATION_ERROR 2");
          					homeActivity.logout("USER_AUTHENTICATION_ERROR");
          				}
          				else if(mFeatureUpdateResultCode.equals("WEB_ACCOUNT_LOCKED"))
          				{
          					ClientLog.v(LOG_TAG, "Calling logout from MyNumberEdit : WEB_ACCOUNT_LOCKED 2");
          					homeActivity.logout("WEB_ACCOUNT_LOCKED");
          				}		
						
						return false;
						
					}
					
				}
				else
				{
					//***** going to change the user properties for mobile number 

					AppInterface appInterface = ModuleManager.getModuleManager().getAppInterface();			
					HashMap<String, String> parameters = new HashMap<String, String>();
					parameters.put("mobileNumber",""); 
					
					String sParameters = appInterface.getTransactionParams(parameters);	
					
					ClientLog.d(LOG_TAG," sParameters : " +  sParameters);
					// Without affected features, the property change is sent at once with no
					// network check here.
					mChangeUserProperties = DELETE_MOBILE_NUMBER;
					final String  msg = "------------------------------------------------------------------\n" +
							"Sending changeUserProperties\n" +
							"------------------------------------------------------------------";
					ClientLog.i(LOG_TAG, msg);
					long transId = Home.getTransactionId();
					appInterface.addTransIds(transId);
					sPbx.invokeCommand(Home.PAL_USER_ID, transId, PalCmd.transaction("changeUserProperties", sParameters), MyNumberEdit.this);
					
					return  true;
				}
					
			}
			else
			{	
				ClientLog.e(LOG_TAG, "updateFeaturesFromServer() failed!!..mFeatureUpdateResultCode:" + mFeatureUpdateResultCode);
				return false;
			}
		}
		catch (Exception e)
		{
			ClientLog.e(LOG_TAG, "Error in deleteMe()");
			ClientLog.e(LOG_TAG, "" + e.getMessage());
			return false;
		}		
		
	}
	/**
	 * Delete a record from database and server.
	 * return true.... record deleted successfully
	 * return false....failed to delete record.
	 */
	public boolean deleteMe()
	{
		try
		{
			
			mFeatureUpdateResultCode = "SUCESS";
			
			if (mFeatureUpdateResultCode.equals("SUCESS"))
			{ 
				
				
				FeatureInterface features = ModuleManager.getModuleManager().getFeatureInterface();
				 
				// Features are matched by the entry's old number, unlike the mobile path, which
				// uses the "mobile" key.
				ArrayList<String> featureList = features.getFeaturesWithNumber(mstrOldNumber);
				
				int nFeaturesAffected = featureList.size();
				
				String strOldCallMode = "";
				
				boolean isCallbackTypeChanged = false;
						
				int nCallMode = UserInfo.getCallMode();
				int strOldCallbackType = UserInfo.getCallbackType();
				
				// Only when call mode is 2, callback type is 40 and the custom callback number is
				// this entry's number does the callback fall back to office phone with the custom
				// number cleared. All three old values are kept so they can be restored.
				if(nCallMode == 2 && strOldCallbackType == 40)
				{
					strOldCallMode = UserInfo.getCallbackCustomNumber();
					
					if(strOldCallMode.equals(mstrOldNumber))
					{
						
						UserInfo.setCallbackType(UserInfo.CALLBACK_OFFICEPHONE);
						UserInfo.setCallbackCustomNumber("");
						UserInfo.makePersistant();
						isCallbackTypeChanged = true;
					}
				}
								 
				// The entry is removed locally first. Both failure paths below re-add it with its
				// old number and description and rewrite the list.
				boolean bupdateDatabaseRes = updateDatabase(true); 	//delete only
				
				if (bupdateDatabaseRes)
				{
					if (nFeaturesAffected > 0)
					{ 
						// With features affected, a missing network restores the entry and any
						// callback change, and returns false before the feature server is
						// contacted.
						if (!UserInfo.isNetworkAvailable(this)) {
							ClientLog.e(LOG_TAG, "Network Unavailable");
							Data.addMyNumber(new MyNumber(mstrOldNumber, mStrOldDescription));
							Data.writeMyNumberList();
							if(isCallbackTypeChanged)
							{
								UserInfo.setCallMode(nCallMode);
								UserInfo.setCallbackType(strOldCallbackType);
								UserInfo.setCallbackCustomNumber(strOldCallMode);
								UserInfo.makePersistant();
							}
							return false;
						} 
						
						ClientLog.i(LOG_TAG, nFeaturesAffected + " features are affected");
						
						// update the feature after deleting from DB
						mFeatureUpdateResultCode = features.updateFeaturesWithNumber(mstrOldNumber, "");
						
						ClientLog.i(LOG_TAG, "mFeatureUpdateResultCode :" +mFeatureUpdateResultCode);
						
						// The features still refer to the deleted number, so the entry and the
						// callback settings are put back. Auth-related tokens also log the user
						// out.
						if (!mFeatureUpdateResultCode.equals("SUCESS"))
						{
							
							ClientLog.e(LOG_TAG, "updateFeaturesWithNumber() failedwith result code:" + mFeatureUpdateResultCode);
							
							// add the number which was deleted to the database
							Data.addMyNumber(new MyNumber(mstrOldNumber, mStrOldDescription));
							Data.writeMyNumberList();
							
							if(isCallbackTypeChanged)
							{
								UserInfo.setCallMode(nCallMode);
								UserInfo.setCallbackType(strOldCallbackType);
								UserInfo.setCallbackCustomNumber(strOldCallMode);
								UserInfo.makePersistant();
							}
						
							Home homeActivity = Home.getInstance();
							
							if (mFeatureUpdateResultCode.equals("USER_AUTHENTICATION_ERROR") ||  mFeatureUpdateResultCode.equals("USER_AUTHENTICATION_FAILED") || 
              					mFeatureUpdateResultCode.equalsIgnoreCase("401 Unauthorized"))
              				{
								ClientLog.v(LOG_TAG, "Calling logout from MyNumberEdit : USER_AUTHENTICATION_ERROR 3");
              					homeActivity.logout("USER_AUTHENTICATION_ERROR");
              				}
              				else if(mFeatureUpdateResultCode.equals("WEB_ACCOUNT_LOCKED"))
              				{
              					ClientLog.v(LOG_TAG, "Calling logout from MyNumberEdit : WEB_ACCOUNT_LOCKED 3");
              					homeActivity.logout("WEB_ACCOUNT_LOCKED");
              				}		
							return false;
							
						}
					
					}
					
					// Reached when no feature used the number or all of them were cleared.
					return true;
					
				}
				else
				{
					ClientLog.e(LOG_TAG, "updateDatabase() failed");
					return false;
				}
					
			}
			else
			{	
				ClientLog.e(LOG_TAG, "updateFeaturesFromServer() failed!!..mFeatureUpdateResultCode:" + mFeatureUpdateResultCode);
				return false;
			}
		}
		catch (Exception e)
		{
			ClientLog.e(LOG_TAG, "Error in deleteMe()");
			ClientLog.e(LOG_TAG, "" + e.getMessage());
			return false;
		}		
		
	}
	
	/**
	 * Add, Edit, delete the record from the database. 
	 * @param bDeleteOnly - to see if we have to do Delete or Edit
	 * @return true.... updated successfully
	 * return false....failed to update.
	 */
	public boolean updateDatabase(boolean bDeleteOnly)
	{
			
		try 
		{
			// The escaped copy is used only for the delete lookup. The edit branch looks up by the
			// unescaped old description.
			String description = mStrOldDescription;
			
			// Either quote character triggers the replacement, but only apostrophes are doubled.
			// For example, "Bob's" becomes "Bob''s", while a description with only a double quote
			// stays the same.
			boolean singleQuoteFound = description.contains("\"");
			boolean doubleQuoteFound = description.contains("'");
			
			if( singleQuoteFound || doubleQuoteFound)
			{
				description = description.replace("'", "''");
			}
				
			if(bDeleteOnly == true)
			{
				// On delete, the custom callback number is compared with the old description. On a
				// match it is cleared, and a custom callback type falls back to office phone.
				if((UserInfo.getCallbackCustomNumber()).equals(mStrOldDescription))
				{
					UserInfo.setCallbackCustomNumber("");
					if(UserInfo.getCallbackType() == UserInfo.CALLBACK_CUSTOM)
					{
						UserInfo.setCallbackType(UserInfo.CALLBACK_OFFICEPHONE);
					}
					UserInfo.makePersistant();
				}
				
				
				// we are just deleting mstrOldNumber from database 
				ClientLog.v(LOG_TAG, "updateDatabase() : Deleting..");
				
				// A missing entry is not an error: nothing is removed or written, and the method
				// still returns true.
				MyNumber myNumberToBeRemoved = Data.getMyNumberFromDescription(description);
				if(myNumberToBeRemoved != null)
				{
					Data.removeMyNumber(myNumberToBeRemoved);
					Data.writeMyNumberList();							
				}	
				ClientLog.v(LOG_TAG, "updateDatabase() : Deleted : " + description);
				
			}
			else 
			{
				
				// On edit, a custom callback number equal to the old description is replaced by
				// the new description.
				if((UserInfo.getCallbackCustomNumber()).equals(mStrOldDescription))
				{
					UserInfo.setCallbackCustomNumber(mStrnewDescription);
					UserInfo.makePersistant();
				}
				// Remove old entry 
				MyNumber myNumberToBeRemoved = Data.getMyNumberFromDescription(mStrOldDescription);
				// If no entry has the old description, the new entry is simply added, so an edit
				// can also create an entry.
				if(myNumberToBeRemoved != null)
				{											
					Data.removeMyNumber(myNumberToBeRemoved);
					
				}		
				
					// Add new entry 
					MyNumber myNumberToBeAdded = new MyNumber(mStrNewNumber, mStrnewDescription);
					// The add and the single write happen after the removal, so the stored list is
					// written once with the final state.
					Data.addMyNumber(myNumberToBeAdded);
					Data.writeMyNumberList();			
					
			}
				
		}
		catch (Exception e)
		{
			ClientLog.e(LOG_TAG, "Error in updateDatabase()");
			ClientLog.e(LOG_TAG, "" + e.getMessage());
			return false;
		}	
		return true;
	}
	
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch (keyCode)
		{
            // Back closes the screen directly and consumes the key, so nothing unsaved is kept.
            case KeyEvent.KEYCODE_BACK:
                finish();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

   /**
    * onClick of any of the buttons - (delete/save/cancel)button operation is performed accordingly. 
    */
    public void onClick(View view)
	{
        try
		{
        	
        // Fetched once for the click. The anonymous listeners below capture it, which works
        // because it is effectively final.
        AppInterface appInterface = ModuleManager.getModuleManager().getAppInterface();	
        
		if (view.getId() == R.id.myNumberEditSaveButton)
		{
			ClientLog.v(LOG_TAG, "onClick: Save");
			// Numbers linked to rich presence can't be edited or deleted. The user gets an alert
			// whose OK does nothing.
			boolean RichPresenceAffected = appInterface.isRichPresenceAffected(mstrOldNumber);
			
			if(!RichPresenceAffected)
			{		
				final EditText editDescriptionText = (EditText) findViewById(R.id.editDescription);
				final EditText editNumberText = (EditText) findViewById(R.id.editNumber);
				
				// The raw field text goes into the shared static fields. The number is replaced
				// later by the normalized value from the PAL.
				mStrnewDescription = editDescriptionText.getText().toString();
				mStrNewNumber = editNumberText.getText().toString();
				
				// This first validate runs on the raw number. It runs again after normalization
				// because the normalized number can collide with another entry or match the old
				// number.
				boolean validateRes = validate();
				  
        	
				if (validateRes)
				{	  
					
					// The typed number is sent as "userinput" for the server to normalize.
					HashMap<String, String> parameters = new HashMap<String, String>();
					parameters.put("userinput",mStrNewNumber );
					String sParameters = appInterface.getTransactionParams(parameters);	
				
					ClientLog.d(LOG_TAG,"Sending PalCmd.NORMALIZE_NUMBER: ");
			    	ClientLog.d(LOG_TAG,"Sending : sParameters:" +  sParameters);
			    	                
		    		final String parameter = sParameters;				
		    		final AppInterface app = appInterface;
		    		// The command is sent on a plain worker thread. The reply comes back through
		    		// palResultCallback and reaches the UI through the handler.
		    		new Thread() 
		    		{
		    		    public void run() 
		    		    {
		    			    {
		    			    	final String  msg2 = "------------------------------------------------------------------\n" +
		    							"Sending normalizeDiallingNumber\n" +
		    							"------------------------------------------------------------------";
		    			    	ClientLog.i(LOG_TAG, msg2);
		    			    	
		    			    	long transId = Home.getTransactionId();			    	
		    			    	
		    			    	app.addTransIds(transId);
		    			    	// The callback target is the static instance, so a reply goes to
		    			    	// whichever MyNumberEdit is current when the callback is made.
		    			    	sPbx.invokeCommand(Home.PAL_USER_ID, transId, PalCmd.transaction("normalizeDiallingNumber", parameter), MyNumberEdit.mMynumberEditInstance);
		    			    }
		    		    }
		    		}.start();	    			    	
					
				}
			}
			else{
				ClientLog.v(LOG_TAG, " isRichPresenceAffected -(edit)--");
		    	AlertDialog.Builder alert_box = new AlertDialog.Builder(this);
		    	alert_box.setMessage(getResources().getString(R.string.number_delete_richpresence_alertmessage));
		    	alert_box.setTitle(getString(R.string.edit));
		    	alert_box.setCancelable(false);
		    	alert_box.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which)
					{
						
					}
				});
		    	alert_box.show();
			}
				  
		}
		else if (view.getId() == R.id.myNumberEditCancelButton)
		{
			// Cancel changes
			ClientLog.v(LOG_TAG, "onClick: Cancel");
			// Cancel only finishes. No field values are written anywhere.
			finish();
		}
		else if (view.getId() == R.id.myNumberEditDeleteButton)
		{
			
			ClientLog.v(LOG_TAG, "onClick: Delete");	
			ClientLog.v(LOG_TAG, "point 1");
			boolean RichPresenceAffected = appInterface.isRichPresenceAffected(mstrOldNumber);
			if(!RichPresenceAffected)
			{
				FeatureInterface features = ModuleManager.getModuleManager().getFeatureInterface();
				
				
				// if the number is to be deleted is mobile number  call isFeaturesAffected with 
				//parameter as -mobile so that to check wether features are affected on mobile number
				boolean featuresAffected = false;
				// For the mobile entry the features are checked by the "mobile" key, otherwise by
				// the old number, matching how each delete path later updates them.
				if (mStrOldDescription.equals(getResources().getString(R.string.mobile_phone)))
				{
					ClientLog.v(LOG_TAG, "calling isFeaturesAffected");
					featuresAffected = features.isFeaturesAffected("mobile");
				}
				else 
				{
					ClientLog.v(LOG_TAG, "point 2");
					featuresAffected = features.isFeaturesAffected(mstrOldNumber);
					ClientLog.v(LOG_TAG, "point 3");
				}
				
				ClientLog.v(LOG_TAG, "point 4");
				
				// The confirmation text depends on whether deleting will also change features.
				AlertDialog.Builder alert_box = new AlertDialog.Builder(this); // use Activity context
				if (featuresAffected)
				{ 	
					alert_box.setMessage(getResources().getString(R.string.number_delete_with_feature_alertmessage));
				}
				else
				{
					alert_box.setMessage(getResources().getString(R.string.number_delete_alertmessage));
				}		 
				alert_box.setTitle(getString(R.string.delete));		 
	
				alert_box.setPositiveButton(getResources().getString(R.string.ok), 
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which) 
						{
							// The progress dialog is only shown while resumed, because progDailog
							// is null after onPause.
							if (progDailog != null)
							{
								progDailog = ProgressDialog.show(MyNumberEdit.this, null, 
										getResources().getString(R.string.mynumber_deleting), false, true);
							}
							
							// The mobile entry is deleted through a server user property, and
							// every other entry through the local list.
							if (mStrOldDescription.equals(getResources().getString(R.string.mobile_phone)))
							{
								new DeleteMobileNumber().execute();
							}
							else
							{
								new DeleteMyNumber().execute();
							}
							
							 // The presence-table entry for the number is removed as soon as the
							 // delete is confirmed. This call runs right after the AsyncTask
							 // starts and does not wait for its result.
							 appInterface.deleteMyNumberFromUserPresenceTable(mstrOldNumber);
						}
					}
				);
				
	
				   alert_box.setNegativeButton(getResources().getString(R.string.cancel), 
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which) 
						{
						}
					}
				);
				   alert_box.show();
				}
				else{    
					ClientLog.v(LOG_TAG, " isRichPresenceAffected ------");
			    	AlertDialog.Builder alert_box = new AlertDialog.Builder(this);
			    	alert_box.setMessage(getResources().getString(R.string.number_delete_richpresence_alertmessage));
			    	alert_box.setTitle(getString(R.string.delete));
			    	alert_box.setCancelable(false);
			    	alert_box.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which)
						{
							
						}
					});
			    	alert_box.show();
				}
		}
        }
        catch(Exception e)
		{
			ClientLog.e(LOG_TAG, "Error in onClick()");
			ClientLog.e(LOG_TAG, "" + e.getMessage());
		}		
	}

    /**
     * method to PAL command to server to change  user properties(mobile number) 
     * @param mobileNumber
     */
private void saveMobileNumber(final String mobileNumber)
	{	
	
		ClientLog.v(LOG_TAG,"inside doInBackground SaveMobileNumber");
		
		
	{
		// Runs on the UI thread because it is called from the handler. Only the sending happens
		// here, and the result arrives in palResultCallback.
		AppInterface appInterface = ModuleManager.getModuleManager().getAppInterface();			
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("mobileNumber",mobileNumber);		
		
		String sParameters = appInterface.getTransactionParams(parameters);	
		
		ClientLog.d(LOG_TAG," sParameters : " +  sParameters);
		
		// The mode is set before the command is sent so a success reply becomes the SUCCESS
		// message that stores the new mobile number.
		mChangeUserProperties = CHANGE_MOBILE_NUMBER;
		final String  msg = "------------------------------------------------------------------\n" +
				"Sending changeUserProperties\n" +
				"------------------------------------------------------------------";
		ClientLog.i(LOG_TAG, msg);
		// The id is registered before sending so the reply passes the transaction check in
		// palResultCallback.
		long transId = Home.getTransactionId();
		appInterface.addTransIds(transId);
		sPbx.invokeCommand(Home.PAL_USER_ID, transId, PalCmd.transaction("changeUserProperties", sParameters), MyNumberEdit.this);
	}
}

/**
 * validate Mobile Number
 * @return  true....if Mobile Number is valid
 * false...if Mobile Number is invalid .
 */
boolean validateMobileNumber()
	{
		// Check that all fields are set
		if (mStrNewNumber.equals("")) {
			// An empty normalized number, such as after a failed normalization, stops the mobile
			// save with the empty-field message.
			Utilities.showToast(R.string.validation_err_field_empty);
			return false;
		}	
		
		// check that the number is different from the current one
		if(mStrNewNumber.equals(mstrOldNumber)) {
			// If normalization yields the current number, the screen just closes without sending
			// anything.
			finish();
			return false;
		}	
		return true;
	}
/**
 * 
 * @return true....if myNumber Description and number is valid.
 * @return false...if myNumber Description and number is invalid.
 */
boolean validate()
	{
		// Exceptions count as invalid. Each rejection shows its own toast, except the no-change
		// case, which closes the screen silently.
		try		
		{
			// Check that all fields are set
			if (mStrnewDescription.length() <= 0 || mStrNewNumber.length() <= 0) 
			{
				Utilities.showToast(R.string.validation_err_field_empty);
				return false;
			}	
			
			// Disallow using the string 'mobile', since it is reserved le
			if (mStrnewDescription.equals(getResources().getString(R.string.mobile_phone)) 
									|| mStrnewDescription.equals(getResources().getString(R.string.office_phone)) )
			{
				Utilities.showToast(R.string.validation_err_invalid_description);
				return false;
			}
				
			// Descriptions that match feature and presence labels are rejected, like the mobile
			// and office labels above.
			if(mStrnewDescription.equals(getString(R.string.feature_voicemail)) || mStrnewDescription.equals(getString(R.string.feature_time_planner))|| mStrnewDescription.equals(getString(R.string.feature_announcement)) || mStrnewDescription.equals(getString(R.string.feature_no_number)) || mStrnewDescription.equals(getString(R.string.contact_presence_announcement_voicemail)) || mStrnewDescription.equals(getString(R.string.contact_presence_announcement)))
			{
				Utilities.showToast(R.string.validation_err_invalid_description);
				return false;
			}
			
			// newDescription is the escaped copy used only for the duplicate lookup, matching the
			// escaping in updateDatabase.
			String newDescription = mStrnewDescription;			
			
			boolean singleQuoteFound = mStrnewDescription.contains("\"");
			boolean doubleQuoteFound = mStrnewDescription.contains("'");
			
			if( singleQuoteFound || doubleQuoteFound)
			{
				newDescription = newDescription.replace("'", "''");
			}
			
			// The platform line separator is removed from the description that will be stored. The
			// lookup copy gets a space instead, so "Home\nWork" is stored as "HomeWork" but
			// checked as "Home Work".
			String lineSeparator = System.getProperty("line.separator");

			
			
			if( newDescription.contains(lineSeparator))
			{
				mStrnewDescription = mStrnewDescription.replace(lineSeparator, "");
				newDescription = newDescription.replace(lineSeparator, " ");
				ClientLog.i(LOG_TAG, "removing newline from description");
			}
			
			// Disallow duplicate description unless we didn't change it
			if (!mStrnewDescription.equals(mStrOldDescription) && Data.getMyNumberFromDescription(newDescription) != null) 
			{
				// A description already in the list is rejected only when it differs from the
				// entry's own old description.
				Utilities.showToast(R.string.validation_err_duplicate_description);
				return false;
			}
			
			// Disallow duplicate number unless we didn't change it
			if (!mStrNewNumber.equals(mstrOldNumber) && Data.getMyNumberFromNumber(mStrNewNumber) != null) 
			{
				// The same rule applies to numbers: a number already stored elsewhere is rejected
				// only if it was changed.
				Utilities.showToast(R.string.validation_err_duplicate_number);
				return false;
			}
			
			
			// check that the number is different from the current one
			if(mStrNewNumber.equals(mstrOldNumber) && (mStrnewDescription.equals(mStrOldDescription))) 
			{
				// Nothing changed, so the screen closes and no save runs.
				finish();
				return false;
			}	
			
			return true;
		}
		catch (Exception e)
        {
            ClientLog.e(LOG_TAG, "Error in validate()");
            ClientLog.e(LOG_TAG, "" + e.getMessage());
            return false;
        }		
		
	}
/**
 * PAL call backs...
 */
@Override
public void palResultCallback(int userid, long transid, String result)
{
	AppInterface appInterface = ModuleManager.getModuleManager().getAppInterface();
	// Only replies whose transaction id was registered are handled. Removing the id right away
	// means a second reply with the same id is ignored.
	if(!appInterface.containsTransIds(transid))
	{
		ClientLog.i(LOG_TAG, "Got palResultCallback after unInit of App Module.");
		return;
	}
	else
	{
		appInterface.removeTransIds(transid);
	}
	// Replies that arrive while the app state machine is detached are dropped, after the id has
	// already been removed.
	if(!MobileClientApp.getAppStateMachine().isAttached())
	{
		ClientLog.i(LOG_TAG, "Got palResultCallback after detach.");
		return;
	}
	
	try
	{
		ClientLog.i(LOG_TAG, "================================================================= ");
		ClientLog.i(LOG_TAG, "palResultCallback Result TransId = " + transid +  ", Result: " + result);
		ClientLog.i(LOG_TAG, "================================================================= ");	
		
		
		// The reply is an XML string. Only the text of the first "result" and the first "method"
		// elements is read, and each stays "" if it is missing or empty.
		InputSource is = new InputSource(new StringReader(result));
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document doc = builder.parse(is);
        NodeList nl;
        
        String strNodeValue = "";
        String strResult = "";
        String strMethod  = "";
        
     
        // Parse the resulting data
		nl = doc.getElementsByTagName("result");
		if (nl != null && nl.getLength() > 0 && nl.item(0).hasChildNodes())
		{
			Node n1 = nl.item(0).getFirstChild();
			strNodeValue = "" + n1.getNodeValue();
			strResult = strNodeValue;
		}
		
		nl = doc.getElementsByTagName("method");
		if (nl != null && nl.getLength() > 0 && nl.item(0).hasChildNodes())
		{
			Node n1 = nl.item(0).getFirstChild();
			strNodeValue = "" + n1.getNodeValue();
			strMethod = strNodeValue;
		}
		
		
        // changeUserProperties replies are mapped to save or delete messages through
        // mChangeUserProperties. Any result other than "SUCCESS" counts as an error.
        if (strMethod.equals("changeUserProperties"))
		{
			if (strResult.equals("SUCCESS"))
			{	
				if(mChangeUserProperties == DELETE_MOBILE_NUMBER)
				{
					myNumberEditHandler.sendEmptyMessage(DELETE_SUCCESS);
				}					
				if(mChangeUserProperties == CHANGE_MOBILE_NUMBER)
				{
					myNumberEditHandler.sendEmptyMessage(MyNumberEdit.SUCCESS);
				}
								
			}
			else
			{
				if(mChangeUserProperties == DELETE_MOBILE_NUMBER)
				{
					myNumberEditHandler.sendEmptyMessage(DELETE_ERROR);
				}
				if(mChangeUserProperties == CHANGE_MOBILE_NUMBER)
				{
					myNumberEditHandler.sendEmptyMessage(MyNumberEdit.ERROR);
				}
				
				
			}		
				
		}  
		 else if (strMethod.equals("normalizeDiallingNumber"))
		{
			// Cleared before parsing, so every failed normalization leaves no stale number behind.
			mStrNewNumber = "";
		    if (strResult.equals("SUCCESS"))
			{
			
				nl = doc.getElementsByTagName("normalizedNumber");
				if (nl != null && nl.getLength() > 0 && nl.item(0).hasChildNodes())
				{
					Node n1 = nl.item(0).getFirstChild();
					mStrNewNumber = n1.getNodeValue();		
					
					// strip a leading "-" from the normalized number
					if (mStrNewNumber.length() > 0 && mStrNewNumber.charAt(0) == '-')
					{
						// Only one leading '-' is removed, so "-4930123" becomes "4930123".
						mStrNewNumber = mStrNewNumber.substring(1);
					}
					
					// A success reply without a normalizedNumber element is reported as a
					// normalization failure instead.
					myNumberEditHandler.sendEmptyMessage(RESULT_NORMALIZATION_SUCCESS);					
							
				}
				else
				{
					myNumberEditHandler.sendEmptyMessage(RESULT_NORMALIZATION_FAILED);
				}
							
			}
			else
			{
				myNumberEditHandler.sendEmptyMessage(RESULT_NORMALIZATION_FAILED);
			}		
				
		} 
	}
	catch (Exception e)
	{
		ClientLog.e(LOG_TAG, "" + e.getMessage());
		
		// Any parse or handling exception is reported as a save error, whatever command the reply
		// was for.
		myNumberEditHandler.sendEmptyMessage(ERROR);
	}	
}

/**
 * Continues a save after normalization, on the UI thread. A description equal to the old number
 * follows the new number. The mobile entry is validated with validateMobileNumber and saved
 * through changeUserProperties. Other entries are validated again and saved by SaveMyNumber, after
 * a confirmation when features use the number.
 */
private void editNormalizedMyNumber()
{
	
	ClientLog.v(LOG_TAG, "onClick:Adding to the database");
	
	// If the description mirrored the old number, it is replaced by the normalized number. For
	// example, an entry described as "12345" with number "12345", edited to "678", gets the
	// description "678".
	if(mStrnewDescription.equals(mstrOldNumber))
	{
		mStrnewDescription = mStrNewNumber;
	}
	
	// now calling changeUserProperties from here with normalized mobile number
	if (mStrnewDescription.equals(getResources().getString(R.string.mobile_phone)))
	{	
		// Only the empty and unchanged checks apply to the mobile number. The description rules of
		// validate are not used on this path.
		boolean validateRes = validateMobileNumber();
		if(validateRes)
		{
			// The dialog is shown only while resumed and stays up until the handler gets the
			// changeUserProperties reply.
			if (progDailog != null)
			{
				progDailog = ProgressDialog.show(this, null, 
						getResources().getString(R.string.mynumber_saving), false, true);
			}
		
			saveMobileNumber(mStrNewNumber);
		}
	}
	else 
	{
		// This second validation sees the normalized number. If it equals the old number and the
		// description is unchanged, the screen closes here.
		boolean validateRes = validate();

		if (validateRes)
		{
			ClientLog.v(LOG_TAG, "point 1 (Edit)");
			FeatureInterface features = ModuleManager.getModuleManager().getFeatureInterface();
			boolean featuresAffected = false;
			
			// if the number is to be deleted is mobile number  call isFeaturesAffected with 
			//parameter as -mobile so that to check wether features are affected on mobile number
			if (mStrOldDescription.equals(getResources().getString(R.string.mobile_phone)))
			{
				ClientLog.v(LOG_TAG, "calling isFeaturesAffected");
				featuresAffected = features.isFeaturesAffected("mobile");
			}
			else 
			{
				ClientLog.v(LOG_TAG, "point 2 (Edit)");
				featuresAffected = features.isFeaturesAffected(mstrOldNumber);					
				ClientLog.v(LOG_TAG, "point 3 (Edit)");
			}
			ClientLog.v(LOG_TAG, "point 4 (Edit)");
			
			// Affected features need an explicit OK before saveMe rewrites them. Otherwise the
			// save starts at once.
			if (featuresAffected)
			{ 	
				AlertDialog.Builder alert_box = new AlertDialog.Builder(this); // use Activity context
				alert_box.setMessage(getResources().getString(R.string.number_edit_with_feature_alertmessage));
				alert_box.setTitle(getString(R.string.edit));		 
	
				alert_box.setPositiveButton(getResources().getString(R.string.ok), 
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which) 
						{
							// progDailog is checked again at click time, because the dialog may be
							// answered after a pause.
							if (progDailog != null)
							{
								progDailog = ProgressDialog.show(MyNumberEdit.this, null, 
										getResources().getString(R.string.mynumber_deleting), false, true);
							}
								
							if (!mStrOldDescription.equals(getResources().getString(R.string.mobile_phone)))
							{
								new SaveMyNumber().execute();
							}
						}
					}
				);
				
	
				   alert_box.setNegativeButton(getResources().getString(R.string.cancel), 
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which) 
						{
						}
					}
				);
				   alert_box.show();
				}
				else{
							// No features use the number, so saveMe will only change local data
							// unless the number itself changed.
							new SaveMyNumber().execute();
				}
		}

	}
}

/**
 * Asynchronous call to delete a record in myNumbers
 */
private class DeleteMyNumber extends AsyncTask<Void, Void, Boolean> 
{
    @Override
	protected Boolean doInBackground(Void... voids)
    {
        ClientLog.v(LOG_TAG, "inside doInBackground");
        // deleteMe runs off the UI thread because it may call the feature server. Its boolean is
        // handed to onPostExecute on the UI thread.
        return deleteMe();
    }

    @Override
	protected void onPostExecute(final Boolean success)
    {
        
       try
	{	
    		// On success the screen closes and the MyNumbers list is redrawn. On failure the
    		// screen stays open so the user can retry.
    		if(success)
			{
				Utilities.showToast(R.string.deleted);
			
				if (progDailog != null && progDailog.isShowing())
				{
					progDailog.dismiss();
				}
				finish();
				if(MyNumbers.getInstance()!= null)
				{
					MyNumbers.getInstance().displayMyNumberEntries();
				}
	          
	        }
	        else
	        {
				Utilities.showToast(R.string.delete_error);
			
				if (progDailog != null && progDailog.isShowing())
				{
					progDailog.dismiss();
				}
	        }	
			
		} 
	    catch (Exception ex) 
	    {
	    	ClientLog.e(LOG_TAG, "Error in onPostExecute() DeleteMyNumber");
	    	ClientLog.e(LOG_TAG, "" + ex.getMessage());
	    }	    
               
    }
    
}
/**
 * Asynchronous call to delete a record in mobileNumbers
 */
private class DeleteMobileNumber extends AsyncTask<Void, Void, Boolean> 
{
    @Override
	protected Boolean doInBackground(Void... voids)
    {
        ClientLog.v(LOG_TAG, "inside doInBackground");
        // true here only means changeUserProperties was sent. Success is reported later by the
        // handler's DELETE_SUCCESS.
        return deleteMobileNumber();
    }

    @Override
	protected void onPostExecute(final Boolean success)
    {
        
       try
	{    	
        
	        // Only a failure before sending is handled here. The later reply dismisses the dialog
	        // and closes the screen.
	        if(!success)
	        {
				ClientLog.e(LOG_TAG, "Delete Error");
				Utilities.showToast(R.string.delete_error);							
				if (progDailog != null && progDailog.isShowing()) 
				{
					progDailog.dismiss();
				}
	            
	        }	
			
		} 
	    catch (Exception ex) 
	    {
	    	ClientLog.e(LOG_TAG, "Error in onPostExecute() DeleteMyNumber");
	    	ClientLog.e(LOG_TAG, "" + ex.getMessage());
	    }	    
               
    }
    
}

/**
 * Asynchronous call to save a record both mynumbers from mobile number.
 */
private class SaveMyNumber extends AsyncTask<Void, Void, Boolean> 
{
    @Override
	protected Boolean doInBackground(Void... voids)
    {
        ClientLog.v(LOG_TAG, "inside doInBackground");
        // saveMe may contact the feature server, so it runs in the background. Its result decides
        // whether the screen closes.
        return saveMe();
    }

    @Override
	protected void onPostExecute(final Boolean success)
    {
        
       try
		{
		  ClientLog.v(LOG_TAG, "inside onPostExecute");
		   if (success)
		   {  
			  
			   
                AppInterface appInterface = ModuleManager.getModuleManager().getAppInterface();		
                
                // The presence table is moved from the old number to the new number only after a
                // successful save, unlike delete, which updates it right away.
                appInterface.editMyNumberFromUserPresenceTable(mstrOldNumber, mStrNewNumber);
                
                
                Utilities.showToast(R.string.saved);
                
                
				
				if (progDailog != null && progDailog.isShowing())
				{
					progDailog.dismiss();
				}
				finish();
				if(MyNumbers.getInstance()!= null)
				{
					MyNumbers.getInstance().displayMyNumberEntries();
				}
              
           }
           else
           {
               ClientLog.e(LOG_TAG, "Save Error");
                
               Utilities.showToast(R.string.save_error);

               
               if (progDailog != null && progDailog.isShowing())
       			{
   					progDailog.dismiss();
       			}
           }			
			
		} 
	    catch (Exception ex) 
	    {
	    	ClientLog.e(LOG_TAG, "Error in onPostExecute() SaveMyNumber");
	    	ClientLog.e(LOG_TAG, "" + ex.getMessage());
	    }	    
               
    }
    
}

	@Override
	public void palAttachCallback(int userid, int connection, String attach) {
		
	}

}
