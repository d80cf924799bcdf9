/*
 * Answers the platform AccountManager for accounts of this type. A request to add an account
 * returns an intent for the entry screen that carries the caller's response object. A token
 * request returns only a token already cached in AccountManager and never fetches one; without a
 * cached token it returns an intent for the entry screen instead. Confirming or updating
 * credentials returns null, editing properties throws, and a feature query always answers false.
 */
package com.obtato.pop.auth;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.obtato.pop.ui.EntryActivity;

/**
 * The authenticator of the "in.obtato.pop" accounts. LoginTask creates the account and stores its
 * "full_access" token; a new account is added by signing in on the entry screen.
 */
public class AccountAuthenticator extends AbstractAccountAuthenticator {
	/**
	 * This context is used to build the entry-screen intents and to reach AccountManager.
	 */
	private final Context context;

	public AccountAuthenticator(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
			String[] requiredFeatures, Bundle options) {
		Intent intent = new Intent(context, EntryActivity.class);
		// The response object travels under the platform's standard key, so the started screen can
		// answer the waiting AccountManager request.
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
		Bundle result = new Bundle();
		result.putParcelable(AccountManager.KEY_INTENT, intent);
		return result;
	}

	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
			Bundle options) {
		Bundle result = new Bundle();
		// peekAuthToken reads only the cache and does not call back into getAuthToken, so this
		// method cannot recurse.
		String token = AccountManager.get(context).peekAuthToken(account, authTokenType);
		// A null token and an empty token both lead to sign-in.
		if (TextUtils.isEmpty(token)) {
			result.putParcelable(AccountManager.KEY_INTENT, new Intent(context, EntryActivity.class));
		} else {
			// These three keys are what AccountManager expects for a successful token result.
			result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
			result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
			result.putString(AccountManager.KEY_AUTHTOKEN, token);
		}
		return result;
	}

	@Override
	public String getAuthTokenLabel(String authTokenType) {
		// The label shown to users is the raw token type.
		return authTokenType;
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
		return null;
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
			Bundle options) {
		return null;
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
		// Any request to edit account properties fails with this exception.
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
		Bundle result = new Bundle();
		// No account of this type claims any feature, so lookups filtered by features match none.
		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
		return result;
	}
}
