/*
 * Hands one fixed user name and password to the JDK's networking once installed with
 * Authenticator.setDefault, as UpdateClient does around its downloads.
 */
package gui;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

final class CredentialAuthenticator extends Authenticator {

	PasswordAuthentication credentials;

	public CredentialAuthenticator(String user, String password) {
		char[] psw = password.toCharArray();
		this.credentials = new PasswordAuthentication(user, psw);
	}

	private CredentialAuthenticator( PasswordAuthentication credentials ) {
		this.credentials = credentials;
	}

	/**
	 * Same credentials for every request, whatever host or scheme asks.
	 */
	@Override
	protected final PasswordAuthentication getPasswordAuthentication() {
		return credentials;
	}
}
