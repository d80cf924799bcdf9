/*
 * Styled node whose children can be any node type.
 */
package com.dorvoto.canvas.plexi.model;

public class Group extends CanvasNodeBase {
    public CanvasNode[] children;
}
