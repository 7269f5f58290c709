/*
 * Draws a strip of seven image buttons beside a GraphPanel and turns clicks on them into changes
 * of the panel's scales. paint must run first: it takes one button's size from the panel's clip
 * rectangle, places the strip in that space once and loads the seven images once. handleEvent then
 * hit-tests the same button rectangles. A press (event 0) only marks the button so paint draws it
 * pressed; a release (event 1) over a button clears the mark and runs that button's action. A
 * vertical strip drives the panel's StepController, a horizontal one its timer and sample count.
 */
package renvaza.chart;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.util.Vector;

import renvaza.RenvaZa;
import renvaza.loader.VisuLoader;

/**
 * SymbolBar
 */
class SymbolBar
{

	/**
	 * Side of each square button in pixels; also the width or height taken from the panel's clip
	 * rectangle.
	 */
	public static final int BUTTON_SIZE = 32;

	public static final int VERTICAL = 0;
	public static final int HORIZONTAL = 1;

	/**
	 * Set by the first paint and kept afterwards; handleEvent reads it, so a paint must come
	 * first.
	 */
	private Rectangle bounds = null;
	private int orientation = VERTICAL;
	private boolean visible = true;
	private boolean enabled = false;
	private Vector images;
	/**
	 * Index of the button held down, or -1 when none is.
	 */
	private int pressedIndex = -1;

	private RenvaZa renvaZa = null;

	public SymbolBar (int type)
	{
		this.orientation = type;
		images = new Vector();
		renvaZa = RenvaZa.getInstance();
	}

	/**
	 * Returns false only for a horizontal strip on a panel that is not of record type; any other
	 * event returns true, whether it hits a button or not.
	 */
	public boolean handleEvent (RenvaZa parent, int eventType, int x, int y,
		GraphPanel parentPanel)
	{
		ScaleAxis yAxis = parentPanel.getVerticalAxis();
		ZoomState xAxis = parentPanel.getHorizontalAxis();
		if (orientation == VERTICAL)
		{
			Rectangle rect = new Rectangle();
			// Buttons are stacked from one pixel below bounds.y, so button i starts at bounds.y +
			// 32i + 1; for example, i = 2 starts at bounds.y + 65.
			for (int i=0; i<7; i++)
			{
				rect.x = bounds.x;
				rect.y = bounds.y + i*BUTTON_SIZE + 1;
				rect.width = BUTTON_SIZE;
				rect.height = BUTTON_SIZE;
				if (rect.contains (x, y))
				{
					if (eventType == 0)
					{
						pressedIndex = i;
					}
					else if (eventType == 1)
					{
						pressedIndex = -1;
						StepController stepCtrl = parentPanel.getStepController();
						double olen = yAxis.getPixelEnd() - yAxis.getPixelStart();
						// The big step is the axis's pixel span and the small step a fifth of it:
						// a span of 400 gives 400 and 80.
						stepCtrl.setSteps (olen, olen / 5.0);
						switch (i)
						{
							case 0:
								stepCtrl.adjustByStep (1, true, false);
								break;
							case 1:
								stepCtrl.adjustByStep (1, false, false);
								break;
							case 2:
								stepCtrl.adjustByStep (2, true, true);
								break;
							case 3:
								stepCtrl.adjustByStep (2, true, false);
								break;
							case 4:
								stepCtrl.adjustByStep (2, false, true);
								break;
							case 5:
								stepCtrl.adjustByStep (2, false, false);
								break;
							case 6:
								stepCtrl.setMax (1000.0);
								stepCtrl.setCurrent (0.0);
								break;
						}
					}
					// The buttons do not overlap, so the first hit ends the search.
					break;
				}
			}
		} else // HORIZONTAL
		{
			if (!parentPanel.isRecordType())
				return false;
			// On adjustment-type panels the four scroll buttons move the other way.
			boolean increasing = parentPanel.isAdjustmentType();
			Rectangle rect = new Rectangle();
			for (int i=0; i<7; i++)
			{
				rect.x = bounds.x + i*BUTTON_SIZE + 1;
				rect.y = bounds.y;
				rect.width = BUTTON_SIZE;
				rect.height = BUTTON_SIZE;
				if (rect.contains (x, y))
				{
					if (eventType == 0)
					{
						pressedIndex = i;
					}
					else if (eventType == 1)
					{
						pressedIndex = -1;
						// Buttons 0 and 3 move by the whole scale length, 1 and 2 by a fifth: a
						// length of 600 moves by 600 or by 120.
						int currentTimer = xAxis.getScaleLength();
						switch (i)
						{
							case 0:
								if (increasing)
									parentPanel.updateTimer (-(long)currentTimer, false);
								else
									parentPanel.updateTimer ((long)currentTimer, false);
								break;
							case 1:
								if (increasing)
									parentPanel.updateTimer (-(long)(currentTimer / 5), false);
								else
									parentPanel.updateTimer ((long)(currentTimer / 5), false);
								break;
							case 2:
								if (increasing)
									parentPanel.updateTimer ((long)(currentTimer / 5), false);
								else
									parentPanel.updateTimer (-(long)(currentTimer / 5), false);
								break;
							case 3:
								if (increasing)
									parentPanel.updateTimer ((long)currentTimer, false);
								else
									parentPanel.updateTimer (-(long)currentTimer, false);
								break;
							case 4:
								parentPanel.updateTimer (0L, true);
								break;
							case 5:
								// Adds 100 up to a limit of 1000: 950 becomes 1050 and is then cut
								// back to 1000.
								if (xAxis.getSampleCount() < 1000)
									xAxis.setSampleCount (xAxis.getSampleCount() + 100);
								if (xAxis.getSampleCount() > 1000)
									xAxis.setSampleCount (1000);
								break;
							case 6:
								if (xAxis.getSampleCount() > 100)
									xAxis.setSampleCount (xAxis.getSampleCount() - 100);
								break;
						}
					}
					break;
				}
			}
		}
		return true;
	}

