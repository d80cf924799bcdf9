/*
 * Base for the Project, Content, Property and HotSpot tree: each entity gets a random UUID string
 * as its primary key in the _id column, a server id and a soft-delete flag, and subclasses say how
 * to reach their parent.
 */
package com.dorvoto.db.entities;

import com.j256.ormlite.field.DatabaseField;

import java.util.UUID;

public abstract class Entity {

    public static final String ENTITY_UID_COLUMN = "_id";
    public static final String PARENT_UID_COLUMN = "parent";
    public static final String SERVER_ID_COLUMN = "serverId";
    public static final String SOFT_DELETE_COLUMN = "isDeleted";

    @DatabaseField(id=true, canBeNull=false, columnName=ENTITY_UID_COLUMN)
    public String uuid = UUID.randomUUID().toString();

    /**
     * Stays -1 until a server id is assigned.
     */
    @DatabaseField(columnName=SERVER_ID_COLUMN)
    public long id = -1;//server id

    @DatabaseField
    public boolean isDeleted;

    public abstract String getParentUid();

    public abstract Entity getParent();

    public abstract void setParent(Entity parent);

    public final long getServerId() {
        return id;
    }
}
