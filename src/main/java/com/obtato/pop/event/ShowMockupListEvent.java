/*
 * Carries the client id of the project whose mockups are to be shown.
 */
package com.obtato.pop.event;

public class ShowMockupListEvent {
	public String projectClientId;
	
	public ShowMockupListEvent(String id) {
		this.projectClientId = id;
	}

}
