/*
 * Draws a button whose pressed look follows the pressed flag, or with a toggle-color expression a
 * boolean alarm, and holds that look for one extra draw when a press got no alarm. applyAttribute
 * reads four button options and passes any other tag to the superclass. drawElement chooses a
 * framed or colored button from the frame colors, then draws the image and text one pixel further
 * right and down while pressed. needsRedrawCheck and getRedrawBounds tell the caller when and
 * where to repaint. The hold sets needsRedraw so the held draw gets its repaint.
 */
package renvaza.chart;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

import renvaza.DrawContext;
import renvaza.RenvaZa;

public class ButtonElement extends BitmapElement {

    /**
     * Pressed look used for the current draw; it also shifts the image and text by one pixel.
     */
    private boolean alarmState = false;
    /**
     * The alarmState of the previous draw, so a fresh press can be told apart from a button that
     * already looked pressed.
     */
    private boolean previousAlarmState = false;
    /**
     * Set when a fresh press gets no alarm from exprToggleColor; cleared as soon as the alarm is
     * true or when the hold below starts.
     */
    private boolean pendingAlarm = false;
    private boolean additionalFrame = false;
    private boolean frameInAlarmColor = false;
    private boolean noFrameAroundBitmap = false;
    private int gradientType = 0;
    /**
     * Further draws that keep the pressed look; only ever set to 1 and counted down in the same
     * draw, so it is back to 0 after every draw.
     */
    private int alarmHoldCounter = 0;

    /**
     * clipFrame is switched on before any attribute is applied.
     */
    public ButtonElement(DrawContext parent) {
        super(parent);
        clipFrame = true;
    }

    @Override
    public void applyAttribute(String tag, String name) {
        // Integer.valueOf throws NumberFormatException for a non-numeric gradient-type;
        // Boolean.valueOf yields true only for "true" in any case and false for anything else.
        if (tag.equalsIgnoreCase("gradient-type")) {
            gradientType = Integer.valueOf(name).intValue();
        } else if (tag.equalsIgnoreCase("additional-frame")) {
            additionalFrame = Boolean.valueOf(name).booleanValue();
        } else if (tag.equalsIgnoreCase("frame-in-alarm-color")) {
            frameInAlarmColor = Boolean.valueOf(name).booleanValue();
        } else if (tag.equalsIgnoreCase("no-frame-around-bitmap")) {
            noFrameAroundBitmap = Boolean.valueOf(name).booleanValue();
        } else {
            super.applyAttribute(tag, name);
        }
    }

