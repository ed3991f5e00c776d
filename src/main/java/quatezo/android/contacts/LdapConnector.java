/*
 * Runs LDAP contact searches on a background thread and hands each result list to a listener.
 * query turns the typed pattern into a filter and either starts a LdapQueryThread or leaves the
 * filter with the running one as its single pending query. The thread connects and binds if
 * needed, runs its query and calls the listener. Then, under the connector's lock, it takes the
 * pending query or clears mThread. The connection stays open between queries and is closed by a
 * Handler callback 15 s after the last new connection or thread end, if no thread is running then.
 */
package quatezo.android.contacts;

import android.os.Handler;

import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPConnectionOptions;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPSearchException;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.util.ssl.SSLUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLSocketFactory;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.ServerInfo;
import quatezo.android.datamodel.AddressBookLdap;
import quatezo.android.datamodel.Contact;
import quatezo.android.datamodel.PhoneNumber;

public class LdapConnector {

	public enum QueryType {
		NAME_NUMBER, NAME, NUMBER, T9,
	}

	interface LdapConnectorListenerInterface {
		void onLdapQueryComplete(ArrayList<Contact> contactList);
	}

	/**
	 * Public so callers outside this package, which cannot see the package-private interface, can
	 * subclass it; onLdapQueryComplete runs on the query thread, not on the thread that called
	 * query.
	 */
	public static abstract class LdapConnectorListener implements LdapConnectorListenerInterface {}

	/**
	 * Idle delay before disconnectLater's callback may close the connection.
	 */
	private static final int DISCONNECT_TIMER = 15000; // in msec
	private static final String LOG_TAG = LdapConnector.class.getSimpleName();
	private static LdapConnector instance = null;

	private LDAPConnection mConnection;
	private LdapQueryThread mThread;
	/**
	 * Built by the no-argument Handler constructor, so it posts to the Looper of the thread that
	 * first calls getInstance, and that thread must have a Looper.
	 */
	private final Handler mHandler;

	private LdapConnector() {
		instance = this;
		mConnection = null;
		mThread = null;
		mHandler = new Handler();
	}

	public static LdapConnector getInstance() {
		if (instance == null) {
			instance = new LdapConnector();
		}
		return instance;
	}

	/**
	 * Shares the connector lock with LdapQueryThread's hand-over, so a query either joins the
	 * running thread or starts a new one. Only one pending query is kept: for calls A, B, C in
	 * quick succession, A starts the thread, C replaces B as the pending query, and B's listener
	 * is never called.
	 */
	public synchronized void query(String pattern, QueryType type, LdapConnectorListener listener) {
		ClientLog.d(LOG_TAG, "query pattern=" + pattern);
		String filter = ldapQueryFromPattern(pattern, type);
		if (mThread == null) {
			mThread = new LdapQueryThread(this, filter, listener);
			mThread.start();
		} else {
			mThread.queueQuery(filter, listener);
		}
	}

