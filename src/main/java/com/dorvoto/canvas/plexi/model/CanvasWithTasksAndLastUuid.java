/*
 * Canvas and task list together with a previous uuid string.
 */
package com.dorvoto.canvas.plexi.model;

public class CanvasWithTasksAndLastUuid {
    public Canvas canvas;
    public TaskList tasks;
    public String previousUuid;
}
