/*
 * Holds static build settings: server, easel and image-upload addresses as string resource ids, a
 * debug flag and proxy settings.
 */
package com.dorvoto.build;

import com.dorvoto.R;

public class BuildProps {

	public static int SERVER_ADDRESS = R.string.marvel_live_server;
	public static int EASEL_ADDRESS = R.string.easel_live_server;
	public static int IMG_UPLOAD_ADDRESS = R.string.image_upload_live_url;

    public static boolean DEBUG = false;

    public static boolean PROXY = false;
    public static String PROXY_IP = null;

}
