/*
 * Draws a bitmap image inside the element's bounds, with optional frame, clipping, transparency
 * and text. applyAttribute sets the file, frame mode and transparency options; drawElement
 * computes an inset rectangle, calls loadImage and then draws the image, frame and text.
 * needsRedrawCheck resolves a file name from an expression and decides when to redraw, using the
 * media tracker's status and a countdown in retryCount.
 */
package renvaza.chart;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;

import renvaza.DrawContext;
import renvaza.RenvaZa;
import renvaza.loader.VisuLoader;
import renvaza.util.StringUtil;

public class BitmapElement extends BoundedWidget {
    /**
     * Set to 1, 2 or 3 for "anisotropic", "isotropic" or "static"; any other value leaves it
     * unchanged, and it is passed to the inherited drawImage.
     */
    protected int frameType;
    protected String fileName = null;

    // file name resolved from the variable
    protected String resolvedFileName = null;
    /**
     * Name from the expression whose image last loaded; needsRedrawCheck compares it with the
     * newly resolved name to detect a change.
     */
    protected String lastFileName = null;

    protected Image image = null;
    protected MediaTracker mediaTracker;
    protected boolean loadTimedOut = false;
    protected boolean imageLoadFailed = false;
    /**
     * Counts down once per check after the tracker reports complete: from 50, checks at 50, 45, …,
     * 5 force a redraw, and at 0 loadTimedOut ends the polling.
     */
    protected int retryCount = 50;
    protected boolean transparent = false;
    protected Color transparencyColor = Color.white;
    protected boolean showFrame = false;
    protected boolean clipFrame = false;
    protected Rectangle frameBounds = new Rectangle(0,0,10,10);

    public BitmapElement(DrawContext visu) {
        super(visu);
    }

    @Override
    public void applyAttribute(String attrName, String attrContent) {
        if (attrName.equalsIgnoreCase("file-name")) {
            // Lowercasing happens before unquoting, so the ".gif" test in needsRedrawCheck matches
            // regardless of the attribute's case.
            fileName = super.unquote(attrContent.toLowerCase());
        }
        else if (attrName.equalsIgnoreCase("frame-type")) {
            if (attrContent.equals("anisotropic")) {
                frameType = 1;
            }
            else if (attrContent.equals("isotropic")) {
                frameType = 2;
            }
            else if (attrContent.equals("static")) {
                frameType = 3;
            }
        }
        else if (attrName.equalsIgnoreCase("show-frame")) {
            // Boolean(String) yields true only for "true" in any case; every other value gives
            // false.
            showFrame = (new Boolean(attrContent)).booleanValue();
        }
        else if (attrName.equalsIgnoreCase("clip-frame")) {
            clipFrame = (new Boolean(attrContent)).booleanValue();
        }
        else if (attrName.equalsIgnoreCase("transparent")) {
            transparent = (new Boolean(attrContent)).booleanValue();
        }
        else if (attrName.equalsIgnoreCase("transparency-color")) {
            transparencyColor = StringUtil.parseColor(attrContent);
        }
        else {
            super.applyAttribute(attrName, attrContent);
        }
    }


    @Override
    public void drawElement(Graphics g, VisuLoader visuLoader, GroupElement group, Rectangle[] clipRectangles) {
        // Elements outside every clip rectangle return here, before onUpdate is called.
        if (!intersectsAny(clipRectangles, getSelectionBounds())) return;

        // Inside a group, appearance and bounds come from the group, so only its offset is
        // applied.
        if (group == null) {
            updateAppearance(visuLoader);
        }

        if (visible) {
            if (group == null) {
                computeBounds();
            }
            else {
                applyOffset(group);
            }

            // determine bounds for image
            Rectangle r = getClipBounds().getBounds();
            // Normalises a negative size: x=100, width=-40 becomes x=60, width=40.
            if (r.width < 0) {
                r.width = -r.width;
                r.x -= r.width;
            }
            if (r.height < 0) {
                r.height = -r.height;
                r.y -= r.height;
            }
            // Insets one pixel on each side: x=60, width=40 becomes x=61, width=38.
            r.x ++;
            r.y ++;
            r.width -= 2;
            r.height -= 2;
            frameBounds = r;

            loadImage();

            drawImage(g, visuLoader.getApplet());

            if (showFrame) {
                g.setColor(currentFrameColor);
                // Drawn from one pixel before the inset origin so the frame surrounds the image
                // area.
                drawScaledRect(g, r.x - 1, r.y - 1, r.width, r.height+1);
            }

            drawText(g, visuLoader, r);
        }

        onUpdate();
    }

    /**
     * A non-empty resolved name is reloaded on every call; the static fileName is tried only if
     * that gave no image, and one failure sets imageLoadFailed so it is not retried.
     */
    protected void loadImage() {
        // load the image
        if ((resolvedFileName != null) && (resolvedFileName.length() > 0)) {
            image = RenvaZa.getInstance().getCore().loadImage(resolvedFileName.trim(), transparent, transparencyColor);
            if (image != null) {
                lastFileName = resolvedFileName;
                // A fresh tracker holding only this image under ID 0, so statusAll reflects the
                // latest load.
                mediaTracker = new java.awt.MediaTracker (RenvaZa.getInstance());
                mediaTracker.addImage(image, 0);
            }
        }

        if ((fileName != null) && (image == null) && !imageLoadFailed) {
            image = RenvaZa.getInstance().getCore().loadImage(fileName.trim(), transparent, transparencyColor);
            if (image != null) {
                mediaTracker = new java.awt.MediaTracker (RenvaZa.getInstance());
                mediaTracker.addImage(image, 0);
            }
            else {
                imageLoadFailed = true;
            }
        }
    }

    public void drawImage(Graphics g, RenvaZa applet) {
        if (image != null) {
            drawImage(g, applet, image, frameBounds, frameType, clipFrame);
        }
    }

    @Override
    public boolean needsRedrawCheck() {
        // resolve the file name from the variable, if one is set
        boolean ret;
        // Without a non-empty expression, resolvedFileName keeps its earlier value, which may be
        // null.
        if ((exprFileName != null) && (exprFileName.length() > 0)) {
            resolvedFileName = getStringValue(exprFileName);
        }

        if ((resolvedFileName != null) && (resolvedFileName.length() > 0) &&
            (lastFileName != null) && (lastFileName.length() > 0) && !lastFileName.equals(resolvedFileName)) {
            ret = true;
        }
        else if ((fileName != null) && fileName.endsWith(".gif")){
            ret = true; // always redraw GIF images
        }
        else if (imageLoadFailed) {
            ret = false;
        }
        else if (!loadTimedOut && (mediaTracker != null) && (mediaTracker.statusAll(true) == MediaTracker.COMPLETE)) {
            if (retryCount == 0) {
                loadTimedOut = true;
                ret = true;
            }
            else {
                if ((retryCount % 5) == 0)
                   ret = true;
                else
                    ret = false;
                retryCount --;
            }
        }
        else {
            ret = super.needsRedrawCheck();
        }

        return ret;
    }

    @Override
    public Object clone() {
        // The copy shares the image but starts with no resolved name, tracker or retry state; the
        // two copyTo overloads copy inherited fields.
        BitmapElement obj = new BitmapElement(null); // no draw context
        obj.fileName = fileName;
        obj.frameType = frameType;
        obj.image = image; // shallow copy
        obj.showFrame = showFrame;
        obj.clipFrame = clipFrame;
        obj.transparent = transparent;
        obj.transparencyColor = transparencyColor;
        copyTo(obj);
        copyTo((ColumnSpec)obj);
        return obj;
    }

}
