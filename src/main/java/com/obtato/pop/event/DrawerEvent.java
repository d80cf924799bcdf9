/*
 * Carries a single open flag, set once by the constructor.
 */
package com.obtato.pop.event;

public class DrawerEvent {
	public boolean open = false;
	
	public DrawerEvent(boolean open) {
		this.open = open;
	}

}