	/**
	 * Connect to LDAP server
	 *
	 * @return true if connected, false otherwise
	 */
	private boolean connect() {
		if (!AppUtility.canSendPalRequests()) {
			ClientLog.e(LOG_TAG, "connect: no connection or not attached");
			return false;
		}
		if (!ServerInfo.hasLdap()) {
			ClientLog.e(LOG_TAG, "connect: no LDAP server");
			return false;
		}
		ServerInfo.LdapServerInfo ldapInfo = ServerInfo.getLdapServerInfo();
		ClientLog.i(LOG_TAG, "connect to "+ldapInfo.host+":"+ldapInfo.port);

		if (mConnection != null && mConnection.isConnected()) {
			ClientLog.d(LOG_TAG, "already connected");
			return true;
		}

		SSLSocketFactory socketFactory = null;
		// Only the ldaps scheme gets an SSLUtil socket factory; any other scheme passes null to
		// LDAPConnection.
		if (ldapInfo.url_scheme.equals("ldaps")) {
			SSLUtil sslUtil = new SSLUtil();
			try {
				socketFactory = sslUtil.createSSLSocketFactory();
			} catch (Exception e) {
				ClientLog.e(LOG_TAG, "connect exception createSSLSocketFactory"+e.getMessage());
				return false;
			}
		}

		// Connect timeout 10 s, referrals not followed, responses capped at 1*1024*1024 = 1048576
		// bytes.
		LDAPConnectionOptions opts = new LDAPConnectionOptions();
		opts.setConnectTimeoutMillis(10*1000);
		opts.setFollowReferrals(false);
		opts.setMaxMessageSize(1*1024*1024);
		try {
			mConnection = new LDAPConnection(socketFactory, opts, ldapInfo.host, ldapInfo.port);
		} catch (Exception e) {
			ClientLog.e(LOG_TAG, "connact LDAPConnection exception "+e.getMessage());
			return false;
		}

		// Binds only when both DN and password are non-empty, else the connection stays
		// unauthenticated; a failed bind closes it and clears mConnection so isConnected reports
		// false.
		if (!ldapInfo.userDN.isEmpty() && !ldapInfo.password.isEmpty()) {
			try {
				mConnection.bind(ldapInfo.userDN, ldapInfo.password);
			} catch (LDAPException e) {
				ClientLog.e(LOG_TAG, "connect bind exception" + e.getMessage());
				mConnection.close();
				mConnection = null;
				return false;
			}
		}

		disconnectLater();
		ClientLog.i(LOG_TAG, "connected");
		return true;
	}

	private void disconnect() {
		ClientLog.i(LOG_TAG, "disconnect ");
		if (mConnection != null) {
			mConnection.close();
			mConnection = null;
		} else {
			ClientLog.d(LOG_TAG, "disconnect: not connected");
		}
		ClientLog.i(LOG_TAG, "disconnected");
	}

	private boolean isConnected() {
		return mConnection != null && mConnection.isConnected();
	}

