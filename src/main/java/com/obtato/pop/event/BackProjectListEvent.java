package com.obtato.pop.event;

/**
 * Carries no data. Its type alone signals the move back to the project list.
 */
public class BackProjectListEvent {
	/*
	 * class for indicating back to project list
	 */
	public BackProjectListEvent() {}
}