	public void paint (Graphics g, GraphPanel parentPanel)
	{
		// Runs on every paint and takes one button's size from the rectangle getClipBounds
		// returns, before the strip is placed against it.
		if (orientation == VERTICAL)
			parentPanel.getClipBounds().width -= BUTTON_SIZE;
		else
			parentPanel.getClipBounds().height -= BUTTON_SIZE;

		if (bounds == null)
		{
			if (orientation == VERTICAL)
			{

				bounds = new Rectangle (parentPanel.getClipBounds());
				bounds.x = parentPanel.getClipBounds().x +
					parentPanel.getClipBounds().width;
				bounds.width = BUTTON_SIZE;

				// The image order matches the button indices that handleEvent switches on.
				if (images.size() == 0)
				{
					VisuLoader loader = RenvaZa.getInstance().getCore();
					images.addElement (loader.loadImage ("loupe__b.bmp"));
					images.addElement (loader.loadImage ("loupe_b.bmp"));
					images.addElement (loader.loadImage ("upup.bmp"));
					images.addElement (loader.loadImage ("up.bmp"));
					images.addElement (loader.loadImage ("down.bmp"));
					images.addElement (loader.loadImage ("downdown.bmp"));
					images.addElement (loader.loadImage ("home.bmp"));
				}
			}
			else
			{
				bounds = new Rectangle (parentPanel.getClipBounds());
				// Centres the seven buttons (224 pixels) on the clip: an x of 0 and a width of 800
				// give 400 - 112 = 288.
				bounds.x = parentPanel.getClipBounds().x + parentPanel.getClipBounds().width /
					2 - 14*8;
				bounds.y = parentPanel.getClipBounds().y + parentPanel.getClipBounds().height;
				bounds.height = BUTTON_SIZE;

				if (images.size() == 0)
				{
					VisuLoader loader = RenvaZa.getInstance().getCore();
					images.addElement (loader.loadImage ("leftleft.bmp"));
					images.addElement (loader.loadImage ("left.bmp"));
					images.addElement (loader.loadImage ("right.bmp"));
					images.addElement (loader.loadImage ("rightrig.bmp"));
					// The image for the fifth button depends on the panel's adjustment type.
					if (parentPanel.isAdjustmentType())
						images.addElement (loader.loadImage ("rightest.bmp"));
					else
						images.addElement (loader.loadImage ("leftest.bmp"));
					images.addElement (loader.loadImage ("loupe_b.bmp"));
					images.addElement (loader.loadImage ("loupe__b.bmp"));
				}
			}
		}

		Rectangle rect = new Rectangle();

		if (visible)
		{
			int buttonCount = 7;

			for (int i=0; i<buttonCount; i++)
			{
				if (orientation == VERTICAL)
				{
					rect.x = bounds.x;
					rect.y = bounds.y + i*BUTTON_SIZE + 1;
					rect.width = BUTTON_SIZE - 2;
					rect.height = BUTTON_SIZE - 1;
				}
				else
				{
					rect.x = bounds.x + i*BUTTON_SIZE + 1;
					rect.y = bounds.y - 1;
					rect.width = BUTTON_SIZE - 1;
					rect.height = BUTTON_SIZE;
				}
				GraphPanel.drawButton (g, rect, pressedIndex == i);
				Image image = (Image)(images.elementAt(i));

				// A null image, which loadImage returns for a file it cannot load, leaves only the
				// button frame.
				if (image != null)
				{
					int w = image.getWidth (renvaZa);
					int h = image.getHeight (renvaZa);
					// A pressed button's image is drawn one pixel further right and down than a
					// released one's.
					if (pressedIndex == i)
						parentPanel.drawImage (g, renvaZa, image, new Rectangle (rect.x +
							2, rect.y + 2, w, h), 1, false);
					else
						parentPanel.drawImage (g, renvaZa, image, new Rectangle (rect.x +
							1, rect.y + 1, w, h), 1, false);
				}
			}
		}
	}
}
