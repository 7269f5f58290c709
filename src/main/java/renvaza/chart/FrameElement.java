/*
 * Hosts a nested set of elements, held in a bound DrawContext, inside this element's rectangle and
 * routes drawing, dirty-region collection, hit tests, taps, clicks, actions, keys and focus moves
 * into that inner coordinate space. Each routed call sets up the child mapping first, with
 * applyFrameBounds (stretch the content size onto the frame) or applyScrollBounds plus
 * adjustScrollOffsets (content at its own size, shifted by the scroll bars). It then undoes the
 * mapping in reverse order with the same arguments, so the inherited offset and scale state is
 * left as it was found. activeIndex links selection, focus search, key routing and action fallback
 * to one child. Most methods do nothing, or defer to the base class, while no binding is set.
 */
package renvaza.chart;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import renvaza.BindingHolder;
import renvaza.DrawContext;
import renvaza.RenvaZa;
import renvaza.loader.VisuLoader;
import renvaza.util.ElementReference;
import renvaza.util.NeighbourIndex;
import renvaza.util.StringUtil;

/**
 * Acts as the BindingHolder that receives a DrawContext through setBinding. The scale and offset
 * fields inherited from BoundedWidget are changed temporarily around every child call.
 */
public class FrameElement extends BoundedWidget implements BindingHolder {

    /**
     * Thickness in unscaled units of each scroll bar and of the corner square. updateScrollBars
     * subtracts it from the space left for content whenever a bar is present.
     */
    public static final int SCROLLBAR_SIZE = 24;

    public static final int SCROLL_NONE = 0;

    /**
     * Bit flags that updateScrollBars ORs together, so SCROLL_BOTH is 3 and each bar is tested
     * with a mask.
     */
    public static final int SCROLL_HORIZONTAL = 0x1;

    public static final int SCROLL_VERTICAL = 0x2;

    public static final int SCROLL_BOTH = SCROLL_HORIZONTAL | SCROLL_VERTICAL;

    
    /**
     * Child container, null until setBinding is called; nearly every method checks it before use.
     */
    protected DrawContext drawContext;

    protected String elementName;

    /**
     * Index into drawContext of the child holding focus, or -1 for none. setSelected and
     * findFocusable set it, and a cleansing setSelected clears it.
     */
    protected int activeIndex = -1;

    protected boolean showFrame;

    protected boolean clipFrame;

    /**
     * When this or originalScrollableFrame is set, children keep their own size at the frame
     * corner instead of being stretched; only the scrollable variant builds scroll bars.
     */
    protected boolean originalFrame = false;

    protected boolean originalScrollableFrame = false;

    protected boolean masterLayer = false;

    /**
     * Only 0 or 1. It widens the stretched target by one unit on each side, and it shifts the
     * unstretched target up and left by one.
     */
    protected int noFrameOffset = 0;

    /**
     * lastBounds and lastDimension cache the area and content size from the last rebuild, so
     * updateScrollBars rebuilds the bars only when one of them changes.
     */
    protected Rectangle lastBounds = null;

    protected Dimension lastDimension = null;

    /**
     * Copies of the bar values, refreshed on every adjustScrollOffsets call and 0 when the
     * matching bar does not exist.
     */
    protected int horizontalScrollOffset = 0;

    protected int verticalScrollOffset = 0;

    protected SliderKnob horizontalScrollBar = null;

    protected SliderKnob verticalScrollBar = null;

    private Hashtable attributes = null;

    private Hashtable properties = null;

    /**
     * One-shot guard so the enlargement in collectDirtyRegions is tried only once.
     */
    private boolean sizeAdjusted = false;

    /**
     * frameInset moves the unstretched origin inward, and frameSpacing widens the stretched right
     * edge; legacy layout sets both to 0.
     */
    private int frameInset = 1;

    private int frameSpacing = 1;

    /**
     * Maps a lower-cased key to its value. It is filled by the "placeholderentry" attribute, and
     * clone hands the same table to the copy.
     */
    Hashtable placeholderEntries = new Hashtable();

    public FrameElement(DrawContext page) {
        super(page);

        if (RenvaZa.legacyLayout) {
            frameInset = 0;
            frameSpacing = 0;
        }
    }

