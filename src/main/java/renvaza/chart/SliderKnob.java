/*
 * Draws and runs a scroll-bar style slider: two arrow buttons at the ends of its clip bounds and a
 * knob moving along the track between them, laid out vertically when the bounds are taller than
 * wide. The value either comes from expressions evaluated from the variables map and is written
 * back by variable name through the core's write queue, or, after setFixedRange, lives in the
 * fixedMin, fixedMax and fixedCurrent fields. Margin, knob size, track length and value per pixel
 * are derived from the bounds on every call, so drawing and hit handling agree. handleAction takes
 * press and release; a press off the buttons starts a drag, during which handleClick maps a
 * pointer position to a value.
 */
package renvaza.chart;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Vector;

import renvaza.DrawContext;
import renvaza.VisuVariable;
import renvaza.RenvaZa;
import renvaza.expr.Expression;
import renvaza.expr.TextExpression;
import renvaza.expr.VariableRef;
import renvaza.loader.VisuLoader;
import renvaza.util.StringUtil;
import renvaza.util.VisuAction;

public class SliderKnob extends BoundedWidget
{
	/**
	 * Set by a press inside the bounds but on neither button and cleared on release; handleClick
	 * does nothing while it is false.
	 */
	private boolean dragging = false;
	/**
	 * dragUp and dragDown record which arrow is held so drawElement draws it pressed; both are
	 * cleared on release.
	 */
	private boolean dragUp = false;
	private boolean dragDown = false;
	
	/**
	 * True once setFixedRange has run; value reads and writes then use the long fields below
	 * instead of variables.
	 */
	private boolean fixedValue;
	private long fixedMin, fixedMax, fixedCurrent;
	
	public SliderKnob(DrawContext dc)
	{
		super(dc);
	}

	@Override
	public boolean handleClick(int x, int y, RenvaZa renvaza)
	{
		if (dragging)
		{
			double vpp = getValuePerPixel();
			Rectangle downButton = new Rectangle();
			Rectangle upButton = new Rectangle();
			computeRects(downButton, upButton);
			int margin = getMargin();
			int length = getKnobSize() / 2;
			int trackLength = getTrackLength();
			int pos = 0;
			
			// Vertical tracks grow upwards, so the top end gives trackLength. Example: a 40x200
			// slider at y 0 has margin 40, knob 26, length 13, track 94 and the down button at y
			// 160; y below 53 gives 94, y above 147 gives 0, and y 100 gives 94 - 47 = 47, which
			// drawElement draws as a knob from y 87 to 113, centred on the pointer.
			if (isVertical())
			{
				if (y < upButton.y + margin + length)
					pos = trackLength;
				else if (y > downButton.y - length)
					pos = 0;
				else
					pos = trackLength - (y - upButton.y - margin - length);
			}
			else
			{
				// Horizontal tracks count from the down button's right edge plus half the knob,
				// clamped to 0..trackLength at both ends.
				if (x > upButton.x - length)
					pos = trackLength;
				else if (x < downButton.x + margin + length)
					pos = 0;
				else
					pos = x - downButton.x - margin - length;
					
			}

			// With max below min, vpp is negative, so the value falls as pos rises.
			double val = getMinValue() + pos * vpp;
			
			if (!this.fixedValue)
			{
				String name = this.getValueName();
				
				if (name == null)
					return false;
				
				VisuVariable v = RenvaZa.getInstance().getCore().findVariable(name);
				
				if (v == null)
					return false;
				
				String value = null;
				
				// 0.5 is added before the cast truncates, e.g. 46.6 becomes 47; variables of any
				// other type are not written.
				if (isIntegerType(v))
					value = Long.toString((long)(val + 0.5));
				else if (isRealType(v))
					value = Double.toString(val);
				
				if (value != null)
				{
					RenvaZa.getInstance().getCore().enqueueWrite(name, value, false, false);
				}
			}
			else
			{
				// Fixed mode only truncates, so 46.6 becomes 46, and keeps the value locally.
				this.fixedCurrent = (long)val;
			}
			
			markRedraw();
		}
		
		return true;
	}

