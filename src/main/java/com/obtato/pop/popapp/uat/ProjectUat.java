/*
 * Stores one long for a project as a whole and one for each of six attributes, and reports whether
 * an incoming value supersedes each. isUpdated needs a strictly larger value, while every
 * attribute check also treats zero as newer.
 */
package com.obtato.pop.popapp.uat;

public class ProjectUat {

    public long updateAt;
    public long title;
    public long description;
    public long cover;
    public long dropboxDir;
    public long mockups;
    public long isPublic;

    public ProjectUat(long updateAt, long title, long description,
                      long cover, long dropboxDir, long mockups, long isPublic){
        this.updateAt = updateAt;
        this.title = title;
        this.description = description;
        this.cover = cover;
        this.dropboxDir = dropboxDir;
        this.mockups = mockups;
        this.isPublic = isPublic;
    }

    /**
     * Strict comparison with no zero shortcut, unlike the six attribute checks that follow;
     * isUpdated(updateAt) gives false.
     */
    public boolean isUpdated(long uat){
        return (uat > this.updateAt);
    }

    public boolean isTitleUpdate(long uat){
        return (uat == 0) || (uat > this.title);
    }

    public boolean isDescriptionUpdate(long uat){
        return (uat == 0) || (uat > this.description);
    }

    public boolean isCoverUpdate(long uat){
        return (uat == 0) || (uat > this.cover);
    }

    public boolean isDropboxDirUpdate(long uat){
        return (uat == 0) || (uat > this.dropboxDir);
    }

    /**
     * Order changes are compared against the mockups field, and privacy changes below against
     * isPublic, so the method names do not match the field names.
     */
    public boolean isOrderUpdate(long uat){
        return (uat == 0) || (uat > this.mockups);
    }

    public boolean isPrivacyUpdate(long uat){
        return (uat == 0) || (uat > this.isPublic);
    }
}