    @Override
    public void applyAttribute(String attClassName, String strValue) {
        // Setting the name also starts loading the named visualization, with this frame passed to
        // the loader as an argument.
        if (attClassName.equalsIgnoreCase("name")) {
            this.elementName = unquote(strValue);
            RenvaZa.getInstance().loadVisu(elementName, null, null, this, false, "", false);
        } else if (attClassName.equalsIgnoreCase("show-frame")) {
            // new Boolean(String) is true only for "true" in any letter case, so any other text,
            // including "yes" or "1", yields false.
            this.showFrame = (new Boolean(strValue)).booleanValue();
        } else if (attClassName.equalsIgnoreCase("clip-frame")) {
            this.clipFrame = (new Boolean(strValue)).booleanValue();
        } else if (attClassName.equalsIgnoreCase("iso-frame")) {
            this.keepAspect = (new Boolean(strValue)).booleanValue();
        } else if (attClassName.equalsIgnoreCase("original-frame")) {
            this.originalFrame = (new Boolean(strValue)).booleanValue();
        } else if (attClassName.equalsIgnoreCase("original-scrollable-frame")) {
            this.originalScrollableFrame = (new Boolean(strValue)).booleanValue();
        } else if (attClassName.equalsIgnoreCase("master-layer")) {
            this.masterLayer = (new Boolean(strValue)).booleanValue();
        } else if (attClassName.equalsIgnoreCase("no-frame-offset")) {
            // Any value, even "false", turns the offset on.
            this.noFrameOffset = 1;
        } else if (attClassName.equalsIgnoreCase("placeholderentry")) {
            // The value is split on commas; the first token, lower-cased but not trimmed, is the
            // key and the rest are trimmed and rejoined. "Color, red, blue" stores "color" ->
            // "red,blue", a single token stores an empty value, and an empty string is ignored.
            // StringTokenizer also skips empty fields, so "a,,b" becomes "a" -> "b".
            StringTokenizer st = new StringTokenizer(strValue, ",");
            if (st.countTokens() == 0) return;
            if (st.countTokens() == 1) placeholderEntries.put(st.nextToken().toLowerCase(), "");
            else {
                String key = st.nextToken().toLowerCase();
                String keyval = st.nextToken().trim();
                while (st.hasMoreTokens())
                    keyval += "," + st.nextToken().trim();
                placeholderEntries.put(key, keyval);
            }
        } else super.applyAttribute(attClassName, strValue);
    }

    public boolean isMasterLayer() {
        return this.masterLayer;
    }

    /**
     * The key is lower-cased to match how entries are stored, so lookups ignore case; an unknown
     * key yields null.
     */
    public String getPlaceholderEntry(String key) {
        return (String) placeholderEntries.get(key.toLowerCase());
    }

    @Override
    public void reset() {
        // Children restart before the base reset runs.
        if (drawContext != null) drawContext.startElements();
        super.reset();
    }

    @Override
    public void drawElement(Graphics g, VisuLoader loader, GroupElement mask, Rectangle[] currentBounds) {
        // Order per call: refresh the scroll bars, update appearance when not masked, compute
        // bounds, then clip, background bitmap, children under the child mapping, the active
        // child's paint, text, frame outline, bars and corner.
        if (drawContext == null) return;
        updateScrollBars();
        if (mask == null) updateAppearance(loader);
        Rectangle self;
        if (this.visible) {
            // Inside a mask the mask's offset is applied instead of recomputing this element's own
            // bounds.
            if (mask == null) computeBounds(); else applyOffset(mask);
            Shape oldClip = null;
            self = getClipBounds().getBounds();
            // Negative extents are flipped so the rectangle starts at its smaller corner: x 50
            // with width -20 becomes x 30 with width 20.
            if (self.width < 0) {
                self.width = -self.width;
                self.x -= self.width;
            }
            if (self.height < 0) {
                self.height = -self.height;
                self.y -= self.height;
            }
            oldClip = g.getClip();
            if (this.clipFrame) {
                // The clip is computed in device coordinates. With x 10, width 100, scaleX 2 and
                // offsetX 5 it spans 25 to 225, so its width is 200.
                int x = (int) (self.x * scaleX + offsetX);
                int y = (int) (self.y * scaleY + offsetY);
                int x1 = (int) ((self.x + self.width) * scaleX + offsetX);
                int y1 = (int) ((self.y + self.height) * scaleY + offsetY);
                Rectangle clip = new Rectangle(x, y, x1 - x, y1 - y);
                // Intersecting with the existing clip means the frame can only narrow what is
                // already clipped.
                if (oldClip != null) clip = clip.intersection(oldClip.getBounds());
                g.setClip(clip.x, clip.y, clip.width, clip.height);
            }
            synchronized (new Object()) {
                if (drawContext.getBitmap() != null) drawImage(g, RenvaZa.getInstance(), drawContext.getBitmap(), self, 3, false);
                // Entering applies the bounds and then subtracts the scroll offsets; leaving adds
                // the offsets back and then restores the bounds, the exact reverse.
                if (originalFrame || originalScrollableFrame) {
                    applyScrollBounds(self, false);
                    adjustScrollOffsets(false, false);
                } else applyFrameBounds(self, false);
                for (int ii = 0; ii < drawContext.getElementCount(); ii++) drawContext.getElement(ii).drawElement(g, loader, null, currentBounds);
                // The active child is painted after all children so its selection drawing sits on
                // top of its siblings.
                if (activeIndex >= 0 && isSelected()) drawContext.getElement(activeIndex).paint(g, loader);
                if (originalFrame || originalScrollableFrame) {
                    adjustScrollOffsets(true, false);
                    restoreScrollBounds(self, false);
                } else restoreFrameBounds(self, false);
            }
            drawText(g, loader, self);
            // The previous clip comes back before the outline and scroll bars are drawn, so these
            // are not cut by the frame clip.
            if (this.clipFrame) g.setClip(oldClip);
            if (this.showFrame) {
                g.setColor(this.frameColor);
                // Shrinking by one keeps the outline inside the area. Because self is modified
                // here, the corner square below is also placed one unit up and to the left.
                self.width--;
                self.height--;
                drawScaledRect(g, self.x, self.y, self.width, self.height);
            }
            if (this.horizontalScrollBar != null) horizontalScrollBar.drawElement(g, loader, mask, currentBounds);
            if (this.verticalScrollBar != null) verticalScrollBar.drawElement(g, loader, mask, currentBounds);
            if (horizontalScrollBar != null && verticalScrollBar != null) {
                // corner square between both scroll bars
                g.setColor(new Color(0xd4d0c8));
                fillScaledRect(g, self.x + self.width - SCROLLBAR_SIZE, self.y + self.height - SCROLLBAR_SIZE, SCROLLBAR_SIZE, SCROLLBAR_SIZE);
            }
        }
        // Runs whenever a binding exists, whether or not the frame is visible.
        onUpdate();
    }

