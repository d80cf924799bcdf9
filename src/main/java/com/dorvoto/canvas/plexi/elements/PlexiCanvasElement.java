/*
 * Builds a tree of drawable elements from CanvasNode data, turning each node's item, fill and
 * stroke data into an Android Matrix and Paint objects. Each element keeps a local matrix and a
 * draw matrix, which is the local matrix post-concatenated with the parent's draw matrix.
 * invalidateChildren refreshes the tree in a fixed order: draw matrices top-down, then bounds from
 * the leaves upward, then the bounds of every ancestor. Changes record a padded dirty rectangle
 * and pass repaint and bounds events up the parent chain to the root, where the document's
 * overrides hand them to a listener.
 */
package com.dorvoto.canvas.plexi.elements;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import com.dorvoto.canvas.elements.CanvasDocument;
import com.dorvoto.canvas.elements.CanvasElement;
import com.dorvoto.canvas.plexi.model.CanvasNode;
import com.dorvoto.canvas.plexi.model.FillStyleData;
import com.dorvoto.canvas.plexi.model.ItemPropsData;
import com.dorvoto.canvas.plexi.model.ShadowStyleData;
import com.dorvoto.canvas.plexi.model.StrokeStyleData;
import com.dorvoto.canvas.util.Bounds;
import com.dorvoto.canvas.util.DocumentUtil;
import com.dorvoto.canvas.util.Pool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Subclasses supply updateBounds and the child operations; the shared state here is the matrices,
 * paints, model data and oriented bounds.
 */
public abstract class PlexiCanvasElement implements CanvasElement {
    private PlexiCanvasElement parent;
    private Paint fillPaint = new Paint();
    private Paint strokePaint = new Paint();
    private Matrix matrix = new Matrix();
    /**
     * Recomputed only by updateChildDrawMatrixRecursive, so a change to the local matrix stays
     * invisible to drawing and bounds until invalidateChildren runs.
     */
    private Matrix drawMatrix = new Matrix();
    private Context applicationContext;
    /**
     * Tells the first setDirty after setClean, which replaces dirtyRect, apart from later calls,
     * which enlarge it.
     */
    private boolean isDirty;

    private ItemPropsData itemProps;
    private FillStyleData fillStyle;
    private StrokeStyleData strokeStyle;
    private ShadowStyleData shadowStyle;
    private CanvasNode node;

    protected Bounds bounds = new Bounds();
    //Oriented object minimal bounds - OOBB which share same angle as item,
    // bounds equal as if this item was without stroke rotated in its local space
    protected Bounds ooMinBounds = new Bounds();
    //Oriented object minimal default rectangle - OOR which share same angle as item,
    // can be used to draw item through matrix space.
    protected Bounds ooMinRectDefault = new Bounds();
    //Same as OOMR but approximates stroke width.
    protected Bounds ooMinRectStroked = new Bounds();

    /**
     * Accumulates the padded stroked rectangle of every setDirty call until setClean resets it to
     * an empty rectangle.
     */
    private RectF dirtyRect = new RectF();

    public PlexiCanvasElement(Context context, CanvasNode node) {
        this.node = node;
        applicationContext = context.getApplicationContext();
        fillPaint.setAntiAlias(true);
        strokePaint.setAntiAlias(true);

        itemProps = node.getItemPropsData();
        fillStyle = node.getFillStyleData();
        strokeStyle = node.getStrokeStyleData();
        shadowStyle = node.getShadowStyleData();
        // Without item props the matrix stays identity; without fill or stroke data the paints
        // keep their defaults apart from anti-aliasing.
        if (itemProps != null) {
            Util.convertMatrix(itemProps.matrix, matrix);
        }
        if (fillStyle != null) {
            Util.convertFill(fillStyle, fillPaint);
        }
        if (strokeStyle != null) {
            Util.convertStroke(strokeStyle, strokePaint);
        }
    }

    /**
     * Is called when bounds changed
     *
     * @param element element which triggered this event
     */
    void fireBoundsInvalidated(CanvasElement element) {
        // Each non-root element forwards to its parent, so the event reaches the topmost ancestor;
        // PlexiDocument overrides this to notify its listener, and a topmost ancestor that does
        // not override it drops the event.
        if (parent != null) {
            parent.fireBoundsInvalidated(element);
        }
    }

