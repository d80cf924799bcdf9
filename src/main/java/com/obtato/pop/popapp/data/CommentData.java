/*
 * Holds one comment marker's state: its x and y position, sequence number, parent client id,
 * comment count, and unread and editable flags, all set by the single constructor.
 */
package com.obtato.pop.popapp.data;

public class CommentData {
	public String parentClientId = null;
	public int commentCount = 0;
	public boolean notRead = false;
	public boolean editable = false;

	public int x, y;
	public int sequence;

	public CommentData(String _id, int x, int y, int count, boolean isnew, int sequence, boolean editable) {
		this.x = x;
		this.y = y;
		this.commentCount = count;
		this.notRead = isnew;
		this.parentClientId = _id;
		this.sequence = sequence;
		this.editable = editable;
	}

}