    /**
     * Also makes this frame the parent of the context, so the context must not be null.
     */
    public void setBinding(DrawContext context) {
        this.drawContext = context;
        this.drawContext.setParent(this);
    }

    public DrawContext getBinding() {
        return drawContext;
    }

    @Override
    public int getInteractionKind() {
        // With a focused child, the child's interaction kind stands in for the frame's own.
        if (activeIndex >= 0) return drawContext.getElement(activeIndex).getInteractionKind(); else return super.getInteractionKind();
    }

    @Override
    public void paint(Graphics g, VisuLoader loader) {
        // A selected frame with no focused child draws its own base highlight; otherwise only the
        // focused child is painted, under the child mapping.
        if (activeIndex == -1 && isSelected()) {
            super.paint(g, loader);
            return;
        }
        Rectangle self;
        self = getClipBounds().getBounds();
        synchronized (new Object()) {
            if (originalFrame || originalScrollableFrame) {
                applyScrollBounds(self, false);
                adjustScrollOffsets(false, false);
            } else applyFrameBounds(self, false);
            if (activeIndex > -1) drawContext.getElement(activeIndex).paint(g, loader);
            if (originalFrame || originalScrollableFrame) {
                adjustScrollOffsets(true, false);
                restoreScrollBounds(self, false);
            } else restoreFrameBounds(self, false);
        }
    }

    @Override
    public void collectDirtyRegions(Vector tiles) {
        if (drawContext == null) return;
        // In plain original mode without clip or outline, the frame grows once to hold the content
        // plus 6 units. For example, bounds 100x50 with content 120x40 become 126x50, since
        // max(100,126)=126 and max(50,46)=50.
        if (originalFrame && !sizeAdjusted && !clipFrame && !showFrame) {
            sizeAdjusted = true;
            Rectangle r = getBaseBounds();
            Point point = drawContext.getSize();
            if (r.width < point.x || r.height < point.y) {
                setBounds(r.x, r.y, Math.max(r.width, point.x + 6), Math.max(r.height, point.y + 6));
                if (RenvaZa.debug) System.out.println("Reference: Scaletype fixed: Original element dimension changed to surrounding rect dimension ...");
            }
        }
        // The frame's own pending redraw is reported first and then cleared.
        if (needsRedrawCheck()) {
            tiles.addElement(getRedrawBounds());
            clearRedraw();
        }
        if (needsRedrawNow()) {
            Rectangle self = getClipBounds().getBounds();
            synchronized (new Object()) {
                // The tile count is kept so that if any child adds tiles, the frame's whole redraw
                // area is added as well.
                int size = tiles.size();
                if (originalFrame || originalScrollableFrame) {
                    applyScrollBounds(self, false);
                    adjustScrollOffsets(false, false);
                } else applyFrameBounds(self, false);
                for (int ii = 0; ii < drawContext.getElementCount(); ii++) {
                    ColumnSpec spec = drawContext.getElement(ii);
                    spec.collectDirtyRegions(tiles);
                }
                if (originalFrame || originalScrollableFrame) {
                    adjustScrollOffsets(true, false);
                    restoreScrollBounds(self, false);
                } else restoreFrameBounds(self, false);
                if (size < tiles.size()) tiles.addElement(getRedrawBounds());
            }
        }
    }

