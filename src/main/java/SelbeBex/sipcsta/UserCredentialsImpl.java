package SelbeBex.sipcsta;

import com.telesfmc.javax.sip.clientauthutils.UserCredentials;

/**
 * The user name, SIP domain and password that AccountManagerImpl answers every digest
 * challenge with.
 */
public class UserCredentialsImpl implements UserCredentials {
	private final String userName;
	private final String sipDomain;
	private final String password;

	public UserCredentialsImpl(String userName, String sipDomain, String password) {
		this.userName = userName;
		this.sipDomain = sipDomain;
		this.password = password;
	}

	@Override
	public String getUserName() {
		return userName;
	}

	@Override
	public String getPassword() {
		return password;
	}

	@Override
	public String getSipDomain() {
		return sipDomain;
	}
}
