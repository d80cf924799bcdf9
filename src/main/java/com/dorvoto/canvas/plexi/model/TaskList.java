/*
 * Class name string plus an array of tasks.
 */
package com.dorvoto.canvas.plexi.model;

public class TaskList {
    public String className;
    public Task[] tasks;
}
