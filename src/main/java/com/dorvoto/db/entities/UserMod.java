/*
 * Persisted record of a modified entity, keyed by that entity's uid, with its project uid and a
 * type string whose prefix tells which kind of entity it is.
 */
package com.dorvoto.db.entities;

import com.j256.ormlite.field.DatabaseField;

public class UserMod {

    public UserMod() {}

    @DatabaseField(id = true)
    public String entityUid;

    @DatabaseField
    public String projectUid;

    @DatabaseField
    public String type;

    /**
     * Each check tests the type prefix alone and throws NullPointerException when type is null.
     */
    public boolean isImageDataEntity() {
        return type.startsWith("con");
    }

    public boolean isPropertyEntity() {
        return type.startsWith("prp");
    }

    public boolean isHotSpotEntity() {
        return type.startsWith("hs");
    }

    public boolean isProjectEntity() {
        return type.startsWith("prj");
    }

    public boolean isAppIconEntity() {
        return type.startsWith("aic");
    }
}