    @Override
    public void setSelected(boolean selected, boolean backward, ElementReference ref, boolean cleanseFlag) {
        // The base selection runs first. A reference chain is then followed one level, with the
        // child getting ref.next. activeIndex is found by identity, and it keeps its old value if
        // ref.element is not a direct child.
        super.setSelected(selected, backward, ref, cleanseFlag);
        if (drawContext == null) return;
        if (ref != null) {
            ref.element.setSelected(selected, backward, ref.next, cleanseFlag);
            for (int ii = 0; ii < drawContext.getElementCount(); ii++) {
                if (drawContext.getElement(ii) == ref.element) {
                    activeIndex = ii;
                    break;
                }
            }
            // Returning here means the cleanse step below is skipped whenever a reference is
            // given.
            return;
        } else {
            // A child is picked only when none is active yet, so reselecting keeps the current
            // child.
            if (selected && activeIndex == -1) {
                if (backward) {
                    // A frame entered backward picks the last active child, and
                    // otherwise the first one, so moving backwards lands on the far end.
                    for (int ii = drawContext.getElementCount() - 1; ii >= 0; ii--) {
                        if (drawContext.getElement(ii).isVisibleAndActive()) {
                            drawContext.getElement(ii).setSelected(true, backward, ref, cleanseFlag);
                            activeIndex = ii;
                            break;
                        }
                    }
                } else {
                    for (int ii = 0; ii < drawContext.getElementCount(); ii++) {
                        if (drawContext.getElement(ii).isVisibleAndActive()) {
                            drawContext.getElement(ii).setSelected(true, backward, ref, cleanseFlag);
                            activeIndex = ii;
                            break;
                        }
                    }
                }
            }
        }
        // Cleansing passes the same state to the active child and then forgets it, leaving
        // activeIndex at -1.
        if (cleanseFlag) {
            if (activeIndex != -1) drawContext.getElement(activeIndex).setSelected(selected, backward, ref, cleanseFlag);
            activeIndex = -1;
        }
    }

    @Override
    public int findFocusable(DrawContext parent, int start, boolean backward) {
        // Without children, focus treats the frame like any other element.
        if (drawContext == null) return super.findFocusable(parent, start, backward);
        int current = -1;
        if (drawContext != null) {
            // A forward step that yields a lower index, or a backward step that yields a higher
            // one, is treated as leaving the frame. From index 2 forward, a result of 0 sets -1,
            // so focus moves on through super.
            int next = drawContext.nextIndex(activeIndex, backward);
            // Otherwise the step is taken only if there are several children, or if the single
            // child is a TableWidget or AlarmTable with a selected row; in every other case focus
            // leaves the frame.
            if (!backward && next < activeIndex) activeIndex = -1; else if (backward && next > activeIndex) activeIndex = -1; else if (drawContext.getElementCount() >= 1 && (drawContext.getElementCount() != 1 || (((drawContext.getElement(0) instanceof TableWidget) || (drawContext.getElement(0) instanceof AlarmTable)) && ((ScrollableTable) drawContext.getElement(0)).getSelectedRow() != -1))) activeIndex = next; else activeIndex = -1;
        }
        if (activeIndex == -1) return super.findFocusable(parent, start, backward);
        // activeIndex is already set here, so setSelected selects the frame without choosing a new
        // child, and the start position is returned unchanged.
        setSelected(true, false, null, false);
        return start;
    }

    /**
     * Maps only the raw offsets and does not apply scroll offsets; the method is synchronized on
     * this frame.
     */
    public synchronized boolean dispatchEvent(RenvaZa callback, int type, int layer, boolean layerMode) {
        if (drawContext == null) return false;
        Rectangle self = getClipBounds().getBounds();
        boolean result = false;
        if (originalFrame || originalScrollableFrame) applyScrollBounds(self, true); else applyFrameBounds(self, true);
        result = drawContext.handleInputEvents(callback, type, layer, layerMode);
        if (originalFrame || originalScrollableFrame) restoreScrollBounds(self, true); else restoreFrameBounds(self, true);
        return result;
    }

    @Override
    public boolean needsRedrawNow() {
        // True if any child needs an immediate redraw; the frame's own flags are not consulted.
        if (drawContext == null) return false;
        for (int ii = 0; ii < drawContext.getElementCount(); ii++) if (drawContext.getElement(ii).needsRedrawNow()) return true;
        return false;
    }

    @Override
    public void collectElements(Vector tiles) {
        if (drawContext != null) {
            for (int ii = 0; ii < drawContext.getElementCount(); ii++) {
                ColumnSpec spec = drawContext.getElement(ii);
                spec.collectElements(tiles);
            }
        }
    }

