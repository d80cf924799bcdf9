// Stand-in for the Facebook SDK 3.x GraphUser (com.facebook.model.GraphUser).
package com.facebook.model;

import java.util.Map;

public interface GraphUser {
    String getId();

    Map<String, Object> asMap();
}
