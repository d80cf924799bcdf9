/*
 * Holds read, write and connect timeouts plus a future-wait value, all in seconds, with shared
 * presets for JSON calls and image transfers. CustomGlideModule applies the IMAGE_DOWNLOAD
 * connection values to its HTTP client.
 */
package com.dorvoto.api;

public class TimeOuts {
	private int connSeconds;
	private int readSeconds;
	private int writeSeconds;
	private int futureWait;
	
	public static TimeOuts JSON_API_DEFAULT = new TimeOuts(20, 20, 20, 60);
	public static TimeOuts JSON_API_SYNC    = new TimeOuts(40, 40, 40, 60);
	public static TimeOuts IMAGE_UPLOAD     = new TimeOuts(120, 120, 120, 60*6);
	public static TimeOuts IMAGE_DOWNLOAD   = new TimeOuts(20, 20, 20, 60);
	
	/**
	 * Arguments run read, write, connect, then future wait, which is not the order the fields are
	 * declared in.
	 */
	public TimeOuts(int readSs, int writeSs, int connSs, int futureWaitSs) {
		readSeconds   = readSs;
		writeSeconds  = writeSs;
		connSeconds   = connSs;
		futureWait    = futureWaitSs;
	}
	
	public int getConnSeconds() {
		return connSeconds;
	}
	
	public int getFutureWait() {
		return futureWait;
	}
	
	public int getReadSeconds() {
		return readSeconds;
	}
	
	public int getWriteSeconds() {
		return writeSeconds;
	}
}
