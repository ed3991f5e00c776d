/*
 * Provides static helpers that check and request Android runtime permissions against the
 * application context from MobileClientApp.getInstance(). Each request method builds its
 * permission array and passes it to _requestPermissions. That method reports a denial on bad
 * arguments. It reports a grant at once below API 23 or when every permission is already held.
 * Otherwise it stores the listener under the first permission and asks the activity with request
 * code 4711. The activity must forward its result to onRequestPermissionsResult, which finds and
 * removes the waiting listener and reports grant or denial.
 */
package quatezo.android.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.HashMap;
import java.util.Map;

import quatezo.android.app.commmuni5.R;
import quatezo.android.util.Utilities;

public class Permissions {
	private final static String LOG_TAG = "Permissions";

	// maps the first requested permission to its result listener
	private static Map<String, ResultListener> listenerMap = new HashMap<String, ResultListener>();

	static void logPermissions()
	{
		ClientLog.i(LOG_TAG,"contacts permission " + canReadContacts());
		ClientLog.i(LOG_TAG,"call logs permission " + canReadCallLogs());
		ClientLog.i(LOG_TAG,"phone permission " + canUsePhone());
		ClientLog.i(LOG_TAG,"camera permission " + canUseCamera());
		ClientLog.i(LOG_TAG,"storage permission " + canAccessStorage());
	}

	public static boolean canUseCamera()
	{
		return permissionGranted(Manifest.permission.CAMERA);
	}

	public static boolean canUsePhone()
	{
		return permissionGranted(Manifest.permission.CALL_PHONE);
	}

	public static boolean canReadContacts()
	{
		return permissionGranted(Manifest.permission.READ_CONTACTS);
	}

	public static boolean canReadCallLogs()
	{
		return permissionGranted(Manifest.permission.READ_CALL_LOG);
	}

	public static boolean canAccessStorage()
	{
		return permissionGranted(Manifest.permission.READ_EXTERNAL_STORAGE);
	}

	public static class ResultListener
	{
		public void onPermissionGranted(String[] permissions)
		{}

		/**
		 * Default denial handling shows a toast and logs the permission names joined with spaces,
		 * for example "android.permission.CAMERA ".
		 */
		public void onPermissionDenied(String[] permissions)
		{
			Utilities.showToast(R.string.error_no_permission);

			String ps = "";
			for (int i = 0; i < permissions.length; i++)
				ps += permissions[i] + " ";
			
			ClientLog.e(LOG_TAG, "onPermissionDenied: " + ps);
		}
	}

	public static void requestCamera(FragmentActivity activity, ResultListener l)
	{
		ClientLog.i(LOG_TAG, "requestCamera");
		String[] permissions = {
			Manifest.permission.CAMERA
		};

		// Returns early when the camera is already allowed, without going through the argument
		// checks in _requestPermissions.
		if (canUseCamera())
		{
			l.onPermissionGranted(permissions);
			return;
		}

		_requestPermissions(permissions, activity, l);
	}

	public static void requestContacts(FragmentActivity activity, ResultListener l)
	{
		ClientLog.i(LOG_TAG, "requestContact");
		String[] permissions = {
			Manifest.permission.READ_CONTACTS,
			Manifest.permission.WRITE_CONTACTS
		};

		_requestPermissions(permissions, activity, l);
	}

	public static void requestPhone(FragmentActivity activity, ResultListener l)
	{
		ClientLog.i(LOG_TAG, "requestPhone");
		String[] permissions = {Manifest.permission.CALL_PHONE};

		_requestPermissions(permissions, activity, l);
	}

	public static void requestPhoneState(FragmentActivity activity, ResultListener l)
	{
		ClientLog.i(LOG_TAG, "requestPhone");
		String[] permissions = {
			Manifest.permission.READ_PHONE_STATE
		};

		_requestPermissions(permissions, activity, l);
	}


