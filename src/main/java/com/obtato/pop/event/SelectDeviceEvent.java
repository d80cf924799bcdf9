/*
 * Carries a cancel or done action and, with the three-argument form, a device code and a portrait
 * flag. The class also defines string keys for orientation and device data and the two orientation
 * names.
 */
package com.obtato.pop.event;

public class SelectDeviceEvent {
	public static final int ACTION_CANCEL = 1;
	public static final int ACTION_DONE = 2;
	
	public static final int DEVICE_NEXUS_4 = -1;
	public static final int DEVICE_NEXUS_5 = 1;
	public static final int DEVICE_IPHONE_5 = 2;
	public static final int DEVICE_IPHONE_6 = 3;
	public static final int DEVICE_IPHONE_6_PLUS = 4;
	
	public static final int DEVICE_CURRENT = 0;
	
	public static final String DATA_ORIENTATION = "data_orientation";
	public static final String DATA_DEVICE = "data_device";
	
	public static final String ORIENTATION_LANDSCAPE = "landscape";
	public static final String ORIENTATION_PORTRAIT = "portrait";
		
	public int action;
	public boolean portrait;
	public int device;
		
	/**
	 * The one-argument form leaves portrait false and device 0, which equals DEVICE_CURRENT.
	 */
	public SelectDeviceEvent(int action) {
		this.action = action;
	}
	
	public SelectDeviceEvent(int action, boolean portrait, int device) {
		this.action = action;
		this.device = device;
		this.portrait = portrait;
	}

}
