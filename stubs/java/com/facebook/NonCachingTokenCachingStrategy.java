// Stand-in for the Facebook SDK 3.x NonCachingTokenCachingStrategy (com.facebook.NonCachingTokenCachingStrategy):
// the stand-in session stores its token nowhere anyway.
package com.facebook;

public class NonCachingTokenCachingStrategy {
}