	@Override
	public boolean handleAction(RenvaZa renvaza, int type, int x, int y, String target)
	{
		double vpp = getValuePerPixel();
		Rectangle downButton = new Rectangle();
		Rectangle upButton = new Rectangle();
		computeRects(downButton, upButton);
		Point p = new Point(x, y);
		Expression ex = this.getValueSource();
		
		if (ex == null && !this.fixedValue)
			// slider is not bound to a writable expression
			return false;
	
		VisuVariable var = null;
		String varName = null;
		
		// Bound mode needs a variable name the core can resolve; otherwise the press or release is
		// refused with false.
		if (!this.fixedValue)
		{		
			varName = this.getValueName();
		
			if (varName == null)
				return false;
			
			var = RenvaZa.getInstance().getCore().findVariable(varName);
			
			if (var == null)
				return false;
		}			
		
		switch (type)
		{
			case 0: // mouse pressed
			{			
				boolean inv = false;
				
				// A negative vpp means max is below min; amax and amin are swapped below so the
				// clamp bounds stay ordered.
				if (vpp < 0)
					inv = true;
					
				// computeRects places downButton at the bottom or left and upButton
				// at the top or right.
				boolean bu = upButton.contains(p);
				boolean bd = downButton.contains(p);
				
				// vpp is 0 when both bounds evaluate equal, e.g. both missing and read as 0.0,
				// which disables the buttons.
				if ((bu || bd) && vpp != 0)
				{
					// the event has not happened on the knob but on the up/down buttons,
					// adjust the value
					
					double max = getMaxValue();
					double min = getMinValue();
					double amax = max, amin = min;
					
					if (inv)
					{
						double t = amax;
						
						amax = amin;
						amin = t;
					}
					
					String varValueStr = null;
					long varValue = 0;
					
					if (this.fixedValue)
						varValue = this.fixedCurrent;
					else
					{
						if (!isIntegerType(var))
						{
							if (isRealType(var))
							{
								// add the value per pixel when pressing up, subtract it when pressing down
								double varValueFloat = ex.getNumber().doubleValue();
								
								if (bu)
									varValueFloat += vpp;
								else
									varValueFloat -= vpp;
								
								// Real values move by one pixel's worth; with a negative vpp the
								// up button lowers the value.
								if (varValueFloat > amax)
									varValueFloat = amax;
								else if (varValueFloat < amin)
									varValueFloat = amin;
																
								varValueStr = Double.toString(varValueFloat);
							}
						}
						else
						{						
							varValue = ex.getNumber().longValue();
						}
					}

					// Integer variables step by one, with bu ^ inv reversing the direction when
					// the bounds are inverted.
					if (this.fixedValue || isIntegerType(var))
					{
						if (this.fixedValue)
						{
							// vpp times the track length equals max minus min, so fixed mode steps
							// a tenth of the range: 0..100 steps by 10, and a range under 10 gives
							// 0 steps.
							long steps = Math.abs((long)(vpp * this.getTrackLength() / 10.0));
														
							if (bu ^ inv)
								// if the up button has been pressed add the value, 
								// otherwise subtract it
								varValue += steps; 
							else
								varValue -= steps; 
						}
						else
						{						
							if (bu ^ inv)
								// if the up button has been pressed add the value, 
								// otherwise subtract it
								varValue++; 
							else
								varValue--; 
						}
						
						// Clamped against the double bounds and cast back to long.
						if (varValue > amax)
							varValue = (long)amax;
						else if (varValue < amin)
							varValue = (long)amin;
						
						varValueStr = Long.toString(varValue);
					}
					
					if (this.fixedValue)			
					{
						this.fixedCurrent = varValue;
					}
					else if (varValueStr != null)
					{					
						// Only integer and real variables produce a string, so presses on other
						// types write nothing.
						RenvaZa.getInstance().getCore().enqueueWrite(varName, varValueStr, false, true);
					}
					
					// Set even when nothing was written, so the pressed arrow is still drawn.
					if (bu)			
						dragUp = true;			
					else
						dragDown = true;
				}
				
				// A press on the track starts a drag and applies the pointer position at once, so
				// the knob jumps there.
				if (getClipBounds().contains(p) && !downButton.contains(p) && !upButton.contains(p))
				{
					dragging = true;		
					
					handleClick(x, y, renvaza);
				}
	
				markRedraw();
				break;
			}
			
			// Release ends the drag and un-presses both arrows; other type codes reach the end and
			// still return true.
			case 1: // mouse released
			{
				dragging = false;
				dragDown = false;
				dragUp = false;
				
				markRedraw();
				break;
			}
		}
		
		return true;
	}