	public static void requestCallLogs(FragmentActivity activity, ResultListener l)
	{
		ClientLog.i(LOG_TAG, "requestCallLogs");
		String[] permissions = {
			Manifest.permission.READ_CALL_LOG,
			Manifest.permission.WRITE_CALL_LOG
		};

		// Below API 16, call-log access is reported as granted without asking.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
		{
			l.onPermissionGranted(permissions); // permission granted by default
			return;
		}

		_requestPermissions(permissions, activity, l);
	}


	public static void requestMicrophone(Activity a, ResultListener l)
	{
		ClientLog.i(LOG_TAG, "requestMicrophone");
		String[] permissions = {Manifest.permission.RECORD_AUDIO};
		_requestPermissions(permissions, a, l);
	}

	public static void requestCalendar(FragmentActivity a, ResultListener l)
	{
		ClientLog.i(LOG_TAG, "requestCalendar");
		String[] permissions = {Manifest.permission.READ_CALENDAR};
		_requestPermissions(permissions, a, l);
	}

	public static void requestStorage(FragmentActivity activity, ResultListener l)
	{
		ClientLog.i(LOG_TAG, "requestPhone");
		String[] permissions = {
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE
		};

		_requestPermissions(permissions, activity, l);
	}

	public static void _requestPermissions(String[] permissions, Activity a, ResultListener l)
	{
		ClientLog.v(LOG_TAG, "_requestPermissions");
		// A null activity or an empty array is reported as a denial when a listener is given; no
		// system request is made.
		if (a == null || permissions.length == 0)
		{
			ClientLog.e(LOG_TAG, "requestPermissions: wrong args");
			if (l != null)
			{
				l.onPermissionDenied(permissions);
			}
			return;
		}

		// Below API 23, permissions are granted at install time, so success is reported without
		// asking.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
				|| permissionsGranted(permissions))
		{
			if(l != null)
			{
				l.onPermissionGranted(permissions);
			}
			return;
		}

		// version >= 23 and at least one of these permissions is not granted

		// this only memorizes the first permission for the callback
		listenerMap.put(permissions[0], l);
		// The request code is fixed; onRequestPermissionsResult ignores requestCode and matches
		// listeners by permission name instead.
		a.requestPermissions(permissions, 4711);
	}
	public static void onRequestPermissionsResult( int requestCode,
												   String[] permissions,
												   int[] grantResults)
	{

		boolean processed = false;
		// find the result listener and inform it about the permission result

		for(int i=0; i < permissions.length; i++)
		{
			// Removing the listener means each request is answered at most once. The decision uses
			// only the result of the keyed permission. For example, with READ_CONTACTS granted and
			// WRITE_CONTACTS denied, the listener stored under READ_CONTACTS gets
			// onPermissionGranted with both names.
			if(listenerMap.containsKey(permissions[i]))
			{
				ResultListener l = listenerMap.remove(permissions[i]);
				if(l!= null)
				{
					if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
					{
						l.onPermissionGranted(permissions);
					}
					else
					{
						ClientLog.w(LOG_TAG,"onRequestPermissionResult: denied");
						l.onPermissionDenied(permissions);
					}
					processed = true;
				}
			}
		}
		// A result with no waiting listener, such as a repeated callback, is only logged.
		if(!processed)
		{
			String ps = "";
			for(int i=0; i < permissions.length; i++)
				ps += permissions[i] + " ";
			ClientLog.w(LOG_TAG,"onRequestPermissionsResult, but no listener. permissions=" + ps);
		}
	}

	private static boolean permissionsGranted(String[] permissions)
	{
		for (String p : permissions)
		{
			// Stops at the first permission that is not granted. An empty array counts as all
			// granted.
			if (!permissionGranted(p)) return false;
		}
		return true;
	}

	private static boolean permissionGranted(String p)
	{
		return permissionGranted(MobileClientApp.getInstance(), p);
	}

	private static boolean permissionGranted(Context c, String p)
	{
		// checkSelfPermission returns PERMISSION_GRANTED or PERMISSION_DENIED; anything other than
		// granted counts as not held.
		return PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(c, p);
	}
}
