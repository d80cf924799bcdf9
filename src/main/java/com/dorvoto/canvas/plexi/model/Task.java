/*
 * Task identified by uuid, with a type and an array of actions.
 */
package com.dorvoto.canvas.plexi.model;

public class Task {
    public String uuid;
    public String type;
    public Action[] actions;
}