    @Override
    public boolean handleAction(RenvaZa callback, int type, int x, int y, String actionClass) {
        // Read-only frames reject actions. A frame that is itself active consumes the action
        // through the base class before bars or children are tried.
        if (isReadOnly()) return false;
        if (isSelfActive()) {
            super.handleAction(callback, type, x, y, actionClass);
            return true;
        }
        if (drawContext == null) return false;
        Rectangle self = getClipBounds().getBounds();
        // A bar that is hit takes the action and forces a repaint so the moved content shows.
        if (horizontalScrollBar != null && horizontalScrollBar.hitTest(x, y)) {
            horizontalScrollBar.handleAction(callback, type, x, y, actionClass);
            callback.requestRepaint();
            return true;
        }
        if (verticalScrollBar != null && verticalScrollBar.hitTest(x, y)) {
            verticalScrollBar.handleAction(callback, type, x, y, actionClass);
            callback.requestRepaint();
            return true;
        }
        // The dead zone is one unit larger than the drawn corner square: it starts at x+w-25,
        // y+h-25 with size 25, and actions there are swallowed.
        if (horizontalScrollBar != null && verticalScrollBar != null && new Rectangle(self.x + self.width - SCROLLBAR_SIZE - 1, self.y + self.height - SCROLLBAR_SIZE - 1, SCROLLBAR_SIZE + 1, SCROLLBAR_SIZE + 1).contains(x, y)) {
            return true;
        }
        boolean result = false;
        // The point is translated before the bounds are switched, and then scaled by toLocal
        // inside the child mapping.
        Point point = toScreen(new Point(x, y), true);
        if (originalFrame || originalScrollableFrame) {
            applyScrollBounds(self, true);
            adjustScrollOffsets(false, true);
        } else applyFrameBounds(self, true);
        Point scaledPoint = toLocal(point, true);
        result = drawContext.dispatchInput(callback, type, scaledPoint.x, scaledPoint.y, actionClass);
        // When no child takes the input, the focused child still gets the action with position
        // -1,-1, so it can react to actions that are not tied to a position.
        if (!result) {
            if (activeIndex >= 0) drawContext.getElement(activeIndex).handleAction(callback, type, -1, -1, actionClass);
        }
        if (originalFrame || originalScrollableFrame) {
            adjustScrollOffsets(true, true);
            restoreScrollBounds(self, true);
        } else restoreFrameBounds(self, true);
        return result;
    }

    @Override
    public boolean handleTap(int i, int j, int absX, int absY, RenvaZa callback) {
        boolean result, foundAny;
        // The base result is kept, so the frame can report a hit even when no child does.
        result = super.handleTap(i, j, absX, absY, callback);
        // foundAny starts true unless the frame's interaction kind is 5, so the cursor is taken
        // from a child only in that case.
        foundAny = getInteractionKind() != 5;
        if (!this.visible) return false;
        if (drawContext != null && (tooltip == null || tooltip.length() <= 0)) {
            Rectangle self = getClipBounds().getBounds();
            // With clipping on, taps outside the frame rectangle are ignored.
            if (this.clipFrame && !self.contains(i, j)) return false;
            if (horizontalScrollBar != null && horizontalScrollBar.hitTest(i, j)) return horizontalScrollBar.handleTap(i, j, absX, absY, callback);
            if (verticalScrollBar != null && verticalScrollBar.hitTest(i, j)) return verticalScrollBar.handleTap(i, j, absX, absY, callback);
            // Taps in the corner between the bars report no hit.
            if (horizontalScrollBar != null && verticalScrollBar != null && new Rectangle(self.x + self.width - SCROLLBAR_SIZE - 1, self.y + self.height - SCROLLBAR_SIZE - 1, SCROLLBAR_SIZE + 1, SCROLLBAR_SIZE + 1).contains(i, j)) return false;
            // Moves are passed to children only while tooltip is empty, and the call clears it.
            // The first child that reports a hit sets the cursor.
            tooltip = "";
            Point point = toScreen(new Point(i, j), true);
            if (originalFrame || originalScrollableFrame) {
                applyScrollBounds(self, true);
                adjustScrollOffsets(false, true);
            } else applyFrameBounds(self, true);
            Point scaledPoint = toLocal(point, true);
            for (int ii = 0; ii < drawContext.getElementCount(); ii++) {
                ColumnSpec spec = drawContext.getElement(ii);
                if (spec.handleTap(scaledPoint.x, scaledPoint.y, absX, absY, callback)) {
                    result = true;
                    if (!foundAny) this.setCursor(spec.getCursor());
                    foundAny = true;
                }
            }
            // The default cursor is set only when the kind is 5 and no child reported a hit.
            if (!foundAny) setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            if (originalFrame || originalScrollableFrame) {
                adjustScrollOffsets(true, true);
                restoreScrollBounds(self, true);
            } else restoreFrameBounds(self, true);
        }
        return result;
    }

    @Override
    public boolean hitTest(int i, int j) {
        if (!this.visible) return false;
        // An active frame is tested as a whole, ignoring its children.
        if (isSelfActive()) return super.hitTest(i, j);
        if (drawContext == null) return false;
        Rectangle self = getClipBounds().getBounds();
        // Same scroll-bar and corner handling as in handleTap, but any bar hit counts as true.
        if (this.clipFrame && !self.contains(i, j)) return false;
        if (horizontalScrollBar != null && horizontalScrollBar.hitTest(i, j)) return true;
        if (verticalScrollBar != null && verticalScrollBar.hitTest(i, j)) return true;
        if (horizontalScrollBar != null && verticalScrollBar != null && new Rectangle(self.x + self.width - SCROLLBAR_SIZE - 1, self.y + self.height - SCROLLBAR_SIZE - 1, SCROLLBAR_SIZE + 1, SCROLLBAR_SIZE + 1).contains(i, j)) return false;
        boolean result = false;
        Point point = toScreen(new Point(i, j), true);
        if (originalFrame || originalScrollableFrame) {
            applyScrollBounds(self, true);
            adjustScrollOffsets(false, true);
        } else applyFrameBounds(self, true);
        Point scaledPoint = toLocal(point, true);
        // Every child is tested, with no early exit, so each child's hitTest runs on every call.
        for (int ii = drawContext.getElementCount() - 1; ii >= 0; ii--) {
            ColumnSpec spec = drawContext.getElement(ii);
            if (spec.hitTest(scaledPoint.x, scaledPoint.y)) result = true;
        }
        if (originalFrame || originalScrollableFrame) {
            adjustScrollOffsets(true, true);
            restoreScrollBounds(self, true);
        } else restoreFrameBounds(self, true);
        return result;
    }

