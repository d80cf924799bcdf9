/*
 * Plain colour and URL pair with no ORMLite mapping, held by User.
 */
package com.dorvoto.db.entities;

public class GravatarData {

    public String colour;
    public String url;
}
