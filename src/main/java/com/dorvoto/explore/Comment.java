/*
 * Plain holder for one comment on a project; each new instance gets a random UUID string as its
 * key.
 */
package com.dorvoto.explore;

import com.dorvoto.db.entities.User;

import java.util.Date;
import java.util.UUID;

public class Comment {
    public String uuid = UUID.randomUUID().toString();
    public Date createdAt;
    public String projectUuid;
    public User marvelUserFk;
    public String message;
    public String timeSinceCreation;
}