	/**
	 * Removing all callbacks first means only the newest 15 s countdown survives; when it fires,
	 * the connection is closed only if it is still open and no query thread exists.
	 */
	private void disconnectLater() {
		mHandler.removeCallbacksAndMessages(null);
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (isConnected() && mThread == null) {
					disconnect();
				}
			}
		}, DISCONNECT_TIMER);
	}

	/**
	 * ANDs the configured objectClass with an OR of substring matches, after stripping ( ) * | &
	 * from the pattern. Example: pattern w(i*, objectClass person, name attributes sn and
	 * givenName and type NAME give (&(objectClass=person)(|(sn=*wi*)(givenName=*wi*))).
	 */
	private String ldapQueryFromPattern(String searchPattern, QueryType type) {
		ServerInfo.LdapServerInfo info = ServerInfo.getLdapServerInfo();

		// remove special chars
		String pattern = searchPattern.replaceAll("[\\(\\)\\*\\|\\&]*", "");

		String objectClassFilter = "(objectClass="+info.objectClass+")";
		String nameFilter = "(" + info.transLastName + "=*" + pattern + "*)" + "(" + info.transFirstName + "=*" + pattern + "*)";
		String numberFilter = "";
		List<String> numberTagList = Arrays.asList(
				info.transBusinessPhone,
				info.transBusinessPhone2,
				info.transBusinessPhone3,
				info.transHomePhone,
				info.transHomePhone2,
				info.transHomePhone3,
				info.transMobilePhone,
				info.transMobilePhone2,
				info.transBusinessFax
		);
		// Number attributes configured as empty are skipped, so only configured ones are searched.
		for (String numberTag: numberTagList) {
			if (!numberTag.isEmpty()) {
				numberFilter += "(" + numberTag + "=*" + pattern + "*)";
			}
		}

		String filter;
		switch (type) {
			case NAME:
				filter = "(&" + objectClassFilter + "(|" + nameFilter + "))";
				break;
			case NUMBER:
			// T9 input is searched exactly like NUMBER.
			case T9:
				filter = "(&" + objectClassFilter + "(|" + numberFilter + "))";
				break;
			case NAME_NUMBER:
			default:
				filter = "(&" + objectClassFilter + "(|" + nameFilter + numberFilter + "))";
				break;
		}
		return filter;
	}

	public void test() {
		LdapConnectorListener listener = new LdapConnectorListener() {
			@Override
			public void onLdapQueryComplete(ArrayList<Contact> contactList) {
				ClientLog.i(LOG_TAG, "query completed: "+contactList.size());
			}
		};
		query("wi", QueryType.NAME, listener);
	}


	/**
	 * Runs one subtree search under the configured base DN and maps each entry to a Contact; with
	 * no live connection or no server info it returns an empty list.
	 */
	private ArrayList<Contact> query(String ldapFilter) {
		ArrayList<Contact> contactList = new ArrayList<>();
		ServerInfo.LdapServerInfo ldapInfo = ServerInfo.getLdapServerInfo();

		if (!isConnected() || ldapInfo == null) {
			ClientLog.e(LOG_TAG, "query failed: no connection");
			return contactList;
		}

		SearchResult searchResult;

		try {
			SearchRequest searchRequest = new SearchRequest(ldapInfo.baseDN, SearchScope.SUB, ldapFilter);
			// At most 100 entries and 5 s per search.
			searchRequest.setSizeLimit(100);
			searchRequest.setTimeLimitSeconds(5);

			searchResult = mConnection.search(searchRequest);
		} catch (LDAPSearchException e) {
			ClientLog.e(LOG_TAG, "query exception"+e.getMessage());
			searchResult = e.getSearchResult();
		} catch (LDAPException e) {
			ClientLog.e(LOG_TAG, "run" + e.getMessage());
			searchResult = new LDAPSearchException(e).getSearchResult();
		}

		ClientLog.i(LOG_TAG, "query result count="+searchResult.getEntryCount()+ " result="+searchResult.getResultString());
		if (searchResult.getEntryCount() > 0) {
			for (SearchResultEntry entry : searchResult.getSearchEntries()) {
				// getAttributeValue gives an attribute's first value, or null when the entry lacks
				// it.
				String dn = entry.getDN();
				String lastName = entry.getAttributeValue(ldapInfo.transLastName);
				String firstName = entry.getAttributeValue(ldapInfo.transFirstName);
				String address = entry.getAttributeValue(ldapInfo.transStreet);
				String city = entry.getAttributeValue(ldapInfo.transCity);
				String zip = entry.getAttributeValue(ldapInfo.transZip);
				String country = entry.getAttributeValue(ldapInfo.transCountry);
				String businessPhone = entry.getAttributeValue(ldapInfo.transBusinessPhone);
				String businessPhone2 = entry.getAttributeValue(ldapInfo.transBusinessPhone2);
				String businessPhone3 = entry.getAttributeValue(ldapInfo.transBusinessPhone3);
				String homePhone = entry.getAttributeValue(ldapInfo.transHomePhone);
				String homePhone2 = entry.getAttributeValue(ldapInfo.transHomePhone2);
				String homePhone3 = entry.getAttributeValue(ldapInfo.transHomePhone3);
				String businessMobile = entry.getAttributeValue(ldapInfo.transMobilePhone);
				String businessMobile2 = entry.getAttributeValue(ldapInfo.transMobilePhone2);
				String businessFax = entry.getAttributeValue(ldapInfo.transBusinessFax);
				String email = entry.getAttributeValue(ldapInfo.transEmail);
				String email2 = entry.getAttributeValue(ldapInfo.transEmail2);
				String email3 = entry.getAttributeValue(ldapInfo.transEmail3);

				Contact contact = new Contact();
				// Hashing the DN gives the same directory entry the same bookId in every search.
				contact.bookId = AddressBookLdap.createBookId(AppUtility.getMD5Hash(dn));
				contact.bookType = "LDAP";
				// Missing name and address attributes become empty strings, never null.
				if (lastName == null) lastName = "";
				contact.lastName = lastName;
				if (firstName == null) firstName = "";
				contact.firstName = firstName;
				if (address == null) address = "";
				contact.address = address;
				if (city == null) city = "";
				contact.city = city;
				if (zip == null) zip = "";
				contact.zipCode = zip;
				if (country == null) country = "";
				contact.country = country;

				// Numbers are added only when present. The second argument is the type code: 1xx
				// business, 2xx mobile, 3xx home, 400 fax, 90x e-mail; a third business or home phone
				// has no type of its own and is added as other (999).
				if (businessPhone != null) {
					contact.addNumber(new PhoneNumber(businessPhone, 100));
				}
				if (businessPhone2 != null) {
					contact.addNumber(new PhoneNumber(businessPhone2, 101));
				}
				if (homePhone != null) {
					contact.addNumber(new PhoneNumber(homePhone, 300));
				}
				if (homePhone2 != null) {
					contact.addNumber(new PhoneNumber(homePhone2, 301));
				}
				if (businessMobile != null) {
					contact.addNumber(new PhoneNumber(businessMobile, 200));
				}
				if (businessPhone3 != null) {
					contact.addNumber(new PhoneNumber(businessPhone3, 999));
				}
				if (homePhone3 != null) {
					contact.addNumber(new PhoneNumber(homePhone3, 999));
				}
				if (businessMobile2 != null) {
					contact.addNumber(new PhoneNumber(businessMobile2, 201));
				}
				if (businessFax != null) {
					contact.addNumber(new PhoneNumber(businessFax, 400));
				}
				if (email != null) {
					contact.addNumber(new PhoneNumber(email, 900));
				}
				if (email2 != null) {
					contact.addNumber(new PhoneNumber(email2, 901));
				}
				if (email3 != null) {
					contact.addNumber(new PhoneNumber(email3, 902));
				}
				contactList.add(contact);
			}
		}
		return contactList;
	}

	/**
	 * Holds the running filter and listener plus at most one pending pair, written by queueQuery
	 * from query and read in run, both under the connector lock.
	 */
	private class LdapQueryThread extends Thread {
		private final LdapConnector mLdapConnector;
		private LdapConnectorListener mListener;
		private String mFilter;
		private String mQueuedFilter;
		private LdapConnectorListener mQueuedListener;

		public LdapQueryThread(LdapConnector ldapConnector, String filter, LdapConnectorListener listener) {
			mLdapConnector = ldapConnector;
			mListener = listener;
			mFilter = filter;
		}


		@Override
		public void run() {
			ClientLog.i(LOG_TAG, "QueryThread run");
			// On connect failure mThread is cleared so the next query call starts a fresh thread;
			// this query's listener is never called.
			if (!isConnected()) {
				if (!mLdapConnector.connect()) {
					ClientLog.e(LOG_TAG, "cannot connect to ldap server");
					mThread = null;
					return;
				}
			}
			// Called again even after a successful first call; with a live connection it repeats
			// the app and server checks and returns true.
			if (!mLdapConnector.connect()) {
				mThread = null;
				return;
			}
			while (mFilter != null) {
				if (!mLdapConnector.isConnected()) {
					ClientLog.i(LOG_TAG, "QueryThread need to connect");
				}
				ArrayList<Contact> contactList = mLdapConnector.query(mFilter);

				if (mListener != null) {
					mListener.onLdapQueryComplete(contactList);
				}
				mFilter = null;
				// Doing the hand-over and clearing mThread under query's lock means a concurrent
				// query is either taken by this loop or starts a new thread.
				synchronized (LdapConnector.this) {
					if (mQueuedFilter != null) {
						mFilter = mQueuedFilter;
						mListener = mQueuedListener;
						mQueuedFilter = null;
						mQueuedListener = null;
					} else {
						mThread = null;
					}
				}
			}
			ClientLog.i(LOG_TAG, "QueryThread stop");
			// Restarts the idle countdown; the callback then finds mThread null and closes the
			// connection unless another query has started.
			disconnectLater();
		}

		void queueQuery(String filter, LdapConnectorListener listener) {
			ClientLog.i(LOG_TAG, "queueQuery ");
			mQueuedFilter = filter;
			mQueuedListener = listener;
		}
	}
}
