package com.obtato.pop.event;

/**
 * A change of the signed-in session; SocketService connects on type 2.
 */
public class SessionEvent {
	public int type;

	public SessionEvent(int type) {
		this.type = type;
	}
}
