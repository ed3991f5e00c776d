/*
 * Supplies SIP client authentication with one fixed set of credentials, built once in the
 * constructor from user, domain and password.
 */
package SelbeBex.sipcsta;

import com.telesfmc.javax.sip.clientauthutils.AccountManager;
import com.telesfmc.javax.sip.clientauthutils.UserCredentials;

import javax.sip.ClientTransaction;

public class AccountManagerImpl implements AccountManager {
	UserCredentials UserCredentialsImplobj=null;
	public AccountManagerImpl(String user,String domain,String passwd)
	{
		UserCredentialsImplobj = new UserCredentialsImpl(user, domain, passwd);
	}

	@Override
	public UserCredentials getCredentials(ClientTransaction arg0, String arg1) {
		
		// The same object is returned for every transaction and realm, and both arguments are
		// ignored.
		return UserCredentialsImplobj;
	}

}
