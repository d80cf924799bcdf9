/*
 * Action target described by type, name and untyped parameters.
 */
package com.dorvoto.canvas.plexi.model;

public class Item {
    public String type;
    public String name;
    public Object params;
}
