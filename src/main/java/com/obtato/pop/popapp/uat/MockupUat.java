/*
 * Keeps a stored long for a mockup as a whole and for each of five tracked attributes, and
 * compares incoming values against them. The whole-mockup check needs a strictly larger value;
 * each attribute check also returns true for zero.
 */
package com.obtato.pop.popapp.uat;

public class MockupUat {

    public long updateAt;
    public long title;
    public long notes;
    public long dropbox_revision;
    public long current_image;
    public long tags;

    /**
     * Arguments bind by position; the fourth, dropbox, lands in dropbox_revision.
     */
    public MockupUat(long upd, long title, long notes, long dropbox, long current_image, long tag){
        this.updateAt = upd;
        this.title = title;
        this.notes = notes;
        this.dropbox_revision = dropbox;
        this.current_image = current_image;
        this.tags = tag;
    }

    public boolean isUpdated(long upd){
        return (upd > this.updateAt);
    }

    /**
     * With title = 50: 0 and 51 give true, while 50 and 49 give false.
     */
    public boolean isTitleUpdate(long upd){
        return (upd == 0) || (upd > this.title);
    }

    public boolean isNotesUpdate(long upd){
        return (upd == 0) || (upd > this.notes);
    }

    public boolean isDropboxRevisionUpdate(long upd){
        return (upd == 0) || (upd > this.dropbox_revision);
    }

    public boolean isCurrentImageUpdate(long upd){
        return (upd == 0) || (upd > this.current_image);
    }

    public boolean isTagsUpdate(long upd){
        return (upd == 0) || (upd > this.tags);
    }
}