	@Override
	public void drawElement(Graphics g, VisuLoader loader, GroupElement parent, Rectangle[] intsect)
	{
		// Skips work when the element touches none of the rectangles to repaint.
		if (!intersectsAny(intsect, this.getSelectionBounds()))
			return;
		
		// Top-level sliders refresh appearance and bounds themselves; nested ones shift their
		// bounds by the parent group's offset.
		if (parent == null)
			updateAppearance(loader);
		
		if (!visible)
			return;
		
		// compute the bounding rectangles for the active areas
		if (parent == null)
			computeBounds();
		else
			applyOffset(parent);

		Rectangle r = getClipBounds().getBounds();
		
		// fill the background
		
		r.width++;
		// Grown by one pixel in each direction so the fill covers the right and bottom edges, then
		// restored.
		r.height++;
		g.setColor(new Color(230, 230, 230));
		this.fillScaledRect(g, r.x, r.y, r.width, r.height);		

		r.width--;
		r.height--;

		Rectangle downButton = new Rectangle();
		Rectangle upButton = new Rectangle();
		Rectangle rk = getClipBounds().getBounds(); // knob
		computeRects(downButton, upButton);
		int trackLength = getTrackLength();
		
		// The top or left arrow is drawn before the knob, the bottom or right one after it.
		if (isVertical())
			StringUtil.drawArrowHead(this, g, upButton, false, dragUp, 1);
		else 
			StringUtil.drawArrowHead(this, g, downButton, true, dragDown, 1);
		
		double min = getMinValue();
		double val = getCurrentValue();
		double vpp = getValuePerPixel();		
		int length = getKnobSize();
		
		int pos = 0;
		
		// pos = round((val - min) / vpp), clamped to the track, so values outside the bounds pin
		// the knob to an end and a zero vpp leaves it at 0.
		if (vpp != 0)
			pos = (int)((val - min) / vpp + 0.5);

		pos = Math.max(Math.min(pos, trackLength), 0);
		
		if (isVertical())
		{
			// pos 0 puts the knob right above the down button when vertical, right beside it when
			// horizontal.
			rk.y = downButton.y - pos - length;
			rk.height = length;
		}
		else
		{
			rk.x = downButton.x + downButton.width + pos;
			rk.width = length;
		}			

		drawButtonAt(g, rk.x, rk.y, rk.width, rk.height, dragging);		
			
		if (isVertical())
			StringUtil.drawArrowHead(this, g, downButton, false, dragDown, 0);
		else 
			StringUtil.drawArrowHead(this, g, upButton, true, dragUp, 0);
	}
		
	@Override
	public Object clone()
	{
		SliderKnob sk = new SliderKnob(null);

		copyTo(sk);
		// The cast selects the ColumnSpec overload, so two copyTo overloads run on the new knob.
		copyTo((ColumnSpec)sk);
		
		return sk;
	}
	
	private boolean isVertical()
	{
		// Square bounds count as horizontal.
		return getClipBounds().height > getClipBounds().width;
	}
	
	private int getMargin()
	{
		// Button length: a quarter of the long side, capped at the short side.
		if (isVertical())
			return Math.min(getClipBounds().height / 4, getClipBounds().width);
		else
			return Math.min(getClipBounds().width / 4, getClipBounds().height);
	}
	
	private int getKnobSize()
	{
		// Half the smaller of a third of the margin and half the width, doubled, so the knob
		// length is even.
		return Math.min(getMargin() / 3, getClipBounds().width / 2) * 2;
	}
	
	private double getMinValue()
	{
		if (this.fixedValue)
			return this.fixedMin;
		
		// Bounds and the current value are expressions stored in variables under these keys; a
		// missing key or non-numeric result gives 0.0.
		if (exprLowerBound != null && exprLowerBound.length() > 0)
		{
			Expression ex = VisuAction.evaluate((Vector)variables.get(exprLowerBound));
			
			if (ex != null && ex.getNumber() != null)
				return ex.getNumber().doubleValue();
		}
		
		return 0.0;
	}
	
