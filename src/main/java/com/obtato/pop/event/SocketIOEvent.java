/*
 * Carries a status code from the constants below and a string param, both set by its single
 * constructor.
 */
package com.obtato.pop.event;

public class SocketIOEvent {
	
	public static final int STATUS_NONE = 0;

	public static final int STATUS_CONNECT_SUCCESS = 5;
	public static final int STATUS_DISCONNECT_SUCCESS = 6;
	
	public static final int STATUS_PROJECT_DELETED = 12;
	public static final int STATUS_MOCKUP_DELETED = 14;
	
	
	
	public int status = STATUS_NONE;
	public String param = null;
	
	public SocketIOEvent(int status, String param) {
		this.status = status;
		this.param = param;
	}

}
