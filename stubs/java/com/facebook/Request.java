// Stand-in for the Facebook SDK 3.x Request (com.facebook.Request): no network. The graph path "me" of an
// open session answers the stand-in's one local identity (its user id and a made-up email); anything else
// answers no object.
package com.facebook;

import com.facebook.model.GraphUser;

import java.util.HashMap;
import java.util.Map;

public class Request {
    static final String STAND_IN_EMAIL = "facebook-user@localhost";

    private final Session session;
    private final String graphPath;

    public Request(Session session, String graphPath) {
        this.session = session;
        this.graphPath = graphPath;
    }

    public static Response executeAndWait(Request request) {
        if (!"me".equals(request.graphPath) || request.session == null || !request.session.isOpened()) {
            return new Response(null);
        }
        final Map<String, Object> user = new HashMap<String, Object>();
        user.put("id", request.session.getUserId());
        user.put("email", STAND_IN_EMAIL);
        return new Response(new GraphUser() {
            @Override
            public String getId() {
                return (String) user.get("id");
            }

            @Override
            public Map<String, Object> asMap() {
                return user;
            }
        });
    }
}
