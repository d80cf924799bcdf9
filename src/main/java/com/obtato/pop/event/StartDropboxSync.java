/*
 * Carries a connect or disconnect action; ACTION_NONE is the field's default, but the constructor
 * always replaces it.
 */
package com.obtato.pop.event;

public class StartDropboxSync {
	
	public static final String TAG = StartDropboxSync.class.getSimpleName();
	
	public static final int ACTION_NONE = 0;
	public static final int ACTION_CONNECT = 1;
	public static final int ACTION_DISCONNECT = 2;
	
	public int action = ACTION_NONE;
	
	public StartDropboxSync(int action) {
		this.action = action;
	}

}