    @Override
    public boolean handleClick(int i, int j, RenvaZa callback) {
        // Unlike handleTap, this path has no clip-frame or corner check before children are tried;
        // every child receives the click, and the result is true if any child handles it.
        boolean result = super.handleClick(i, j, callback);
        if (!this.visible) return false;
        if (drawContext != null && (tooltip == null || tooltip.length() <= 0)) {
            if (horizontalScrollBar != null && horizontalScrollBar.hitTest(i, j)) return horizontalScrollBar.handleClick(i, j, callback);
            if (verticalScrollBar != null && verticalScrollBar.hitTest(i, j)) return verticalScrollBar.handleClick(i, j, callback);
            Rectangle self = getClipBounds().getBounds();
            Point point = toScreen(new Point(i, j), true);
            if (originalFrame || originalScrollableFrame) {
                applyScrollBounds(self, true);
                adjustScrollOffsets(false, true);
            } else applyFrameBounds(self, true);
            Point scaledPoint = toLocal(point, true);
            for (int ii = 0; ii < drawContext.getElementCount(); ii++) {
                ColumnSpec spec = drawContext.getElement(ii);
                if (spec.handleClick(scaledPoint.x, scaledPoint.y, callback)) result = true;
            }
            if (originalFrame || originalScrollableFrame) {
                adjustScrollOffsets(true, true);
                restoreScrollBounds(self, true);
            } else restoreFrameBounds(self, true);
        }
        return result;
    }

    /**
     * Refreshes this element's own variables from the styles, then initializes every child with
     * the same style tables.
     */
    public void applyAttributes(Hashtable styles, Hashtable styleItem) {
        if (drawContext == null) return;
        updateVariables(styles, styleItem);
        drawContext.initElements(styles, styleItem, null);
    }

    @Override
    public boolean isVisibleAndActive() {
        // The frame counts as active if it is active itself or if any child is.
        if (isSelfActive()) return true;
        if (drawContext == null) return false;
        for (int ii = 0; ii < drawContext.getElementCount(); ii++) if (drawContext.getElement(ii).isVisibleAndActive()) return true;
        return false;
    }

    /**
     * Calls the base check directly, bypassing the override that also looks at children.
     */
    private boolean isSelfActive() {
        return super.isVisibleAndActive();
    }

    @Override
    public Object clone() {
        // An unbound frame returns a bare copy with none of the fields below copied.
        FrameElement dst = new FrameElement(null);
        if (drawContext == null) return dst;
        // The child context is cloned and reparented to the copy, while the attributes, properties
        // and placeholder tables are assigned by reference and shared.
        dst.drawContext = (DrawContext) drawContext.clone();
        dst.drawContext.setParent(dst);
        dst.elementName = elementName;
        dst.showFrame = showFrame;
        dst.clipFrame = clipFrame;
        dst.keepAspect = keepAspect;
        dst.originalFrame = originalFrame;
        dst.originalScrollableFrame = originalScrollableFrame;
        dst.masterLayer = masterLayer;
        dst.noFrameOffset = noFrameOffset;
        dst.attributes = attributes;
        dst.properties = properties;
        dst.placeholderEntries = placeholderEntries;
        copyTo(dst);
        // The cast makes Java choose the copyTo overload for ColumnSpec, so both overloads run on
        // the copy.
        copyTo((ColumnSpec) dst);
        return dst;
    }

    @Override
    public boolean sendEvent(boolean pressed, String keyName) {
        ColumnSpec spec;
        // Keys are handled only while selected. A focused AlarmTable or TableWidget gets them
        // under the child mapping; any other focused child leaves the key to the base handling.
        if (!isSelected()) return false;
        if (isSelfActive()) return super.sendEvent(pressed, keyName);
        if (activeIndex > -1) {
            Rectangle self = getClipBounds().getBounds();
            spec = drawContext.getElement(activeIndex);
            if (spec instanceof AlarmTable || spec instanceof TableWidget) {
                boolean result = false;
                if (originalFrame || originalScrollableFrame) {
                    applyScrollBounds(self, true);
                    adjustScrollOffsets(false, true);
                } else applyFrameBounds(self, true);
                result = spec.sendEvent(pressed, keyName);
                if (originalFrame || originalScrollableFrame) {
                    adjustScrollOffsets(true, true);
                    restoreScrollBounds(self, true);
                } else restoreFrameBounds(self, true);
                return result;
            }
            return super.sendEvent(pressed, keyName);
        }
        return false;
    }

