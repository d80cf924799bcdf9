/*
 * Describes a sign-up, sign-in, trial or forgot-password step as a type plus an action, with
 * optional email, password and boolean result.
 */
package com.obtato.pop.event;

public class EntryEvent {
	public static final int TYPE_NONE = 0;
	public static final int TYPE_SIGNUP = 1;
	public static final int TYPE_SIGNIN = 2;
	public static final int TYPE_TRIAL = 3;
    public static final int TYPE_FORGET_PASSWORD = 4;
	
	public static final int ACTION_NONE = 0;
	public static final int ACTION_CHANGE_VIEW = 1;
	public static final int ACTION_CONTINUE = 2;
	public static final int ACTION_RESULT = 3;
	
	public int type = TYPE_NONE;
	public int action = ACTION_NONE;
	
	public String email;
	public String password;
	/**
	 * Neither constructor sets password or result; callers assign them directly.
	 */
	public boolean result = false;
	
	public EntryEvent(int type, int action) {
		this.type = type;
		this.action = action;
	}
	
	public EntryEvent(int type, int action, String email) {
		this.type = type;
		this.action = action;
		this.email = email;
	}

}
