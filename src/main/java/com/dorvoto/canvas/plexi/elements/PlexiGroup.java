/*
 * Wraps a Group model node as a container element whose own draw step does nothing; the two
 * accessors read and replace the Group's children field directly, so writes through them change
 * the model node itself.
 */
package com.dorvoto.canvas.plexi.elements;

import android.content.Context;
import android.graphics.Canvas;

import com.dorvoto.canvas.plexi.model.CanvasNode;
import com.dorvoto.canvas.plexi.model.Group;

public class PlexiGroup extends PlexiCanvasElement.PlexiContainer {

    private Group group;

    public PlexiGroup(Context context, Group group) {
        super(context, group);
        this.group = group;
    }

    public void onDraw(Canvas canvas, float parentOpacity, float parentScale) { }

    CanvasNode[] getAllChildren() {
        return group.children;
    }

    void setAllChildren(CanvasNode[] children) {
        this.group.children = children;
    }
}
