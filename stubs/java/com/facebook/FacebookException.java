// Stand-in for the Facebook SDK 4.x FacebookException (com.facebook.FacebookException).
package com.facebook;

public class FacebookException extends RuntimeException {
}
