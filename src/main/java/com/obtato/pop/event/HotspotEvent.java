/*
 * Carries a hotspot's client id and whether it is focused.
 */
package com.obtato.pop.event;

public class HotspotEvent {
	public String clientId;
	public boolean focused;
	
	public HotspotEvent(String clientId, boolean focused) {
		this.clientId = clientId;
		this.focused = focused;
	}

}
