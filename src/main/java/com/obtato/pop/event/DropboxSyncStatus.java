/*
 * Carries a status code from the constants below, with an optional string param, extra text and an
 * auth result Intent.
 */
package com.obtato.pop.event;

import android.content.Intent;

public class DropboxSyncStatus {
	
	public static final int STATUS_NONE = 0;
	public static final int STATUS_UPLOAD_TOKEN_SUCCESS = 1;
	public static final int STATUS_UPLOAD_TOKEN_FAIL = 2;
	public static final int STATUS_GET_TOKEN_SUCCESS = 3;
	public static final int STATUS_GET_TOKEN_FAIL = 4;
	
	/**
	 * Codes are not sequential: 5, 6 and 13 are skipped and 11 and 12 come before 7, so compare
	 * against the constants rather than by range.
	 */
	public static final int STATUS_DROPBOX_SYNC_START = 11;
	public static final int STATUS_DROPBOX_SYNC_STOP = 12;
	public static final int STATUS_LINK_SUCCESS = 7;
	public static final int STATUS_LINK_FAIL = 8;
	public static final int STATUS_UNLINK_SUCCESS = 9;
	public static final int STATUS_UNLINK_FAIL = 10;
	public static final int STATUS_CONNECT_FAIL = 14;
	public static final int STATUS_DISCONNECT_FAIL = 15;
	
	
	public int status = STATUS_NONE;
	/**
	 * No constructor sets authResult or extra; callers assign them directly after construction.
	 */
	public Intent authResult;
	public String param = null;
	public String extra = null;
	
	public DropboxSyncStatus(int status) {
		this.status = status;
	}
	
	public DropboxSyncStatus(int status, String param) {
		this.status = status;
		this.param = param;
	}

}
