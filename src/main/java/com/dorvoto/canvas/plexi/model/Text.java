/*
 * Text node that starts with zero size, "auto" sizing on both axes and an empty block array.
 */
package com.dorvoto.canvas.plexi.model;

public class Text extends CanvasNodeBase {
    public String type;
    public float[] size = {0f, 0f};
    public String[] sizing = {"auto", "auto"};
    public TextStyleData style;
    public TextBlock[] blocks = new TextBlock[0];
}
