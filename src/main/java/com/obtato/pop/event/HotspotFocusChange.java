/*
 * Carries one focus state, one of the three STATE_ constants, given to the constructor.
 */
package com.obtato.pop.event;

public class HotspotFocusChange {
	public static final int STATE_FOCUSED = 1;
	public static final int STATE_LOST_FOCUS = 2;
	public static final int STATE_FOCUSING = 3;
	
	public int focus = STATE_LOST_FOCUS;
	
	public HotspotFocusChange(int focus) {
		this.focus = focus;
	}
}
