/*
 * Bound service that creates one AccountAuthenticator when the service is created and returns that
 * authenticator's binder to every client that binds.
 */
package com.obtato.pop.auth;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AuthenticatorService extends Service
{
	private AccountAuthenticator authenticator;

	public void onCreate()
	{
		authenticator = new AccountAuthenticator(this);
	}

	public IBinder onBind(Intent intent)
	{
		return authenticator.getIBinder();
	}
}
