/*
 * Carries no data; the type of the instance is the whole message.
 */
package com.obtato.pop.event;

public class PlaybackEvent {

	public PlaybackEvent() {
	}
}
