/*
 * Standalone ORMLite record that pairs an original string with a destination string and counts
 * upload attempts.
 */
package com.dorvoto.db.entities;

import com.j256.ormlite.field.DatabaseField;

import java.util.UUID;

public class CanvasImage {

    /**
     * Each new instance gets its own random key.
     */
    @DatabaseField(id=true)
    public String uuid = UUID.randomUUID().toString();

    @DatabaseField
    public String original;

    @DatabaseField
    public String destination;

    @DatabaseField
    public int uploadAttempts;
}