    /**
     * Deselects this frame and each child without cleansing, and recurses into nested frames so
     * their selection is cleared as well.
     */
    public void resetSelection() {
        setSelected(false, false, null, false);
        for (int ii = 0; ii < drawContext.getElementCount(); ii++) {
            ColumnSpec spec = drawContext.getElement(ii);
            spec.setSelected(false, false, null, false);
            if (spec instanceof FrameElement) ((FrameElement) spec).resetSelection();
        }
    }

    /**
     * Only the original-scrollable mode gets bars. They are rebuilt only when the area or content
     * size differs from the cached values, and any mode without a bar sets that bar to null.
     */
    public void updateScrollBars() {
        if (originalScrollableFrame) {
            Point size = drawContext.getSize();
            Dimension drawSize = new Dimension(size.x, size.y);
            Rectangle area = getClipBounds();
            if (lastBounds != null && lastDimension != null && StringUtil.rectsEqual(lastBounds, area) && lastDimension.width == drawSize.width && lastDimension.height == drawSize.height) return;
            lastBounds = area;
            lastDimension = drawSize;
            // a bar on one side takes room from the other, so the check runs twice
            int scrollMode = 0x0;
            if (area.width < drawSize.width) scrollMode |= SCROLL_HORIZONTAL;
            if ((area.height - (scrollMode > 0 ? (SCROLLBAR_SIZE) : 0)) < drawSize.height) scrollMode |= SCROLL_VERTICAL;
            // Re-checking catches the case where one bar's space forces the other. Area 200x100
            // with content 180x110 first gets only V, then 200-24=176<180 adds H.
            if (scrollMode != SCROLL_BOTH && ((area.width - (scrollMode > 0 ? (SCROLLBAR_SIZE) : 0)) < drawSize.width)) scrollMode |= SCROLL_HORIZONTAL;
            if (scrollMode != SCROLL_BOTH && ((area.height - (scrollMode > 0 ? (SCROLLBAR_SIZE) : 0)) < drawSize.height)) scrollMode |= SCROLL_VERTICAL;
            if ((scrollMode & SCROLL_HORIZONTAL) != 0) {
                horizontalScrollBar = new SliderKnob(drawContext);
                // For the 200x100 example with both bars, the horizontal bar is placed at x+1,
                // y+74 with width 200-2-24-1=173; its range value is 300-(200-24)+4=128.
                horizontalScrollBar.setRect(new Rectangle(area.x + 1, area.y + area.height - SCROLLBAR_SIZE - 2, area.width - 2 - ((scrollMode & SCROLL_VERTICAL) != 0 ? (SCROLLBAR_SIZE) : 0) - 1, SCROLLBAR_SIZE));
                horizontalScrollBar.setFixedRange(0, drawSize.width - (area.width - (((scrollMode & SCROLL_VERTICAL) != 0 ? (SCROLLBAR_SIZE) : 0))) + 4, 0);
            } else horizontalScrollBar = null;
            if ((scrollMode & SCROLL_VERTICAL) != 0) {
                verticalScrollBar = new SliderKnob(drawContext);
                verticalScrollBar.setRect(new Rectangle(area.x + area.width - SCROLLBAR_SIZE - 2, area.y + 1, SCROLLBAR_SIZE, area.height - 2 - ((scrollMode & SCROLL_HORIZONTAL) != 0 ? (SCROLLBAR_SIZE) : 0) - 1));
                // In the same example the vertical range value is 90-(100-24)+4=18; the vertical
                // bar passes it in the first argument where the horizontal bar uses the second.
                verticalScrollBar.setFixedRange(drawSize.height - (area.height - (((scrollMode & SCROLL_HORIZONTAL) != 0 ? (SCROLLBAR_SIZE) : 0))) + 4, 0, 0);
            } else verticalScrollBar = null;
        }
    }

    /**
     * false subtracts the current bar values when entering the child mapping, and true adds them
     * back when leaving it. rawMode picks the scaled offsets instead of the drawing offsets. With
     * a value of 40, offsetX 10 becomes -30 for the children and then returns to 10.
     */
    private void adjustScrollOffsets(boolean switchMode, boolean rawMode) {
        if (originalScrollableFrame) {
            // Values are read on every call, so entering and leaving cancel out only if the bar
            // value has not changed in between.
            if (horizontalScrollBar != null) horizontalScrollOffset = (int) horizontalScrollBar.getCurrentValue(); else horizontalScrollOffset = 0;
            if (verticalScrollBar != null) verticalScrollOffset = (int) verticalScrollBar.getCurrentValue(); else verticalScrollOffset = 0;
            if (switchMode) {
                if (rawMode) {
                    scaledOffsetX += horizontalScrollOffset;
                    scaledOffsetY += verticalScrollOffset;
                } else {
                    offsetX += horizontalScrollOffset;
                    offsetY += verticalScrollOffset;
                }
            } else {
                if (rawMode) {
                    scaledOffsetX -= horizontalScrollOffset;
                    scaledOffsetY -= verticalScrollOffset;
                } else {
                    offsetX -= horizontalScrollOffset;
                    offsetY -= verticalScrollOffset;
                }
            }
        }
    }

