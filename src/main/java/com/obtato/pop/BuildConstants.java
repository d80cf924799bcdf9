/*
 * Gathers build-time settings in one class: server and socket endpoints, third-party app keys,
 * debug and reporting flags, the API version and the subscription product IDs. Every field is a
 * static final constant, so Java copies each value into the classes that read it, and changing one
 * means rebuilding those classes.
 */
package com.obtato.pop;

public class BuildConstants {
    public static final String SERVER_URL = "http://127.0.0.1:8490/";

    public static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";

    public static final boolean DEBUG_MESSAGE = false;

    public static final String APP_KEY = "YOUR_DROPBOX_APP_KEY";

    public static final String APP_SECRET = "YOUR_DROPBOX_APP_SECRET";

    public static final String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAgSCcnRMxqXYFR41TXVVbwrMPhygkdPA+QskJXEYac+mt5VcSm+D/tOwrg4z/6JZ4X75BlxLv6Z/IcjMfO6UsBjqPBLBNn+TgmyE4snqM6PIePKZUdUl7GFPqAxbwji1ovDmFZLboxYpkIF8KrIyawRs/W+UsEzkQZg98RjR7c+aU5eOlY1FdUVzsQy0+sNWByWf4zesKOmJSnNSOtN2BrmaiuPn6hjMsSyypVSBtZ2onAAUZwKnMUNYuQHclX+TWFIUPL8hlLFDPTNR9ZuR+5Rmz8b8MRT4FnkFz4FAxFZWloNg74ggoBO/zXK6mDTr+bfuGkVXecbpw6V1BAMwf4QIDAQAB";

    /**
     * Holds the same string as CONTENT_AUTHORITY below; changing one does not change the other.
     */
    public static final String ACCOUNT_TYPE = "in.obtato.pop";

    public static final String CONTENT_AUTHORITY = "in.obtato.pop";

    public static final String DROPBOX_SOCKETIO_PATH = "http://127.0.0.1:8491";

    public static final boolean LOCK_ORIENTATION = true;

    public static final boolean CRASHLYTICS = true;

    public static final boolean ERROR_MESSAGE = true;

    public static final String API_VERSION = "0.5";

    public static final String FLURRY_APPLICATION_KEY = "YOUR_FLURRY_APPLICATION_KEY";

    /**
     * Product IDs follow the pattern plan.tier_duration, one for each pairing of basic or pro with
     * one or six months.
     */
    public static final String SKU_BASIC_ONE_MONTH = "obtato.pop.plan.basic_1month";
    public static final String SKU_PRO_ONE_MONTH = "obtato.pop.plan.pro_1month";
    public static final String SKU_BASIC_SIX_MONTH = "obtato.pop.plan.basic_6month";
    public static final String SKU_PRO_SIX_MONTH = "obtato.pop.plan.pro_6month";
}
