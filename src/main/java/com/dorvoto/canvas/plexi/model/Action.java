/*
 * Single action in a task: type, name, target items and untyped data.
 */
package com.dorvoto.canvas.plexi.model;

public class Action {
    public String type;
    public String name;

    public Item[] targets;
    public Object data;
}
