/*
 * Carries a status, of which only STATUS_DONE is defined, and a final id.
 */
package com.obtato.pop.event;

public class SyncEvent {
	public final String id;
	public int status;
	
	public static final int STATUS_DONE = 1;
	
	public SyncEvent (int status, String id) {
		this.status = status;
		this.id = id;
	}

}