	private double getMaxValue()
	{
		if (this.fixedValue)
			return this.fixedMax;
		
		if (exprUpperBound != null && exprUpperBound.length() > 0)
		{
			Expression ex = VisuAction.evaluate((Vector)variables.get(exprUpperBound));
		
			if (ex != null && ex.getNumber() != null)
				return ex.getNumber().doubleValue();
		}
		
		return 0.0;
	}
	
	public double getCurrentValue()
	{
		if (this.fixedValue)
			return this.fixedCurrent;
		
		if (exprTapVar != null && exprTapVar.length() > 0)
		{
			Expression ex = VisuAction.evaluate((Vector)variables.get(exprTapVar));
		
			if (ex != null && ex.getNumber() != null)
				return ex.getNumber().doubleValue();
		}
		
		return 0.0;
	}
	
	private void computeRects(Rectangle downButton, Rectangle upButton)
	{		
		Rectangle r = getClipBounds().getBounds();
		// Both buttons start as the whole bounds, then each is cut to margin length at its end: up
		// at the top or right, down at the bottom or left.
		downButton.x = upButton.x = r.x;
		downButton.y = upButton.y = r.y;
		downButton.width = upButton.width = r.width;		
		downButton.height = upButton.height = r.height;
		int margin = getMargin();
		
		if (isVertical())
		{			
			upButton.height = margin;			
			downButton.y = r.y + r.height - margin;
			downButton.height = margin;
		}
		else
		{
			downButton.width = margin;	
			upButton.x = r.x + r.width - margin;
			upButton.width = margin;
		}
	}
	
	private int getTrackLength()
	{
		// The track is what remains after two buttons and one knob length, so pos 0..trackLength
		// keeps the knob between the buttons.
		int margin = 2 * getMargin();
		
		if (isVertical())
		{							
			return getClipBounds().height - margin - getKnobSize();
		}
		else
			return getClipBounds().width - margin - getKnobSize();
	}
	
	private double getValuePerPixel()
	{
		// Value change for one pixel of knob travel.
		return (getMaxValue() - getMinValue()) / getTrackLength();		
	}

	private boolean isIntegerType(VisuVariable v)
	{
		// Type codes listed here are written as whole numbers; any other code is not.
		switch (v.getType())
		{
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 14:
			case 15:
			case 16:
			case 17:
			case 26:
			case 27:
			case 28:
				return true;
			
			default:
				return false;
		}
	}
	
	private boolean isRealType(VisuVariable v)
	{
		switch (v.getType())
		{
			// Type codes listed here are written as Double strings.
			case 6:
			case 22:
				return true;
			
			default:
				return false;
		}
	}
		
	/*
	 * If this knob references written variable, it returns its 
	 * expression, else null (for synthetic knobs)
	 */
	private Expression getValueSource()
	{
		Expression ex = null;
		
		if (exprTapVar != null && exprTapVar.length() > 0)
		{		
			// by default use the current expression as control
			ex = VisuAction.evaluate((Vector)variables.get(exprTapVar));
		}
		
		// variable reference or text expression
		if (ex != null && (ex.getType() == 2 || ex.getType() == 3))
		{
			// Only type 2 and 3 expressions count as writable; getValueName casts them to
			// VariableRef and TextExpression.
			return ex;
		}
		
		return null;
	}
	
	/*
	 * If this knob references written variable, it returns its 
	 * name, else null (for synthetic knobs)
	 */
	private String getValueName()
	{
		Expression ex = getValueSource();
		
		if (ex == null)
			return null;
		
		String varName = null;
		
		if (ex.getType() == 2)
			varName = ((VariableRef)ex).getName();
		else if (ex.getType() == 3)
			varName = ((TextExpression)ex).getName();
		
		return varName;
	}
	
	public void setFixedRange(long min, long max, long current)
	{
		// No shown call clears fixedValue again; the values are stored as given, without clamping.
		this.fixedValue = true;
		this.fixedMin = min;
		this.fixedMax = max;
		this.fixedCurrent = current;
	}
	
	public void setFixedCurrent(long current)
	{
		// Ignored until setFixedRange has run.
		if (this.fixedValue)
			this.fixedCurrent = current;
	}
}
