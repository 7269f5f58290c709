/*
 * Holds the font, grid-line, symbol-bar and zoom settings that chart axes share, and leaves layout
 * and drawing to subclasses. The settings arrive one attribute at a time through setProperty and
 * setExpression. Before drawing, updateFont turns fontHeight into a pixel size scaled by the
 * panel's logical-to-pixel height ratio, and it rebuilds the cached Font only when that size
 * changes. The toScreen helpers scale coordinates by the panel's logical-to-pixel ratio and shift
 * them by its offset. copyInto moves the parsed settings to another axis and builds a symbol bar
 * that matches the target's type.
 */
package renvaza.chart;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.Vector;

import renvaza.expr.VariableRef;
import renvaza.util.StringUtil;

public abstract class AxisBase
{
   protected Color fontColor;
   protected String fontName;
   protected int fontHeight;
   protected int fontWeight;
   protected int fontCharSet;
   protected boolean fontItalic;
   protected boolean fontUnderline;
   protected boolean fontStrikeOut;
   protected Font font;
   protected int fontSizePixels = 0;
   protected double labelDivisions;
   protected Dimension dimension;
   protected boolean hasSymbolBarFlag;
   protected int extraValue;
   protected int extraSize;
   protected boolean extraFlag;
   protected GridLines lineDivisions;
   protected boolean hasSymbolBar;
   protected SymbolBar symbolBar;
   protected int sampleCount;
   protected double zoomValue;
   protected VariableRef zoomExpression = null;
   protected VariableRef offsetExpression = null;
   protected Rectangle bounds;
   
   private boolean lineToggled = false;
   
   public AxisBase()
   {
      // A ZoomState subclass gets grid lines built with true and every other axis gets them built
      // with false, before any attribute is applied.
      if (this instanceof ZoomState)
         lineDivisions = new GridLines(true);
      else
         lineDivisions = new GridLines(false);
      // Defaults are 1000 samples, zoom 0 and empty bounds; font stays null, so the first
      // updateFont call always builds a font.
      sampleCount = 1000;
      zoomValue = 0;
      bounds = new Rectangle(0, 0, 0, 0);
      dimension = new Dimension();
      font = null;
   }
   
   protected Rectangle toScreenRect(GraphPanel panel, int x, int y, int width, int height)
   {
       int x2 = ColumnSpec.roundHalfAway(x * panel.getLogicalWidth() / panel.getPixelWidth() + panel.getOffsetX());
       int y2 = ColumnSpec.roundHalfAway(y * panel.getLogicalHeight() / panel.getPixelHeight() + panel.getOffsetY());
       int x3 = ColumnSpec.roundHalfAway((x + width) * panel.getLogicalWidth() / panel.getPixelWidth() + panel.getOffsetX());
       int y3 = ColumnSpec.roundHalfAway((y + height) * panel.getLogicalHeight() / panel.getPixelHeight() + panel.getOffsetY());
       // Both corners are converted and rounded separately, and the width and height are their
       // difference, so two rectangles that touch in pixels also touch after conversion.
       return new Rectangle(x2, y2, x3 - x2, y3 - y2);
   }
   
   protected int toScreenX(GraphPanel panel, int x)
   {
       return ColumnSpec.roundHalfAway(x * panel.getLogicalWidth() / panel.getPixelWidth() + panel.getOffsetX());
   }

   protected int toScreenY(GraphPanel panel, int y)
   {
       return ColumnSpec.roundHalfAway(y * panel.getLogicalHeight() / panel.getPixelHeight() + panel.getOffsetY());
   }

   public SymbolBar getSymbolBar()
   {
      return symbolBar;
   }
   
   public Dimension getDimension()
   {
      return dimension;
   }
   
   public int getSampleCount()
   {
      return sampleCount;
   }
   
   public void setSampleCount(int count)
   {
      sampleCount = count;
   }

   public void toggleLine(String nameAttribute)
   {
      // Only the name "line" flips the flag, and a second call flips it back.
      if (nameAttribute.equalsIgnoreCase("line"))
         lineToggled = !lineToggled;
   }
   