    /**
     * Triggers repaint in root. Only root have reference to document
     *
     * @param element element which triggered this event
     */
    void fireRepaintRequest(CanvasElement element) {
        if (parent != null) {
            parent.fireRepaintRequest(element);
        }
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    @Override
    public int getArgbFillColor() {
        return Util.getArgbFillColor(fillStyle);
    }

    @Override
    public int getArgbStrokeColor() {
        return Util.getArgbStrokeColor(strokeStyle);
    }

    @Override
    public RectF getDirtyRect() {
        return dirtyRect;
    }

    @Override
    public final Matrix getDrawMatrix() {
        return drawMatrix;
    }

    public Paint getFillPaint() {
        return fillPaint;
    }

    @Override
    public Matrix getMatrix() {
        return matrix;
    }

    public CanvasNode getNode() {
        return node;
    }

    @Override
    public final Bounds getOoMinimalBounds() {
        return ooMinBounds;
    }

    @Override
    public final Bounds getOoMinimalRectDefault() {
        return ooMinRectDefault;
    }

    @Override
    public final Bounds getOoMinimalRectStroked() {
        return ooMinRectStroked;
    }

    @Override
    public int getOpacity() {
        // Opacity is stored as a fraction and truncated on the way out, e.g. 0.5 * 255 = 127.5
        // gives 127.
        return itemProps == null ? 255 :  (int) (itemProps.opacity * 0xFF);
    }

    @Override
    public CanvasElement getParent() {
        return parent;
    }

    public Paint getStrokePaint() {
        return strokePaint;
    }

    @Override
    public float getStrokeWidth() {
        // A node without stroke data has no stroke; the stroke setters still assume it is present.
        return strokeStyle == null ? 0 : strokeStyle.strokeWidth;
    }

    /**
     * Own bounds are updated before the ancestors' so that a parent container sees this element's
     * new rectangles.
     */
    final void invalidateBounds(boolean invalidateRecursive) {
        updateBounds();
        if (invalidateRecursive) {
            updateParentBoundsRecursive();
        }
        fireBoundsInvalidated(this);
    }

    @Override
    public void invalidateChildren() {
        invalidateChildren(this);
    }

    public void invalidateChildren(CanvasElement docRootElement) {
        // Draw matrices must be current before any bounds are computed, because leaf and container
        // bounds both read getDrawMatrix.
        updateChildDrawMatrixRecursive((PlexiCanvasElement)docRootElement);
        updateChildBoundsRecursive((PlexiCanvasElement)docRootElement);
        ((PlexiCanvasElement)docRootElement).updateParentBoundsRecursive();
    }

    /**
     * Only ancestors are checked, so an element that is itself the document returns false.
     */
    protected boolean isAttachedToDocument() {
        CanvasElement element = this;
        while (element.getParent() != null) {
            if (element.getParent() instanceof CanvasDocument) {
                return true;
            }
            element = element.getParent();
        }
        return false;
    }

    @Override
    public void onDraw(Canvas canvas) {

    }

    @Override
    public void onIdle() {
        // Leaves report zero children, so the call stops at them.
        for (int i = 0; i < getChildCount(); i++) {
            getChild(i).onIdle();
        }
    }

    @Override
    public void repaint() {
        // Marking dirty first makes the dirty rectangle include the current bounds before the
        // listener is asked to repaint.
        setDirty();
        fireRepaintRequest(this);
    }

    @Override
    public void setArgbFillColor(int color) {
        // The model and the paint are both updated so that a later convertFill or stroke
        // conversion stays consistent with what is drawn.
        Util.setArgbFillColor(fillStyle, color);
        getFillPaint().setColor(color);
        repaint();
    }

    @Override
    public void setArgbStrokeColor(int color) {
        Util.setArgbStrokeColor(strokeStyle, color);
        getStrokePaint().setColor(color);
        repaint();
    }

    @Override
    public void setClean() {
        isDirty = false;
        dirtyRect.set(0, 0, 0, 0);
    }

    @Override
    public void setDirty() {
        // Pads the stroked rectangle by 2 units on each side, e.g. 10,10,50,30 becomes 8,8,52,32.
        Bounds strokedBounds = getOoMinimalRectStroked();

        if (!isDirty) {
            dirtyRect.set(strokedBounds.left() - 2f, strokedBounds.top() - 2f,
                    strokedBounds.right() + 2f, strokedBounds.bottom() + 2f);
        } else {
            dirtyRect.union(strokedBounds.left() - 2f, strokedBounds.top() - 2f,
                    strokedBounds.right() + 2f, strokedBounds.bottom() + 2f);
        }
        isDirty = true;
    }

    @Override
    public final void setMatrix(Matrix matrix) {
        // The dirty rectangle is taken before the move and again in repaint after
        // invalidateChildren, so it covers both the old and the new position.
        setDirty();
        this.matrix.set(matrix);
        // Writes the new matrix back into the item props model.
        Util.convertMatrix(matrix, itemProps);
        invalidateChildren();
        repaint();
    }

    @Override
    public void setOpacity(int opacity) {
        if (itemProps != null) {
            // Without item props the call does nothing and no repaint is requested; getOpacity
            // then keeps returning 255.
            itemProps.opacity = opacity / 255f;
            repaint();
        }
    }

    public void setStrokeCap(Paint.Cap cap) {
        // Stores the cap as a model string, then rebuilds the stroke paint from the whole model so
        // paint and model agree.
        switch (cap) {
            case BUTT:
                strokeStyle.strokeCap = "butt";
                break;
            case SQUARE:
                strokeStyle.strokeCap = "square";
                break;
            case ROUND:
                strokeStyle.strokeCap = "round";
                break;
        }

        Util.convertStroke(strokeStyle, getStrokePaint());
        // Cap and join change the stroked extent, so this element's bounds and its ancestors' are
        // recomputed.
        invalidateBounds(true);
        repaint();
    }

    public void setStrokeJoin(Paint.Join join) {
        switch (join) {
            case BEVEL:
                strokeStyle.strokeJoin = "bevel";
                break;
            case MITER:
                strokeStyle.strokeJoin = "miter";
                break;
            case ROUND:
                strokeStyle.strokeJoin = "round";
                break;
        }
        Util.convertStroke(strokeStyle, getStrokePaint());
        invalidateBounds(true);
        repaint();
    }

    @Override
    public void setStrokeWidth(float strokeWidth) {
        // Model and paint are set before invalidateBounds so the bounds calculation sees the new
        // width.
        strokeStyle.strokeWidth = strokeWidth;
        getStrokePaint().setStrokeWidth(strokeWidth);
        invalidateBounds(true);
        repaint();
    }

    protected abstract void updateBounds();

    /**
     * Post-order: every child is finished before its parent, whose bounds are built from its
     * leaves.
     */
    void updateChildBoundsRecursive(PlexiCanvasElement element) {
        for (int i = 0; i < element.getChildCount(); i++) {
            PlexiCanvasElement child = (PlexiCanvasElement) element.getChild(i);
            updateChildBoundsRecursive(child);
        }
        element.updateBounds();
    }

    /**
     * Pre-order: a child needs its parent's finished draw matrix, e.g. parent translate(10,0) and
     * child translate(5,0) give the child translate(15,0).
     */
    void updateChildDrawMatrixRecursive(PlexiCanvasElement element) {
        element.drawMatrix.set(element.matrix);
        if (element.parent != null) {
            element.drawMatrix.postConcat(element.parent.drawMatrix);
        }
        for (int i = 0; i < element.getChildCount(); i++) {
            PlexiCanvasElement child = (PlexiCanvasElement) element.getChild(i);
            updateChildDrawMatrixRecursive(child);
        }
    }

    /**
     * Walks upward one level at a time; each ancestor recomputes from descendants already updated.
     */
    void updateParentBoundsRecursive() {
        if (parent != null) {
            parent.updateBounds();
            parent.updateParentBoundsRecursive();
        }
    }

    /**
     * Holds an ordered child list; its bounds enclose all leaf rectangles, expressed in the
     * container's own orientation.
     */
    public static abstract class PlexiContainer extends PlexiCanvasElement {

        protected List<CanvasElement> children = new ArrayList<>();
        private Bounds groupBounds = new Bounds();
        private BoundsVisitor visitor = new BoundsVisitor();

        public PlexiContainer(Context context, CanvasNode node) {
            super(context, node);
            groupBounds.set(-Integer.MAX_VALUE, -Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);
            // At construction there are no children or parent, so the bounds come from the
            // visitor's initial extreme values.
            invalidateBounds(false);
        }

        /**
         * Only PlexiCanvasElement children are accepted because the parent link and the bounds
         * code cast to that type; the draw matrix and bounds of the new child are not recomputed
         * here.
         */
        private void insertChild(CanvasElement element, int index) {
            if (!(element instanceof PlexiCanvasElement)) {
                throw new IllegalArgumentException("Cannot add none plexi element");
            }

            children.add(index, element);
            ((PlexiCanvasElement) element).parent = this;
            repaint();
        }

        @Override
        public void addChild(CanvasElement element) {
            insertChild(element, getChildCount());
        }

        @Override
        public CanvasElement getChild(int index) {
            return children.get(index);
        }

        @Override
        public int getChildCount() {
            return children.size();
        }

        @Override
        public void groupChildren(CanvasElement... elements) {
            //Create group
            CanvasElement group = new PlexiElementFactory(getApplicationContext()).newGroup();
            //put elements inside group (beware of indexes because they will shift)
            List<Integer> sortedIndexes = new ArrayList<>();
            for (CanvasElement element : elements) {
                // Elements not in this container give index -1, which later makes insertChild fail.
                sortedIndexes.add(children.indexOf(element));
            }
            Collections.sort(sortedIndexes);

            //insert group to position of first element
            insertChild(group, sortedIndexes.get(0));
            // Removes from the lowest index up; each index is shifted by the inserted group and by
            // the children already moved.
            for (int i = 0; i < sortedIndexes.size(); i++) {
                // Example: children A,B,C,D grouping B and D gives indexes 1,3; after inserting G
                // at 1 the list is A,G,B,C,D; i=0 takes index 2 (B), leaving A,G,C,D, then i=1
                // takes index 3 (D).
                CanvasElement childAtIndex = getChild(sortedIndexes.get(i) + 1 - i);
                removeChild(childAtIndex);
                group.addChild(childAtIndex);
            }
        }

        @Override
        public boolean isContainer() {
            return true;
        }

        @Override
        public boolean moveOrder(CanvasElement element, boolean moveUp) {
            // Swaps with the neighbouring child; at either end, or for an element not in this
            // list, nothing changes and false is returned.
            int oldIndex = children.indexOf(element);
            if (oldIndex != -1) {
                int newIndex = moveUp ? oldIndex + 1 : oldIndex - 1;
                if (newIndex >= 0 && newIndex < getChildCount()) {
                    Collections.swap(children, oldIndex, newIndex);
                    repaint();
                    return true;
                }
            }
            return false;
        }

        @Override
        public void removeChild(CanvasElement element) {
            // Captures the container's current area before the child is removed.
            setDirty();
            if (!(element instanceof PlexiCanvasElement)) {
                throw new IllegalArgumentException("Cannot remove none plexi element");
            }
            // Walks upward from the removed child's parent, removing each container left empty; a
            // container without a parent is kept, e.g. removing the only leaf of group G inside
            // document D removes G but keeps D.
            CanvasElement currentElement = element.getParent();
            ((PlexiCanvasElement) element).parent = null;
            children.remove(element);

            while (currentElement != null) {
                CanvasElement currentParent = currentElement.getParent();
                if (currentElement.isContainer() && currentElement.getChildCount() == 0 && currentParent != null) {
                    currentParent.removeChild(currentElement);
                }
                currentElement = currentParent;
            }
            repaint();
        }

        @Override
        public void ungroupChild(CanvasElement element) {
            //get our current index
            int groupIndex = children.indexOf(element);

            if (groupIndex == -1) return;

            //copy all group children
            List<CanvasElement> oldChildren = new ArrayList<>();
            for (int i = 0; i < element.getChildCount(); i++) {
                oldChildren.add(element.getChild(i));
            }

            //remove group
            children.remove(element);
            ((PlexiCanvasElement) element).parent = null;

            //get group matrix
            Matrix matrix = element.getMatrix();

            // Iterating from last to first and inserting each at groupIndex restores the original
            // order, e.g. group children X,Y at index 2: Y goes to 2, then X to 2 before it.
            for (int i = oldChildren.size() - 1; i >= 0; i--) {
                CanvasElement child = oldChildren.get(i);
                //add old children with preserved X, Y because of group matrix applied
                Matrix copy = Pool.matrix(child.getMatrix());
                // Applying the group's matrix after the child's own keeps the child where it
                // appeared inside the group.
                copy.postConcat(matrix);
                child.setMatrix(copy);

                // The group's parent is already null, so emptying it does not make removeChild
                // prune it from this container.
                element.removeChild(child);

                insertChild(child, groupIndex);
                // setMatrix copies the values into the child's own matrix, so the pooled matrix
                // can be returned here.
                Pool.recycle(copy);
            }
        }

        /**
         * Leaf rectangles are mapped into this container's local space by the inverse draw matrix,
         * combined by min and max there, then mapped back, so the result keeps the container's
         * orientation.
         */
        @Override
        protected void updateBounds() {
            //get all leafs bounds and remap, then find in them minimal bounding rect
            visitor.init();
            //travel recursively
            DocumentUtil.walkTree(this, false, visitor);

            ooMinBounds.set(
                    visitor.vals[0],
                    visitor.vals[1],
                    visitor.vals[2],
                    visitor.vals[3]);

            ooMinBounds.mapPoints(getDrawMatrix());
            ooMinRectDefault.set(ooMinBounds);
            ooMinRectDefault.toMinimumBoundingRect();

            ooMinRectStroked.set(
                    visitor.vals[4],
                    visitor.vals[5],
                    visitor.vals[6],
                    visitor.vals[7]);
            ooMinRectStroked.mapPoints(getDrawMatrix());
            ooMinRectStroked.toMinimumBoundingRect();
        }

        private class BoundsVisitor implements DocumentUtil.OnVisit {

            /**
             * Entries 0 to 3 hold left, top, right, bottom of the unstroked rectangles; 4 to 7 the
             * same for the stroked ones.
             */
            public float[] vals = new float[8];
            Bounds tempBounds = new Bounds();
            Matrix tempMatrix = new Matrix();

            public void init() {
                vals[0] = Float.MAX_VALUE;
                vals[1] = Float.MAX_VALUE;
                vals[2] = -Float.MAX_VALUE;
                vals[3] = -Float.MAX_VALUE;

                vals[4] = Float.MAX_VALUE;
                vals[5] = Float.MAX_VALUE;
                vals[6] = -Float.MAX_VALUE;
                vals[7] = -Float.MAX_VALUE;

                // Inverted once per pass and reused for every leaf visited.
                tempMatrix.set(getDrawMatrix());
                tempMatrix.invert(tempMatrix);
            }

            @Override
            public void onVisit(CanvasElement element, int index) {
                // Any element without children counts here, including an empty container.
                if (element.getChildCount() == 0) { //if is leaf
                    //non inflated bounds (without scaled stroke)
                    tempBounds.set(element.getOoMinimalRectDefault());
                    tempBounds.mapPoints(tempMatrix);
                    vals[0] = Math.min(tempBounds.left(), vals[0]);
                    vals[1] = Math.min(tempBounds.top(), vals[1]);
                    vals[2] = Math.max(tempBounds.right(), vals[2]);
                    vals[3] = Math.max(tempBounds.bottom(), vals[3]);

                    //inflated bounds (with scaled stroke)
                    tempBounds.set(element.getOoMinimalRectStroked());
                    tempBounds.mapPoints(tempMatrix);
                    vals[4] = Math.min(tempBounds.left(), vals[4]);
                    vals[5] = Math.min(tempBounds.top(), vals[5]);
                    vals[6] = Math.max(tempBounds.right(), vals[6]);
                    vals[7] = Math.max(tempBounds.bottom(), vals[7]);
                }
            }
        }
    }

    /**
     * Child operations do nothing or return null, 0 or false, so tree walks and grouping stop at
     * leaves.
     */
    public static abstract class PlexiLeaf extends PlexiCanvasElement {
        private CanvasNode node;

        public PlexiLeaf(Context context, CanvasNode node) {
            super(context, node);
            this.node = node;
        }

        @Override
        public void addChild(CanvasElement element) {

        }

        @Override
        public final CanvasElement getChild(int index) {
            return null;
        }

        @Override
        public final int getChildCount() {
            return 0;
        }

        @Override
        public final void groupChildren(CanvasElement... elements) {

        }

        @Override
        public boolean isContainer() {
            return false;
        }

        @Override
        public final boolean moveOrder(CanvasElement element, boolean moveUp) {
            return false;
        }

        @Override
        public void removeChild(CanvasElement element) {

        }

        @Override
        public final void ungroupChild(CanvasElement element) {

        }
    }
}
