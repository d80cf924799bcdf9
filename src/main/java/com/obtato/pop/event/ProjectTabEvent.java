/*
 * Carries one integer, the current tab value passed to the constructor.
 */
package com.obtato.pop.event;

public class ProjectTabEvent {
	public int current;
	
	public ProjectTabEvent(int current) {
		this.current = current;
	}

}
