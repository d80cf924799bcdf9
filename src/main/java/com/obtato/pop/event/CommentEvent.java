/*
 * Carries a comment's client id and whether it gained focus.
 */
package com.obtato.pop.event;

public class CommentEvent {
	public String clientId;
	public boolean focused;
	
	public CommentEvent(String id, boolean focused) {
		this.clientId = id;
		this.focused = focused;
	}

}
