/*
 * Persisted user account keyed by a string id, holding profile details, a linked Dropbox account,
 * sync counters, tooltip and state flags and payment status.
 */
package com.dorvoto.db.entities;

import com.j256.ormlite.field.DatabaseField;

public class User {

    @DatabaseField(id = true)
    public String id;

    @DatabaseField
    public String email;

    @DatabaseField
    public String username;

    @DatabaseField
    public String firstName;

    @DatabaseField
    public String lastName;

    @DatabaseField
    public String country;

    @DatabaseField
    public String avatarImage;

    /**
     * Not annotated, so ORMLite leaves it out of the stored row.
     */
    public GravatarData gravatarData;

    @DatabaseField
    public int coupons;

    @DatabaseField
    public boolean dropboxConnected;

    @DatabaseField
    public String dropboxEmail;

    @DatabaseField
    public String dropboxId;

    @DatabaseField
    public boolean hasPassword;

    @DatabaseField
    public int isSyncing;

    @DatabaseField
    public int showTooltips;

    @DatabaseField
    public int state;

    @DatabaseField
    public int totalNumberOfSyncs;

    @DatabaseField
    public int totalTimeProcessed;

    @DatabaseField
    public int paymentStatus;
}
