/*
 * Every pass over the child DrawContext (drawing, dirty-region collection, actions, taps, clicks
 * and hit tests) first either pushes a scale built from the right and bottom edges of cachedBounds
 * and the group rectangle, or, with originalFrame, moves the children to the group's corner.
 * Afterwards it pops the scale or moves them back with the same arguments. cachedBounds is
 * computed once, by the first drawElement or collectDirtyRegions, and is shared by all these
 * passes. A group with its own active hit area handles input itself instead of passing it on.
 */
package renvaza.chart;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.Hashtable;
import java.util.Vector;

import renvaza.BindingHolder;
import renvaza.DrawContext;
import renvaza.RenvaZa;

// A container element that draws its child elements inside its own frame,
// either scaled to the frame or just moved to its origin, and forwards input to them.

public class GroupElement extends BoundedWidget
        implements BindingHolder {

    /**
     * Child elements of this group; replaced by setBinding and deep-copied by clone.
     */
    protected DrawContext children;
    /**
     * Union of the children's bounds, computed lazily and never recomputed here; getRightEdge and
     * getBottomEdge read it, so it must exist before a scale is pushed.
     */
    protected Rectangle cachedBounds = null;

    protected boolean showFrame; // show enclosing rectangle of the group.
    protected boolean clipFrame; // clip against the enclosing rectangle.
    protected boolean originalFrame = false; // just move the group to proper place.
    protected boolean animateChildren;

    /**
     * A null parent, as clone passes, leaves the new DrawContext with its defaults and no parent
     * until clone or setBinding sets one.
     */
    public GroupElement(DrawContext parent) {
        super(parent);

        children = new DrawContext();
        // the values we retrieve from our DrawContext have to be propagated to our children...
        if (parent != null) {
            children.setFileType(parent.getFileType());
            children.setLanguageTable(parent.getLanguageTable());
            children.setName(parent.getName());
            children.setParent(this); // master of content
        }
    }

    public void setBinding(DrawContext child) {
        children = child;
        children.setParent(this); // master of content
    }

    @Override
    public void reset() {
        // Children are restarted before the group's own reset.
        children.startElements();
        super.reset();
    }

    public DrawContext getBinding() {
        return children;
    }

    public void addChild(ColumnSpec elem) {
        children.addElement(elem);
        elem.setPage(children); // make sure element doesn't have an indefinite DrawContext
    }

    @Override
    public void applyAttribute(String tag, String name) {
        // Boolean.valueOf gives true only for "true" in any case; unknown tags go to the
        // superclass.
        if (tag.equalsIgnoreCase("show-frame")) {
            showFrame = Boolean.valueOf(name).booleanValue();
        } else if (tag.equalsIgnoreCase("clip-frame")) {
            clipFrame = Boolean.valueOf(name).booleanValue();
        } else if (tag.equalsIgnoreCase("iso-frame")) { // inherit from boundedWidget
            keepAspect = Boolean.valueOf(name).booleanValue();
        } else if (tag.equalsIgnoreCase("original-frame")) {
            originalFrame = Boolean.valueOf(name).booleanValue();
        } else if (tag.equalsIgnoreCase("animate-childs")) {
            animateChildren = Boolean.valueOf(name).booleanValue();
        } else {
            super.applyAttribute(tag, name);
        }
    }

    @Override
    public void drawElement(Graphics g, renvaza.loader.VisuLoader loader,
                            GroupElement group, Rectangle[] dirtyRects) {
        // A null group is also what this class passes to its own children, so nested elements
        // refresh their own appearance.
        if (group == null) {
            updateAppearance(loader);
        }

        if (!visible) {
            // nothing to do if hidden
        } else {
            if (group == null) {
                computeBounds();
            } else {
                applyOffset(group);
            }
            Rectangle r = getClipBounds().getBounds();

            // normalize negative width/height

            if (r.width < 0) {
                r.width = -r.width;
                r.x -= r.width;
            }
            if (r.height < 0) {
                r.height = -r.height;
                r.y -= r.height;
            }
            if (showFrame) {
                g.setColor(currentFrameColor);
                drawScaledRect(g, r.x, r.y, r.width, r.height);
            }

            Object locker = new Object();
            // The first draw caches the child bounds and adds 1 to width and height;
            // collectDirtyRegions caches them without that padding, so whichever runs first
            // decides the edges.
            if (cachedBounds == null) {
                cachedBounds = children.getElementsBounds();
                cachedBounds.width++;
                cachedBounds.height++;
            }
            Shape oldClip = g.getClip();
            // The clip is computed in screen space, with +1 so the right and bottom edge pixels
            // stay inside. Example: r.x 10, width 20, scaleX 2, offsetX 5 gives x1 25, x2 67,
            // width 42. Intersecting with the old clip keeps the group from painting outside it.
            if (clipFrame) {
                int x1 = (int) (r.x * scaleX + offsetX);
                int y1 = (int) (r.y * scaleY + offsetY);
                int x2 = (int) ((r.x + r.width + 1) * scaleX + offsetX);
                int y2 = (int) ((r.y + r.height + 1) * scaleY + offsetY);
                Rectangle clipRect = new Rectangle(x1, y1, x2 - x1, y2 - y1);
                if (oldClip != null) {
                    clipRect = clipRect.intersection(oldClip.getBounds());
                }
                g.setClip(clipRect.x, clipRect.y, clipRect.width, clipRect.height);
            }

            synchronized (locker) {
                // The children are drawn under this scale or move, which the block after the loop
                // must undo with the same arguments, so r must not change in between.
                if (!originalFrame) {
                    // normal group, move to origin and scale
                    pushScale(getRightEdge(), getBottomEdge(),
                            r.x, r.y, r.x + r.width, r.y + r.height, false);
                } else {
                    // original frame, just move to origin
                    children.moveElements(r.x + 1, r.y + 1);
                }

                // now paint all children as normal
                for (int i = 0; i < children.getElementCount(); i++) {
                    ColumnSpec child = children.getElement(i);
                    // Children get a null group, so they compute their own bounds under the
                    // pushed transform.
                    child.drawElement(g, loader, null, dirtyRects);
                }

                // undo scaling
                if (!originalFrame) {
                    popScale(getRightEdge(), getBottomEdge(),
                            r.x, r.y, r.x + r.width, r.y + r.height, false);
                } else {
                    children.moveElements(-r.x - 1, -r.y - 1);
                }
            }

            // Text is drawn after the children, so it lies on top of them, and before the old clip
            // is restored, so with clipFrame it is clipped to the group too.
            drawText(g, loader, r);
            if (clipFrame) g.setClip(oldClip); // make sure, clip region is reset
        }
        // Called for hidden groups too.
        onUpdate();
    }


    /**
     * Own variables are updated first, then the children are initialized with the same tables.
     */
    public void applyValues(Hashtable vars, Hashtable conv) {
        if (children == null) {
            return;
        }

        updateVariables(vars, conv);
        children.initElements(vars, conv, null);
    }

    @Override
    public void collectElements(Vector v) {
        // Only the children are collected, each recursing through nested groups; the group itself
        // is not added.
        for (int i = 0; i < children.getElementCount(); i++) {
            ColumnSpec child = children.getElement(i);
            child.collectElements(v);
        }
    }

    @Override
    public boolean needsRedrawNow() {
        // True if the group itself or any child, checked recursively through nested groups, needs
        // a repaint; stops at the first one found.
        if (needsRedrawCheck()) {
            return true;
        }
        for (int i = 0; i < children.getElementCount(); i++) {
            if (children.getElement(i).needsRedrawNow()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void collectDirtyRegions(Vector arr) {
        // A change of the group itself adds its own redraw bounds, then clearRedraw runs before
        // the children are scanned.
        if (needsRedrawCheck()) {
            // we changed, insert our bounds
            arr.addElement(getRedrawBounds());
            clearRedraw();
        }

        Rectangle r = getClipBounds().getBounds();

        if (needsRedrawNow()) {

            // oldsize marks where child regions start, so the check below can tell whether any
            // child added one.
            int oldsize = arr.size();
            Object locker = new Object();

            if (cachedBounds == null) {
                cachedBounds = children.getElementsBounds();
            }

            // Children report their regions under the same scale or move that drawElement uses.
            synchronized (locker) {
                if (!originalFrame) {
                    // normal group, move to origin and scale
                    pushScale(getRightEdge(), getBottomEdge(),
                            r.x, r.y, r.x + r.width, r.y + r.height, false);
                } else {
                    // original frame, just move to origin
                    children.moveElements(r.x + 1, r.y + 1);
                }

                for (int i = 0; i < children.getElementCount(); i++) {
                    ColumnSpec child = children.getElement(i);
                    child.collectDirtyRegions(arr);
                }

                // undo scaling
                if (!originalFrame) {
                    popScale(getRightEdge(), getBottomEdge(),
                            r.x, r.y, r.x + r.width, r.y + r.height, false);
                } else {
                    children.moveElements(-r.x - 1, -r.y - 1);
                }
            }

            // If anything has changed, return complete group for repaint.

            if (arr.size() > oldsize) {
                // Any child region also adds the whole group's bounds, so the full group is
                // repainted.
                arr.addElement(getRedrawBounds());
            }
        }
    }

    /**
     * Top-left corner of the group's clip bounds, used by toLocal and toParent.
     */
    public int getOffsetX() {
        Rectangle r = getClipBounds();
        return r.x;
    }

    public int getOffsetY() {
        Rectangle r = getClipBounds();
        return r.y;
    }

    /**
     * Example: with the group at (40, 30), the point (50, 45) becomes (10, 15); toParent reverses
     * it.
     */
    public Point toLocal(Point pt) {
        int x = pt.x - getOffsetX();
        int y = pt.y - getOffsetY();
        return new Point(x, y);
    }

    public Point toParent(Point pt) {
        int x = pt.x + getOffsetX();
        int y = pt.y + getOffsetY();
        return new Point(x, y);
    }

    @Override
    public boolean isVisibleAndActive() {
        // Active if the group itself is, or else if any child is.
        if (hasOwnHit()) {
            return true;
        }
        if (children == null) {
            return false;
        }

        for (int i = 0; i < children.getElementCount(); i++) {
            ColumnSpec child = children.getElement(i);
            if (child.isVisibleAndActive()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Superclass view of the group alone, skipping the child scan of the override.
     */
    private boolean hasOwnHit() {
        return super.isVisibleAndActive();
    }

    @Override
    public boolean handleAction(RenvaZa visu, int action, int x, int y, String keyDesc) {

        // A read-only group takes no action, not even for its children.
        if (isReadOnly()) {
            return false;
        }

        // When the group itself is active it handles the action and reports it as taken whatever
        // the superclass does; children then get nothing.
        if (hasOwnHit()) {
            super.handleAction(visu, action, x, y, keyDesc);
            return true;
        }
        if (children == null) {
            return false;
        }
        Rectangle r = getClipBounds().getBounds();
        Point spt = new Point(x, y);
        // The point is taken to screen space, then back into child coordinates under the pushed
        // transform, so children receive points in their own layout.
        Point scr = toScreen(spt, true);
        if (!originalFrame) {
            pushScale(getRightEdge(), getBottomEdge(),
                    r.x, r.y, r.x + r.width, r.y + r.height, true);
        } else {
            children.moveElements(r.x + 1, r.y + 1);
        }
        Point cpt = toLocal(scr, true);
        // The result is kept so the transform can be undone before returning.
        boolean caught = children.dispatchInput(visu, action, cpt.x, cpt.y, keyDesc);
        if (!originalFrame) {
            popScale(getRightEdge(), getBottomEdge(),
                    r.x, r.y, r.x + r.width, r.y + r.height, true);
        } else {
            children.moveElements(-r.x - 1, -r.y - 1);
        }

        return caught;
    }

    @Override
    public boolean handleTap(int x, int y, int absX, int absY, RenvaZa visu) {
        // The group's own tap handling runs before the visibility check; hasCursor starts false
        // only for interaction kind 5, and only then may a child's cursor replace the group's.
        boolean caught = super.handleTap(x, y, absX, absY, visu);
        boolean hasCursor = getInteractionKind() != 5;
        if (!visible) {
            return false; // invisible, i don't know anyone
        }
        // A non-empty tooltip on the group keeps taps from reaching the children.
        if (children == null || tooltip != null && tooltip.length() > 0) {
            return caught;
        }
        // Before the first draw or dirty scan there are no cached bounds to build the scale from,
        // so children are skipped.
        if (cachedBounds == null) {
            return caught;
        }
        Rectangle r = getClipBounds().getBounds();
        Point spt = new Point(x, y);
        Point scr = toScreen(spt, true);
        if (!originalFrame) {
            pushScale(getRightEdge(), getBottomEdge(),
                    r.x, r.y, r.x + r.width, r.y + r.height, true);
        } else {
            children.moveElements(r.x + 1, r.y + 1);
        }
        Point cpt = toLocal(scr, true);
        // Every child gets the tap with no stop at the first hit; caught is true if any child took
        // it.
        for (int i = 0; i < children.getElementCount(); i++) {
            ColumnSpec child = children.getElement(i);
            if (child.handleTap(cpt.x, cpt.y, absX, absY, visu)) {
                caught = true;
                // only the first hit child sets the cursor
                if (!hasCursor) {
                    setCursor(child.getCursor());
                }
                hasCursor = true;
            }
        }
        // With no child hit and interaction kind 5, the cursor falls back to the default.
        if (!hasCursor) {
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
        if (!originalFrame) {
            popScale(getRightEdge(), getBottomEdge(),
                    r.x, r.y, r.x + r.width, r.y + r.height, true);
        } else {
            children.moveElements(-r.x - 1, -r.y - 1);
        }
        return caught;
    }

    @Override
    public boolean handleClick(int x, int y, RenvaZa visu) {
        // Same flow as handleTap, without cursor handling: every child gets the click.
        boolean caught = super.handleClick(x, y, visu);
        if (!visible) {
            return false;
        } // invisible, i don't know anyone
        if (children == null || tooltip != null && tooltip.length() > 0) {
            return caught;
        }
        if (cachedBounds == null) {
            return caught;
        }
        Rectangle r = getClipBounds().getBounds();
        Point spt = new Point(x, y);
        Point scr = toScreen(spt, true);
        if (!originalFrame) {
            pushScale(getRightEdge(), getBottomEdge(),
                    r.x, r.y, r.x + r.width, r.y + r.height, true);
        } else {
            children.moveElements(r.x + 1, r.y + 1);
        }
        Point cpt = toLocal(scr, true);
        for (int i = 0; i < children.getElementCount(); i++) {
            ColumnSpec child = children.getElement(i);
            if (child.handleClick(cpt.x, cpt.y, visu)) {
                caught = true;
            }
        }
        if (!originalFrame) {
            popScale(getRightEdge(), getBottomEdge(),
                    r.x, r.y, r.x + r.width, r.y + r.height, true);
        } else {
            children.moveElements(-r.x - 1, -r.y - 1);
        }
        return caught;
    }

    @Override
    public boolean hitTest(int x, int y) {
        if (!visible) {
            return false;
        }
        // The group's own hit area wins; children are tested only when the group itself is not
        // active.
        if (hasOwnHit()) {
            return super.hitTest(x, y);
        }
        if (children == null) {
            return false;
        }

        boolean found = false;
        Rectangle r = getClipBounds().getBounds();
        Point spt = new Point(x, y);
        Point scr = toScreen(spt, true);

        if (!originalFrame) {
            pushScale(getRightEdge(), getBottomEdge(),
                    r.x, r.y, r.x + r.width, r.y + r.height, true);
        } else {
            children.moveElements(r.x + 1, r.y + 1);
        }

        Point cpt = toLocal(scr, true);
        // Children are walked from last to first, but the loop does not stop, so the result is
        // true if any child is hit.
        for (int i = children.getElementCount() - 1; i >= 0; i--) {
            ColumnSpec child = children.getElement(i);
            if (child.hitTest(cpt.x, cpt.y)) {
                found = true;
            }
        }
        if (!originalFrame) {
            popScale(getRightEdge(), getBottomEdge(),
                    r.x, r.y, r.x + r.width, r.y + r.height, true);
        } else {
            children.moveElements(-r.x - 1, -r.y - 1);
        }
        return found;
    }

    @Override
    public Object clone() {
        // Children are cloned and re-parented to the copy; cachedBounds starts null, so the copy
        // computes its own bounds on its first draw or dirty scan.
        GroupElement l = new GroupElement(null);
        l.children = (DrawContext) children.clone();
        l.children.setParent(l); // make sure parents are right
        l.showFrame = showFrame;
        l.clipFrame = clipFrame;
        l.originalFrame = originalFrame;
        l.animateChildren = animateChildren;

        copyTo(l);
        copyTo((ColumnSpec) l);
        return l;
    }

    /**
     * Requires cachedBounds, which is set by the first draw or collectDirtyRegions. Example: x 5 with
     * width 100 gives 105.
     */
    private int getRightEdge() {
        return cachedBounds.width + cachedBounds.x;
    }

    private int getBottomEdge() {
        // Same precondition as getRightEdge; example: y 10 with height 50 gives 60.
        return cachedBounds.height + cachedBounds.y;
    }
}