   public void setProperty(String nameAttribute, String value)
   {
      if (nameAttribute.equalsIgnoreCase("font-color"))
          fontColor = StringUtil.parseColor(value);
       else if (nameAttribute.equalsIgnoreCase("font-name"))
          fontName = value;
       else if (nameAttribute.equalsIgnoreCase("font-height"))
       {
          // A value that is not an integer throws NumberFormatException out of this method. A
          // height of 0 becomes 11, and a negative height is made positive, so -13 gives 13.
          fontHeight = new Integer(value);
          if (fontHeight == 0)
             fontHeight = 11;
          if (fontHeight < 0)
             fontHeight = Math.abs(fontHeight);
       }
       else if (nameAttribute.equalsIgnoreCase("font-weight"))
          fontWeight = new Integer(value);
       else if (nameAttribute.equalsIgnoreCase("font-char-set"))
          fontCharSet = new Integer(value);
       else if (nameAttribute.equalsIgnoreCase("font-italic"))
          fontItalic = new Boolean(value);
       else if (nameAttribute.equalsIgnoreCase("font-underline"))
          fontUnderline = new Boolean(value);
       else if (nameAttribute.equalsIgnoreCase("font-strike-out"))
          fontStrikeOut = new Boolean(value);
       else if (nameAttribute.equalsIgnoreCase("label-divisions"))
          labelDivisions = new Double(value);
       else if (nameAttribute.equalsIgnoreCase("line-divisions"))
       {
          lineDivisions.applyAttribute(nameAttribute, value);
       }
       else if (nameAttribute.equalsIgnoreCase("has-symbol-bar"))
       {
          // Each has-symbol-bar attribute builds a new SymbolBar, even when the value is false:
          // with 0 for a ScaleAxis and with 1 otherwise.
          hasSymbolBar = new Boolean(value);
          if (this instanceof ScaleAxis)
             symbolBar = new SymbolBar(0);
          else
             symbolBar = new SymbolBar(1);
       }
     else if (nameAttribute.equalsIgnoreCase("line"))
         lineToggled = !lineToggled;
      // While the flag is on, every attribute, including the one handled just above, is also
      // passed to the grid lines.
      if (lineToggled)
         lineDivisions.applyAttribute(nameAttribute, value);
    }

   public void setExpression(String nameAttribute, Vector expressionTokens)
   {
      // Only a single token that is a VariableRef is accepted; anything else prints a message and
      // leaves both expressions unchanged.
      if (expressionTokens.size() != 1)
      {
         System.out.println("Axis variable error");
         return;
      }
      if (!(expressionTokens.elementAt(0) instanceof VariableRef))
      {
         System.out.println("Axis variable error");
         return;
      }
      // Attribute names other than these two are ignored.
      if (nameAttribute.equalsIgnoreCase("expr-trend-zoom"))
          zoomExpression = (VariableRef)expressionTokens.elementAt(0);
      else if (nameAttribute.equalsIgnoreCase("expr-trend-offset"))
          offsetExpression = (VariableRef)expressionTokens.elementAt(0);
   }

   public boolean hasSymbolBar()
   {
      return hasSymbolBar;
   }
   
   public Font createFont()
   {
      int fontStyle = 0;
      // A null or empty name is replaced by Arial and stored, so later calls keep Arial. Only
      // weight 700 gives bold; underline, strike-out and char set have no effect on the AWT font.
      if (fontName == null || fontName.length() == 0)
         fontName = "Arial";
      if (fontWeight == 700)
         fontStyle |= Font.BOLD;
      if (fontItalic)
         fontStyle |= Font.ITALIC;
      // fontSizePixels stays 0 until updateFont has run.
      return new Font(fontName, fontStyle, fontSizePixels);
   }

   public void updateFont(Graphics g, StepController stepControler, GraphPanel graphPanel)
   {
      // Example: fontHeight 12 with a logical height twice the pixel height gives ceil(12 * 2 *
      // 0.9) = ceil(21.6) = 22.
      int sw = (int)Math.ceil(Math.abs(fontHeight) * 
         (graphPanel.getLogicalHeight() / graphPanel.getPixelHeight()) * 0.9);
      // The Font is rebuilt only on the first call or when the size changes; the Graphics and the
      // step controller are not used for this.
      if (font == null || fontSizePixels != sw)
      {
         fontSizePixels = (int)Math.ceil(Math.abs(fontHeight) * 
            (graphPanel.getLogicalHeight() / graphPanel.getPixelHeight()) * 0.9);
         font = createFont();
      }
   }
   
   protected abstract void layout(GraphPanel panel, Rectangle rect);
   
   public abstract void draw(Graphics g, GraphPanel graphPanel, Rectangle rect);

   public abstract void drawLabels(Graphics g, GraphPanel graphPanel);

   protected abstract void drawGrid(Graphics g, GraphPanel graphPanel);
   
   /**
    * By default only the labels are drawn.
    */
   public void paint(Graphics g, GraphPanel graphPanel)
   {
      drawLabels(g, graphPanel);
   }

   protected void copyInto(AxisBase axis)
   {
      axis.fontColor = fontColor;
      axis.fontName = fontName;
      axis.fontHeight = fontHeight;
      axis.fontWeight = fontWeight;
      axis.fontCharSet = fontCharSet;
      axis.fontItalic = fontItalic;
      axis.fontUnderline = fontUnderline;
      axis.fontStrikeOut = fontStrikeOut;
      axis.labelDivisions = labelDivisions;
      axis.hasSymbolBarFlag = hasSymbolBarFlag;
      axis.extraValue = extraValue;
      axis.extraSize = extraSize;
      // The target gets a new symbol bar, chosen by the target's class rather than by this axis's
      // class. When this axis has no symbol bar, the target's bar and flag keep their old values.
      if (hasSymbolBar)
      {
         axis.hasSymbolBar = hasSymbolBar;
         if (axis instanceof ScaleAxis)
            axis.symbolBar = new SymbolBar(0);
         else
            axis.symbolBar = new SymbolBar(1);
      }
      // The grid-line settings go into the GridLines object that the target's constructor already
      // created.
      if (lineDivisions != null)
         lineDivisions.copyTo(axis.lineDivisions);
   }
}
