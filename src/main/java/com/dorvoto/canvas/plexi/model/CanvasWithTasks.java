/*
 * Pairs a canvas document with the list of its tasks.
 */
package com.dorvoto.canvas.plexi.model;

public class CanvasWithTasks {
    public Canvas canvas;
    public TaskList tasks;
}
