/*
 * Describes one hot-spot rectangle on a mockup by position and size, with an optional link target,
 * transition, gesture and auto-link-back flag. Identity rests on clientId alone, so equals and
 * hashCode ignore geometry and link settings.
 */
package com.obtato.pop.popapp.data;

import android.text.TextUtils;

public class ElementData {
	public String clientId;
	public int x, y, w, h;
	public String link_mockup_id;
	public boolean auto_link_back;
	public MockupTransition transition;
	public MockupGesture gesture;

	/**
	 * Leaves clientId null until an id is assigned.
	 */
	public ElementData(int x, int y, int w, int h) {
		this(null, x, y, w, h, null, MockupTransition.NONE, MockupGesture.TAP, false);
	}

	public ElementData(String _id, int x, int y, int w, int h) {
		this(_id, x, y, w, h, null, MockupTransition.NONE, MockupGesture.TAP, false);
	}

	/**
	 * The only constructor that sets every field; the shorter ones pass no link target, transition
	 * NONE, gesture TAP and auto link back off.
	 */
	public ElementData(String clientId, int x, int y, int w, int h, String mockup_id, MockupTransition transition, MockupGesture gesture, boolean auto_link_back) {
		this.clientId = clientId;
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
		this.link_mockup_id = mockup_id;
		this.transition = transition;
		this.gesture = gesture;
		this.auto_link_back = auto_link_back;
	}

	/**
	 * With a null or empty target but auto link back on, this still returns true.
	 */
	public boolean linked() {
		return !TextUtils.isEmpty(link_mockup_id) || auto_link_back;
	}

	@Override
	public boolean equals(Object obj) {
		// Requires the exact same class, so a subclass instance never equals an ElementData;
		// TextUtils.equals treats two null ids as equal.
		if (obj != null && obj.getClass() == this.getClass()) {
			ElementData e = (ElementData) obj;
			if (TextUtils.equals(this.clientId, e.clientId))
				return true;
		}
		return false;
	}

	/**
	 * Returns 0 when clientId is null, consistent with equals, which accepts null ids.
	 */
	@Override
	public int hashCode() {
		return clientId == null ? 0 : clientId.hashCode();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "\n" + "x:" + x + ",y:" + y + "\n" + "w:" + w + ",h:" + h + "\n" + "link_target:" + link_mockup_id
				+ "\n" + "transition:" + transition + "\n" + "gesture:" + gesture + "\n" + "auto_link_back:" + auto_link_back + "\n" + "_id:" + clientId;
	}
}
