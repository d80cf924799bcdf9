/*
 * Lists the socket event kinds for projects, mockups, elements, comments, Dropbox sync and room
 * joining, each mapped to a snake_case name. getEnum turns an incoming name into a constant and
 * toString gives the name back, so a new event needs both a constant and a table entry, or
 * toString returns null for it.
 */
package com.obtato.pop.popapp.data;

import java.util.HashMap;
import java.util.Map;

public enum SocketEvent {

	PROJECT_UPDATED,
	PROJECT_DELETED,
	MOCKUP_UPDATED,
	MOCKUP_DELETED,
	ELEMENT_UPDATED,
	ELEMENT_DELETED,
	COMMENT_UPDATED,
	COMMENT_DELETED,
	DROPBOX_SYNC_START,
	DROPBOX_SYNC_STOP,
	JOIN_ROOM_SUCCESS;

	private static Map<SocketEvent, String> table = null;

	static {
		table = new HashMap<SocketEvent, String>();
		table.put(PROJECT_UPDATED, "project_updated");
		table.put(PROJECT_DELETED, "project_deleted");
		table.put(MOCKUP_UPDATED, "mockup_updated");
		table.put(MOCKUP_DELETED, "mockup_deleted");
		table.put(ELEMENT_UPDATED, "element_updated");
		table.put(ELEMENT_DELETED, "element_deleted");
		table.put(COMMENT_UPDATED, "comment_updated");
		table.put(COMMENT_DELETED, "comment_deleted");

		table.put(DROPBOX_SYNC_START, "dropbox_sync_start");
		table.put(DROPBOX_SYNC_STOP, "dropbox_sync_stop");

		table.put(JOIN_ROOM_SUCCESS, "join_room_success");
	}

	@Override
	public String toString() {
		return table.get(this);
	}

	/**
	 * An unlisted name or null throws IllegalArgumentException, so an unknown event surfaces as an
	 * exception rather than a null result.
	 */
	public static SocketEvent getEnum(String str) {
		for (SocketEvent key : table.keySet()) {
			if (table.get(key).equals(str))
				return key;
		}
		throw new IllegalArgumentException("unknown string value:" + str);
	}
}
