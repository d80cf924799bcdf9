/*
 * Persisted name, value and description triple attached to a Project through a non-null parent
 * column.
 */
package com.dorvoto.db.entities;

import com.j256.ormlite.field.DatabaseField;

public class Property extends Entity {


    @Override
    public String getParentUid() {
        // Requires parent to be set, since the uuid is read straight from it.
        return parent.uuid;
    }

    @DatabaseField(columnName = "parent", canBeNull = false, foreign = true)
    protected transient Project parent;

    @DatabaseField
    public String name;

    @DatabaseField
    public String value;

    @DatabaseField
    public String description;

    @Override
    public Entity getParent() {
        return parent;
    }

    @Override
    public void setParent(Entity parent) {
        // Throws ClassCastException unless given a Project.
        this.parent = (Project) parent;
    }
}
