package com.obtato.pop.event;

/**
 * A single event covers both directions, chosen by the flag.
 */
public class LogoutEvent {
	
	/*
	 * true: logout
	 * false: login
	 */
	public boolean isLogout = false;
	
	public LogoutEvent(boolean logout) {
		this.isLogout = logout;
	}

}
