/*
 * Tree helpers over CanvasElement: a pre-order walk that can skip ghost groups, ancestor searches
 * that pass over them, and hit testing built on both. A ghost group is a container with at most
 * one child; the walk still descends into it and skips only its callback. findClickedElement finds
 * the hit element, then climbs non-ghost ancestors to the one inside the current container.
 */
package com.dorvoto.canvas.util;

import com.dorvoto.canvas.elements.CanvasElement;

public class DocumentUtil {
		
	public static interface OnVisit {
		void onVisit(CanvasElement element, int depth);
	}

    public static final CanvasElement findClickedElement(
            CanvasElement root,
            CanvasElement currentContainer,
            final float x, final float y) {
        // One-element array lets the visitor store a result; in pre-order, later and deeper hits
        // overwrite earlier ones.
        final CanvasElement[] lastHit = new CanvasElement[1];
        walkTree(root, true, false, new OnVisit() {
            @Override
            public void onVisit(CanvasElement e, int depth) {
                if (e.getOoMinimalRectStroked().contains(x, y)) {
                    lastHit[0] = e;
                }
            }
        });

        // Climbs until a parent is currentContainer or root and returns the child below it; if the
        // climb runs out, the last element reached is returned.
        CanvasElement result = lastHit[0];
        if (result != null) {
            CanvasElement last = result;
            while (result != null) {
                CanvasElement parent = firstNonGhostParent(result);
                if (parent == currentContainer || parent == root) {
                    return result;
                }
                last = result;
                result = parent;
            }
            result = last;
        }
            return result;
    }

    public static final CanvasElement firstNonGhostParent(CanvasElement canvasElement) {
        return firstNonGhostParent(null, canvasElement);
    }

    public static final CanvasElement firstNonGhostParent(CanvasElement stopAtAscendant, CanvasElement canvasElement) {
        // Nearest ancestor with two or more children, or null on reaching stopAtAscendant.
        while ((canvasElement = canvasElement.getParent()) != stopAtAscendant) {
            if (canvasElement.getChildCount() > 1) {
                return canvasElement;
            }
        }
        return null;
    }

    public static final boolean isGhostGroup(CanvasElement canvasElement) {
		return canvasElement.isContainer() && canvasElement.getChildCount() <= 1;
	}

    /**
     * Keeps climbing to stopAtAscendant and returns the highest ancestor with two or more
     * children.
     */
    public static final CanvasElement lastNonGhostParent(CanvasElement stopAtAscendant, CanvasElement canvasElement) {
        CanvasElement result = null;
        CanvasElement parent = canvasElement;
        while ((parent=parent.getParent()) != stopAtAscendant) {
            if (parent != null && parent.getChildCount() > 1) {
                result = parent;
            }
        }
        return result;
    }
	
    public static final void walkTree(CanvasElement root, boolean skipGhostGroups, OnVisit listener) {
        walkTreeAux(root, listener, 0, skipGhostGroups, true);
	}

    public static final void walkTree(CanvasElement root, boolean skipGhostGroups,
                                      boolean includeItself, OnVisit listener) {
        walkTreeAux(root, listener, 0, skipGhostGroups, includeItself);
    }

	private static final void walkTreeAux(CanvasElement currentParent, OnVisit listener, int depth,
                                          boolean skipGhostGroups, boolean includeItself) {
		// Depth is 0 at the root; children are always walked, only this node's callback can be
		// skipped.
		if (includeItself) {
            if (!skipGhostGroups || !isGhostGroup(currentParent)) {
                listener.onVisit(currentParent, depth);
            }
        }
        final int childCount = currentParent.getChildCount();
        for (int i=0; i<childCount; i++) {
            walkTreeAux(currentParent.getChild(i), listener, depth + 1, skipGhostGroups, true);
        }
    }
}