    @Override
    public void drawElement(Graphics g, renvaza.loader.VisuLoader loader,
                            GroupElement group, Rectangle[] dirtyRects) {
        int imgBorder = 0;
        // Elements outside every dirty rectangle are skipped entirely, onUpdate included.
        if (!intersectsAny(dirtyRects, getSelectionBounds())) {
            return;
        }

        // A null group means the element is drawn on its own. Inside a GroupElement, the
        // container's offset is applied instead of recomputing the bounds.
        if (group == null) {
            updateAppearance(loader);
        }

        if (visible) {
            if (group == null) {
                computeBounds();
            } else {
                applyOffset(group);
            }
            Rectangle r = getClipBounds().getBounds();

            previousAlarmState = alarmState;

            // with no alarmExpression, alarmState = pressed

            alarmState = pressed;

            // Trace: a press with no alarm sets pendingAlarm while pressed keeps alarmState true;
            // on the next draw after release, with the alarm still false, pendingAlarm becomes a
            // one-draw hold, so the button looks pressed one draw longer and needsRedraw asks for
            // a repaint.
            if (exprToggleColor != null && exprToggleColor.length() > 0) {
                boolean alarm = getBooleanValue(exprToggleColor);

                if (!previousAlarmState && !alarm && pressed) {
                    pendingAlarm = true; // alarm not received while initiated by button
                }
                if (alarm)
                    pendingAlarm = false;
                if (alarm)
                    alarmHoldCounter = 0;

                // A true alarm or a held press keeps the pressed look.
                alarmState = alarm || alarmState; // hold when alarmState==true

                if (pendingAlarm && !alarmState) {
                    alarmHoldCounter = 1;
                    pendingAlarm = false;
                }
                if (alarmHoldCounter > 0) {
                    alarmState = true;
                    alarmHoldCounter--;
                    needsRedraw = true;
                }
            }

            Color frameColor = fillColor;
            Color frameColorAlarm = fillColorAlarm;

            if (exprFrameColor != null && exprFrameColor.length() > 0) {
                int colorIndex = getIntValue(exprFrameColor);
                frameColor = intToColor(colorIndex);
            }
            if (exprFrameColorAlarm != null && exprFrameColorAlarm.length() > 0) {
                int colorIndex = getIntValue(exprFrameColorAlarm);
                frameColorAlarm = intToColor(colorIndex);
            }
            // == compares references, so the plain framed style is drawn only when both colors are
            // the defaultFillColor object itself.
            if ((frameColor == defaultFillColor) && (frameColorAlarm == defaultFillColor)) {
                drawButtonFramed(g, r, alarmState, additionalFrame, gradientType, frameInAlarmColor);
            } else {
                drawButtonColored(g, r, alarmState, false, frameColor, frameColorAlarm, additionalFrame,
                        gradientType, frameInAlarmColor);
            }
            // With the frame kept, r shrinks by 3 pixels on each side (x+3, width-6); with
            // noFrameAroundBitmap, imgBorder 2 gives x+1 and width-2. A pressed button adds one
            // more pixel to x and y only.
            loadImage();
            if (image != null) {
                if (noFrameAroundBitmap) {
                    imgBorder = 2; // image without border
                }

                // move right/down by 1 more: buttons have a pressed look
                if (alarmState) {
                    moveAndResize(r, 4 - imgBorder, 4 - imgBorder, -6 + 2 * imgBorder, -6 + 2 * imgBorder);
                } else {
                    moveAndResize(r, 3 - imgBorder, 3 - imgBorder, -6 + 2 * imgBorder, -6 + 2 * imgBorder);
                }
                // frameBounds is the same Rectangle object as r, not a copy.
                frameBounds = r;
                drawImage(g, loader.getApplet());
                // move back to normal location
                if (alarmState) {
                    // These offsets are the exact negatives of those above, returning r to the
                    // clip bounds before the text is drawn.
                    moveAndResize(r, -4 + imgBorder, -4 + imgBorder, +6 - 2 * imgBorder, +6 - 2 * imgBorder);
                } else {
                    moveAndResize(r, -3 + imgBorder, -3 + imgBorder, +6 - 2 * imgBorder, +6 - 2 * imgBorder);
                }
            }
            if (alarmState) {
                moveAndResize(r, 1, 1, 0, 0);
                drawText(g, loader, r);
                moveAndResize(r, -1, -1, 0, 0);
            } else {
                drawText(g, loader, r);
            }
        }
        // Runs for hidden elements too, as long as the dirty-rectangle test passed.
        onUpdate();
    }

    /**
     * Resolves the file name expression first, so a changed image file triggers a redraw even when
     * needsRedraw is false; a change counts only when both the new and the last name are
     * non-empty.
     */
    @Override
    public boolean needsRedrawCheck() {
        if (exprFileName != null && exprFileName.length() > 0)
            resolvedFileName = getStringValue(exprFileName);
        if (resolvedFileName != null && resolvedFileName.length() > 0 &&
                lastFileName != null && lastFileName.length() > 0 &&
                !lastFileName.equals(resolvedFileName)) {
            return true;
        }
        return needsRedraw || timeDisplayed;
    }

    @Override
    public Rectangle getRedrawBounds() {
        // Union of the bounds before and after computeBounds, each scaled to the screen and padded
        // by 1 pixel, so both the old and the new position get repainted.
        Rectangle r1 = scaleRectToScreen(getClipBounds());
        moveAndResize(r1, -1, -1, 2, 2);
        computeBounds();
        Rectangle r2 = scaleRectToScreen(getClipBounds());
        moveAndResize(r2, -1, -1, 2, 2);
        Rectangle r = r1.union(r2);
        // While updates are blocked, a selection index above 1 widens the area by that many pixels
        // per side: index 3 moves x and y by -3 and adds 6 to width and height.
        if (RenvaZa.getInstance().isUpdateBlocked()) {
            int delta = RenvaZa.getInstance().getSelectionIndex();
            if (delta > 1)
                moveAndResize(r, -delta, -delta, 2 * delta, 2 * delta);
        }

        return r;
    }

    /**
     * The copy has a null parent, and its alarm fields start at false and 0, since only
     * configuration fields are copied.
     */
    @Override
    public Object clone() {
        ButtonElement b = new ButtonElement(null);
        b.fileName = fileName;
        b.frameType = frameType;
        b.image = image;
        b.showFrame = showFrame;
        b.clipFrame = clipFrame;
        b.additionalFrame = additionalFrame;
        b.frameInAlarmColor = frameInAlarmColor;
        b.noFrameAroundBitmap = noFrameAroundBitmap;
        b.gradientType = gradientType;

        copyTo(b);
        copyTo((ColumnSpec) b);
        return b;
    }

}
