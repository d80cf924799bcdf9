/*
 * Styled node whose children are restricted to paths.
 */
package com.dorvoto.canvas.plexi.model;

public class CompoundPath extends CanvasNodeBase {
    public Path[] children;
}
