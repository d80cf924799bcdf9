/*
 * Carries a navigation status, one of the two constants, and a pro flag that defaults to false.
 */
package com.obtato.pop.event;

public class PlansNavigationEvent {
	public static final int PURCHASE_SUCCESS = 1;
	public static final int GOING_TO_PROJECTS = 2;
	
	public int status = -1;
	public boolean isPro = false;
	
	public PlansNavigationEvent(int status) {
		this.status = status;
	}
	
	public PlansNavigationEvent(int status, boolean isPro) {
		this.status = status;
		this.isPro = isPro;
	}

}