    @Override
    public void addToNeighbourIndex(NeighbourIndex neighbours) {
        if (drawContext == null) return;
        Rectangle self = getClipBounds().getBounds();
        if (originalFrame || originalScrollableFrame) {
            applyScrollBounds(self, true);
            adjustScrollOffsets(false, true);
        } else applyFrameBounds(self, true);
        for (int ii = 0; ii < drawContext.getElementCount(); ii++) {
            ColumnSpec spec = drawContext.getElement(ii);
            if (spec.isVisibleAndActive()) {
                int start = neighbours.count();
                spec.addToNeighbourIndex(neighbours);
                int end = neighbours.count();
                for (int k = start; k < end; k++) {
                    ElementReference target = new ElementReference();
                    ElementReference nested = neighbours.getEntry(k).getNode();
                    Rectangle box = neighbours.getEntry(k).getBounds();
                    // Entries that are already marked, such as those converted by a nested
                    // FrameElement, keep their bounds, so each box is converted only once; every
                    // entry is marked afterwards.
                    boolean frozen = neighbours.getEntry(k).isDirty();
                    Point point1 = toScreen(new Point(box.x, box.y), true);
                    Point point2 = toScreen(new Point(box.x + box.width, box.y + box.height), true);
                    target.element = this;
                    target.next = nested;
                    if (!frozen) neighbours.getEntry(k).setBounds(new Rectangle(point1.x, point1.y, point2.x - point1.x, point2.y - point1.y));
                    neighbours.getEntry(k).markDirty();
                    neighbours.getEntry(k).setNode(target);
                }
            }
        }
        if (originalFrame || originalScrollableFrame) {
            adjustScrollOffsets(true, true);
            restoreScrollBounds(self, true);
        } else restoreFrameBounds(self, true);
    }

    @Override
    public Rectangle getScaledInsetBounds() {
        if (drawContext != null && activeIndex >= 0) {
            Rectangle self = getClipBounds().getBounds();
            if (originalFrame || originalScrollableFrame) {
                applyScrollBounds(self, true);
                adjustScrollOffsets(false, true);
            } else applyFrameBounds(self, true);
            Rectangle r = drawContext.getElement(activeIndex).getScaledInsetBounds();
            if (originalFrame || originalScrollableFrame) {
                adjustScrollOffsets(true, true);
                restoreScrollBounds(self, true);
            } else restoreFrameBounds(self, true);
            return r;
        } else return super.getScaledInsetBounds();
    }

    /**
     * Maps the content size onto the frame rectangle, with frameSpacing added on the right. Bounds
     * (10,20,100,50), spacing 1 and no offset give the target 10,20 to 111,70.
     */
    private void applyFrameBounds(Rectangle bounds, boolean rawAlso) {
        pushScale(drawContext.getSize().x, drawContext.getSize().y, bounds.x - this.noFrameOffset, bounds.y - this.noFrameOffset, (bounds.x + bounds.width) + this.frameSpacing + this.noFrameOffset, bounds.y + bounds.height + this.noFrameOffset, rawAlso);
    }

    /**
     * Must receive the same bounds and rawAlso as the matching applyFrameBounds call, so the pop
     * mirrors the push.
     */
    private void restoreFrameBounds(Rectangle bounds, boolean rawAlso) {
        popScale(drawContext.getSize().x, drawContext.getSize().y, bounds.x - this.noFrameOffset, bounds.y - this.noFrameOffset, (bounds.x + bounds.width) + this.frameSpacing + this.noFrameOffset, bounds.y + bounds.height + this.noFrameOffset, rawAlso);
    }

    /**
     * The target starts frameInset inside the frame corner and spans the content size rather than
     * the frame size. Bounds at (10,20) with content 300x90 and inset 1 give 11,21 to 309,110.
     */
    private void applyScrollBounds(Rectangle bounds, boolean rawAlso) {
        pushScale(drawContext.getSize().x, drawContext.getSize().y, bounds.x + this.frameInset - this.noFrameOffset, bounds.y + this.frameInset - this.noFrameOffset, (bounds.x + drawContext.getSize().x - 1 - this.noFrameOffset), bounds.y + drawContext.getSize().y - this.noFrameOffset, rawAlso);
    }

    /**
     * Must receive the same bounds and rawAlso as the matching applyScrollBounds call.
     */
    private void restoreScrollBounds(Rectangle bounds, boolean rawAlso) {
        popScale(drawContext.getSize().x, drawContext.getSize().y, bounds.x + this.frameInset - this.noFrameOffset, bounds.y + this.frameInset - this.noFrameOffset, (bounds.x + drawContext.getSize().x - 1 - this.noFrameOffset), bounds.y + drawContext.getSize().y - this.noFrameOffset, rawAlso);
    }
}
