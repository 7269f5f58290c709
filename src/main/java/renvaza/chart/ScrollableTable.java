/*
 * Base for table widgets whose body rectangle shows a window of rows and columns, which optional
 * vertical and horizontal scroll bars move. Attributes set the row and column geometry.
 * updateLayout then derives the visible row and column counts from bodyBounds, reads the scroll
 * positions back from the bars, creates or drops bars as the content changes, and reports a moved
 * position through onScrollChanged. Mouse commands drive both the scroll bars and the dragging of
 * a column border to resize that column. Keyboard focus walks a selected row, and sendEvent turns
 * a key on that row into a mouse press or release at its centre.
 */
package renvaza.chart;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.Vector;

import renvaza.DrawContext;
import renvaza.RenvaZa;
import renvaza.loader.VisuLoader;
import renvaza.util.ElementReference;
import renvaza.util.IntBox;
import renvaza.util.StringUtil;

public abstract class ScrollableTable extends BoundedWidget
{
   public static final int FIRST_COLUMN_WIDTH = 40;
   public static final Color FACE_COLOR = new Color(212, 208, 200);
   
   /**
    * A single rectangle shared by all instances, overwritten on each drawText call.
    */
   private static Rectangle scratchRect = new Rectangle();
   
   protected boolean hasFirstColumn = false;
   protected boolean hasFirstRow = false;
   protected boolean drawSelectedFrame = false;
   protected int rowCount = 0;
   protected int rowSize = 20;
   protected int columnCount = 0;
   /**
    * Column objects in display order; columnCount is kept in step with the vector's size.
    */
   private Vector columns = new Vector();
   protected int scrollY = 0;
   protected int scrollX = 0;
   protected int visibleRowCount = 0;
   protected int visibleColumnCount = 0;
   protected ScrollBar horizontalScrollBar;
   protected ScrollBar verticalScrollBar;
   /**
    * The vertical bar as it was before the last setVerticalScrollBar call; updateLayout compares
    * it with the current bar to spot a change.
    */
   private ScrollBar previousVerticalScrollBar;
   private int selectedRow = -1;
   protected FontCache fontCache;
   protected boolean needsLayout;
   /**
    * Index of the column whose right border is being dragged, or -1 when no drag is in progress.
    */
   private int selectedColumn;
   /**
    * The x of the press that started the drag, or -1.
    */
   private int pressX;
   protected Rectangle bodyBounds;
   /**
    * Width of the dragged column at the moment of the press.
    */
   private int dragWidth;
   /**
    * Thickness in pixels of the bars that layoutScrollBars builds; 15 unless slider-size sets it.
    */
   private int sliderSize;
   
   protected Color selectionColor;
   
   /**
    * Keeps one Font per table, so drawText does not build a new Font for each string.
    */
   private class FontCache
   {
      private double cachedScaleY;
      private double cachedScaleX;
      private Font cachedFont;
      private ScrollableTable owner;

      public FontCache(ScrollableTable owner)
      {
         this.owner = owner;
      }
      
      public Font getFont()
      {
         // The cache is keyed on the vertical and horizontal scale. A change to either one rebuilds
         // the font on the next call. While both stay the same, the same Font instance is
         // returned.
         if (cachedFont == null || cachedScaleY != ColumnSpec.scaleY || cachedScaleX != ColumnSpec.scaleX)
         {
            cachedFont = owner.createFont((String)null);
            cachedScaleY = ColumnSpec.scaleY;
            cachedScaleX = ColumnSpec.scaleX;
         }
         return cachedFont;
      }
   }
   
   public ScrollableTable(DrawContext drawContext)
   {
      super(drawContext);
      this.selectionColor = new Color(220, 220, 0);
      this.needsLayout = true;
      this.fontCache = new FontCache(this);
      this.selectedColumn = -1;
      this.pressX = -1;
      this.bodyBounds = new Rectangle();
      this.dragWidth = FIRST_COLUMN_WIDTH;
      this.sliderSize = 15;
   }

   public void onScrollChanged(int previousScrollY, int previousScrollX)
   {
   }
   
   /**
    * Both getters return null outside 0..columnCount-1. The element is cast to RowRepeater here
    * and to StateValue in getCell, so a column of another type throws ClassCastException.
    */
   protected RowRepeater getColumn(int columnIndex)
   {
      if (columnIndex >= 0 && columnIndex < columnCount)
         return (RowRepeater)columns.elementAt(columnIndex);
      else
         return null;
   }
   
   protected StateValue getCell(int columnIndex)
   {
      if (columnIndex >= 0 && columnIndex < columnCount)
         return (StateValue) columns.elementAt(columnIndex);
      else
         return null;
   }

   protected void drawText(
      Graphics graphics,
      String text,
      Rectangle clipRect,
      Color textColor,
      boolean centerText,
      boolean userAlignment,
      String alignHorizontal,
      String alignVertical,
      String fontName)
   {
      // The element's alignment strings are saved here and restored at the end, so the alignment
      // chosen for this call affects only this one string.
      String oldHorizontalAlign = new String(this.textAlignHorz);
      String oldVerticalAlign = new String(this.textAlignVert);
      Shape oldClip = graphics.getClip();
      scratchRect.x = clipRect.x;
      scratchRect.y = clipRect.y;

      // The body's edges converted to screen pixels with the static ColumnSpec scale and offset.
      int clipLeft = (int) (this.bodyBounds.x * ColumnSpec.scaleX + ColumnSpec.offsetX);
      int clipTop = (int) (this.bodyBounds.y * ColumnSpec.scaleY + ColumnSpec.offsetY);
      int clipRight = (int) ((this.bodyBounds.x + this.bodyBounds.width) * ColumnSpec.scaleX + ColumnSpec.offsetX);
      int clipBottom = (int) ((this.bodyBounds.y + this.bodyBounds.height) * ColumnSpec.scaleY + ColumnSpec.offsetY);

      // The clip keeps clipRect's top-left corner and cuts its right and bottom at the body's
      // edges. Example: a cell from x 300 to 380 in a body that ends at 350 is clipped to width
      // 50.
      scratchRect.width = Math.min(clipRect.x + clipRect.width, clipRight) - scratchRect.x;
      scratchRect.height = Math.min(clipRect.y + clipRect.height, clipBottom) - scratchRect.y;

      // clipRect intersects the current clip, which is restored after drawing.
      graphics.clipRect(scratchRect.x, scratchRect.y, scratchRect.width, scratchRect.height);
      
      // User alignment overrides only the sides that are not null. Otherwise centerText centres
      // both sides, and with neither flag the element's own alignment is kept.
      if (userAlignment)
      {
         if (alignHorizontal != null)
            this.textAlignHorz = alignHorizontal;
         if (alignVertical != null)
            this.textAlignVert = alignVertical;
      }
      else if (centerText)
      {
         this.textAlignHorz = "center";
         this.textAlignVert = "center";
      }

      Color oldColor = graphics.getColor();
      graphics.setColor(textColor);
      
      // Without a named font, the per-table cache is used, so a new Font is only built when the
      // vertical or horizontal scale changes.
      if (fontName == null)
         graphics.setFont(fontCache.getFont());
      else
         graphics.setFont(createFont(fontName));
      
      Point pnt = getTextPosition(graphics, clipRect, text, this.textAlignHorz, this.textAlignVert);
      graphics.drawString(text, pnt.x, pnt.y);
      
      graphics.setColor(oldColor);
      graphics.setClip(oldClip);
      this.textAlignVert = oldVerticalAlign;
      this.textAlignHorz = oldHorizontalAlign;
   }

   @Override
   public void applyAttribute(String name, String value)
   {
      // A Boolean is true only for "true" in any case. A value that is not an integer throws
      // NumberFormatException.
      if (name.equalsIgnoreCase("has-first-column"))
      {
         hasFirstColumn = new Boolean(value).booleanValue();
      } 
      else if (name.equalsIgnoreCase("has-first-row"))
      {
         hasFirstRow = new Boolean(value).booleanValue();
      } 
      else if (name.equalsIgnoreCase("draw-selected-frame"))
      {
         drawSelectedFrame = new Boolean(value).booleanValue();
      } 
      else if (name.equalsIgnoreCase("row-count"))
      {
         rowCount = new Integer(value).intValue();
      } 
      else if (name.equalsIgnoreCase("row-size"))
      {
         rowSize = new Integer(value).intValue();
      } 
      else if (name.equalsIgnoreCase("selection-color"))
      {
         selectionColor = StringUtil.parseColor(value);
      }
      else if (name.equalsIgnoreCase("slider-size"))
      {
         sliderSize = new Integer(value).intValue();
      }
      else if (name.equalsIgnoreCase("rect"))
      {
         super.applyAttribute(name, value);
         // bodyBounds is taken from the base bounds after the superclass has parsed rect; for an
         // AlarmTable the body is one pixel shorter.
         bodyBounds = getBaseBounds().getBounds();
         if (this instanceof AlarmTable)
            bodyBounds.height--;
      } 
      else
      {
         super.applyAttribute(name, value);
      }
   }

   @Override
   public void drawElement(Graphics g, VisuLoader loader, GroupElement group, Rectangle[] clippingRectangles)
   {
      // Only the scroll bars are drawn here, plus the corner square when both bars exist; no cells
      // are drawn.
      if (verticalScrollBar != null)
         verticalScrollBar.draw(this, g);
      if (horizontalScrollBar != null)
         horizontalScrollBar.draw(this, g);
      
      if (verticalScrollBar != null && horizontalScrollBar != null) 
      {
         g.setColor(FACE_COLOR);
         // The corner square sits at the body's bottom-right: it is one vertical-bar thickness
         // wide and the horizontal-bar thickness plus 2 high. It is filled with the face colour
         // and then outlined in the frame colour.
         fillScaledRect(g, bodyBounds.x + bodyBounds.width - verticalScrollBar.getThickness() - 0 - 2, 
           bodyBounds.y + bodyBounds.height - horizontalScrollBar.getThickness() - 0  - 2, 
           verticalScrollBar.getThickness(), horizontalScrollBar.getThickness() + 0 + 2);
         g.setColor(this.frameColor);
         drawScaledRect(g, bodyBounds.x + bodyBounds.width - verticalScrollBar.getThickness() - 0 - 2, 
           bodyBounds.y + bodyBounds.height - horizontalScrollBar.getThickness() - 0 - 2, 
           verticalScrollBar.getThickness(), horizontalScrollBar.getThickness() + 0 + 2);
      }
   }

   /**
    * Adding a column also raises columnCount, which the loops over columns rely on.
    */
   protected void addColumn(TableCell column)
   {
      columns.addElement(column);
      columnCount++;
   }

   protected void updateLayout()
   {
      int oldScrollY = this.scrollY;
      int oldScrollX = this.scrollX;
      // Example: body height 100, rowSize 20 and a header row give 100/20 - 1 + 1 = 5.
      visibleRowCount = (bodyBounds.height / rowSize) - (hasFirstRow ? 1 : 0) + 1;
      // The positions are read back from the bars, so between layouts the bars hold the scroll
      // state.
      if (this.verticalScrollBar != null)
         this.scrollY = verticalScrollBar.getValue();
      if (this.horizontalScrollBar != null)
         this.scrollX = horizontalScrollBar.getValue();

      int cols = 0;
      int w = hasFirstColumn ? FIRST_COLUMN_WIDTH : 0;
      // The loop counts columns from index scrollX until their widths exceed the table width. At
      // most columnCount - scrollX columns are counted, so the visible set never runs past the
      // last column.
      while (w <= bodyBounds.width && cols < (columnCount - scrollX))
      {
         TableCell col = (TableCell)columns.elementAt(scrollX + cols);
         w += col.getWidth();
         cols++;
      }
      visibleColumnCount = cols;
      
      // The first layout, also after a slider-size attribute, lays out both bars. The needsLayout
      // flag is cleared so this happens only once.
      if (needsLayout) 
      {
         layoutScrollBars();
         needsLayout = false;
      } 
      else 
      {
         // A missing vertical bar is added once the rows reach the visible row count.
         if (rowCount >= visibleRowCount && verticalScrollBar == null)
         {
            layoutScrollBars();
         } 
         else if (verticalScrollBar != null)
         {
            // drop the vertical scroll bar once all rows fit
            if (rowCount < (visibleRowCount - ((horizontalScrollBar != null ? 1:0) * sliderSize / rowSize + 1)))
            {
               setVerticalScrollBar(null);
            }
            else
            {
               // Otherwise the existing bar is kept, and only its steps are updated to the current
               // row count.
               int maxScrollY = getMaxScrollYDefault();
               verticalScrollBar.setSteps(maxScrollY);
            }
         } 
         else 
         {
            // Without a vertical bar, a full relayout runs only right after a bar was dropped.
            // This lays out the horizontal bar again for the width the vertical bar freed, and it
            // happens once.
            if (previousVerticalScrollBar != verticalScrollBar)
            {
               layoutScrollBars();
               previousVerticalScrollBar = verticalScrollBar;
            }
         }
      }
      
      // onScrollChanged receives the old positions only when a bar's value changed since the last
      // layout.
      if (this.scrollY != oldScrollY || this.scrollX != oldScrollX)
         onScrollChanged(oldScrollY, oldScrollX);
   }

   /**
    * A vertical bar is needed when the header and rows are taller than the body. A horizontal bar
    * is needed when the first column, all column widths and any vertical bar are wider than the
    * body. The vertical test then runs again with the horizontal bar's height taken away. Example:
    * body height 100, rowSize 20, 4 rows plus a header gives 0 left over, so no vertical bar, but
    * if a 15-pixel horizontal bar is needed, 0 < 15 adds the vertical bar too.
    */
   private void layoutScrollBars()
   {
      boolean useVerticalScrollBar = false;
      boolean useHorizontalScrollBar = false;
      if (this.bodyBounds.height - (((hasFirstRow ? 1 : 0) + rowCount) * rowSize) < 0)
      {
         useVerticalScrollBar = true;
      }
      int w = hasFirstColumn ? FIRST_COLUMN_WIDTH : 0;
      for (int col = 0; col < columnCount; col++) 
      {
         TableCell tc = (TableCell)columns.elementAt(col);
         w += tc.getWidth();
      }
      if (w + (useVerticalScrollBar ? sliderSize:0) > bodyBounds.width)
      {
         useHorizontalScrollBar = true;
      }
      if (this.bodyBounds.height - (((hasFirstRow ? 1 : 0) + rowCount) * rowSize) < (useHorizontalScrollBar ? sliderSize:0))
      {
         useVerticalScrollBar = true;
      }

      // Only the horizontal bar is cleared in advance; the vertical bar changes only in the
      // branches that build one.
      horizontalScrollBar = null;
      if (useHorizontalScrollBar && useVerticalScrollBar)
      {
         Rectangle rectVScroll;
         Rectangle rectHScroll;
         // TableWidget bars are inset one more pixel on each side than the bars of other tables.
         // With both bars, each one is shortened by sliderSize so the corner square stays free.
         if (this instanceof TableWidget)
         {
            rectVScroll = new Rectangle(bodyBounds.x + bodyBounds.width - sliderSize - 1 - 1,
               bodyBounds.y + 1 + 1, sliderSize, bodyBounds.height - sliderSize - 2 * 1 - 2);
            rectHScroll = new Rectangle(bodyBounds.x + 1 + 1,
               bodyBounds.y + bodyBounds.height - sliderSize - 1 - 1, bodyBounds.width - sliderSize - 2 * 1 - 2, sliderSize);
         }
         else
         {
            rectVScroll = new Rectangle(bodyBounds.x + bodyBounds.width - sliderSize - 1,
               bodyBounds.y + 1, sliderSize, bodyBounds.height - sliderSize - 2);
            rectHScroll = new Rectangle(bodyBounds.x + 1,
               bodyBounds.y + bodyBounds.height - sliderSize - 1, bodyBounds.width - sliderSize - 1, sliderSize + 1);
         }
         // The row maximum uses the height left above the horizontal bar, and the column maximum
         // uses the width left beside the vertical bar.
         int maxScrollY = getMaxScrollY(true);
         setVerticalScrollBar(new ScrollBar(1, rectVScroll, maxScrollY, sliderSize));
         int maxScrollX = getMaxScrollXCount(true);
         horizontalScrollBar = new ScrollBar(0, rectHScroll, maxScrollX, sliderSize);
      }
      else if (useVerticalScrollBar)
      {
         Rectangle rect;
         if (this instanceof TableWidget)
         {
            rect = new Rectangle(bodyBounds.x + bodyBounds.width - sliderSize - 1 - 1,
               bodyBounds.y + 1 + 1, sliderSize, bodyBounds.height - 2 * 1 - 2);
         }
         else
         {
            rect = new Rectangle(bodyBounds.x + bodyBounds.width - sliderSize - 1,
               bodyBounds.y + 1, sliderSize, bodyBounds.height - 2);
         }
         int maxScrollY = getMaxScrollY(false);
         setVerticalScrollBar(new ScrollBar(1, rect, maxScrollY, sliderSize));
      }
      else if (useHorizontalScrollBar)
      {
         // A horizontal bar on its own spans the body width less 2 and is the same for every table
         // type.
         Rectangle rect = new Rectangle(bodyBounds.x + 1,
            bodyBounds.y + bodyBounds.height - sliderSize - 1, bodyBounds.width - 2, sliderSize + 1);
         int maxScrollX = getMaxScrollXCount(false);
         horizontalScrollBar = new ScrollBar(0, rect, maxScrollX, sliderSize);
      }
   }

   /**
    * Command 0 is a press and command 1 is a release; any other command does nothing and returns
    * false.
    */
   @Override
   public boolean handleAction(RenvaZa renvaZa, int command, int x, int y, String value)
   {
      boolean result = false;
      switch (command)
      {
         case 0:
            // A press goes only to the bar under the pointer, with event 1, while a release sends
            // event 2 to every bar that exists.
            if (verticalScrollBar != null && verticalScrollBar.contains(x, y))
            {
               result = verticalScrollBar.handleEvent(x, y, 1);
            }
            else if (horizontalScrollBar != null && horizontalScrollBar.contains(x, y))
            {
               result = horizontalScrollBar.handleEvent(x, y, 1);
            }
            {
               // Whether or not a bar took the press, a point within 2 pixels of a visible
               // column's right border starts a drag of that column and records the press x and
               // the column's current width.
               int col = columnIndexAt(x, y);
               if (col != -1)
               {
                  selectedColumn = col;
                  pressX = x;
                  TableCell tc = (TableCell)columns.elementAt(col);
                  dragWidth = tc.getWidth();
                  result = true;
               }
            }
            break;
         case 1:
            if (verticalScrollBar != null)
            {
               result = verticalScrollBar.handleEvent(x, y, 2);
            }
            if (horizontalScrollBar != null)
            {
               result = horizontalScrollBar.handleEvent(x, y, 2);
            }
            // Ending a drag clears the drag state, lays out the bars again for the new widths and
            // scrolls back to the first column.
            if (selectedColumn != -1)
            {
               selectedColumn = -1;
               pressX = -1;
               dragWidth = FIRST_COLUMN_WIDTH;
               layoutScrollBars();
               this.scrollX = 0;
               result = true;
            }
            break;
      }
      // A moved scroll bar or column border needs the table drawn again.
      if (result)
      {
         markRedraw();
         renvaZa.call();
      }
      return result;
   }
   
   /**
    * Sends event 0 to each bar under the point; unlike handleClick, it does not call renvaZa.
    */
   public boolean handleScrollBarDown(int x, int y, RenvaZa renvaZa)
   {
      boolean result = false;
      if (verticalScrollBar != null && verticalScrollBar.contains(x, y))
      {
         result = verticalScrollBar.handleEvent(x, y, 0) || result;
      }
      if (horizontalScrollBar != null && horizontalScrollBar.contains(x, y))
      {
         result = horizontalScrollBar.handleEvent(x, y, 0) || result;
      }
      return result;
   }
   
   /**
    * Sends event 3 to the bars under the point and, while a column is dragged, sets that column's
    * width from the pointer's travel.
    */
   @Override
   public boolean handleClick(int x, int y, RenvaZa renvaZa)
   {
      boolean result = false;
      if (verticalScrollBar != null && verticalScrollBar.contains(x, y))
      {
         result = verticalScrollBar.handleEvent(x, y, 3) || result;
      }
      if (horizontalScrollBar != null && horizontalScrollBar.contains(x, y))
      {
         result = horizontalScrollBar.handleEvent(x, y, 3) || result;
      }

      if (selectedColumn != -1)
      {
         TableCell tc = (TableCell)columns.elementAt(selectedColumn);
         // Example: a press at x 200 on a 60-wide column followed by a move to 230 gives 90.
         // Moving left by 60 or more gives 1, so a width never drops to 0 or below.
         tc.setWidth((x - pressX) > (-dragWidth) ? (x - pressX) + dragWidth : 1);
      }
      // The dragged thumb is shown at once.
      if (result)
         renvaZa.call();
      
      return result;
   }
   
   /**
    * Walks the visible columns from scrollX and adds their widths to the body's left edge, after
    * the first column. It returns the first column whose right border is less than 2 pixels from
    * x, with y above any horizontal bar; otherwise it returns -1.
    */
   private int columnIndexAt(int x, int y)
   {
      int epsilon = 2;
      int xpos = bodyBounds.x;
      if (hasFirstColumn)
         xpos += FIRST_COLUMN_WIDTH;
      for (int i = scrollX; i < columnCount && i < (scrollX + visibleColumnCount); i++)
      {
         xpos += ((TableCell)columns.elementAt(i)).getWidth();
         int maxHeight = bodyBounds.y + bodyBounds.height - (horizontalScrollBar != null ? sliderSize:0);
         if (Math.abs(x - xpos) < epsilon && y < maxHeight)
            return i;
      }
      return -1;
   }
   
   /**
    * col and row carry the point's x and y in and the cell out. The result is false, with both
    * left unchanged, when the point is outside the body less the bar thicknesses. row becomes the
    * body-relative row, not shifted by scrollY; for example, 45 pixels below the top with rowSize
    * 20 and a header gives 45/20 - 1 = 1. col becomes the column offset from scrollX, or -1 for
    * the first column or for a point past the visible columns.
    */
   protected boolean getCellAt(IntBox col, IntBox row)
   {
      Rectangle rect = new Rectangle(this.bodyBounds);
      if (verticalScrollBar != null)
         rect.width -= verticalScrollBar.getThickness();
      if (horizontalScrollBar != null)
         rect.height -= horizontalScrollBar.getThickness();
      if (!rect.contains(col.getValue(), row.getValue()))
         return false;

      int y = this.bodyBounds.y;
      int x = this.bodyBounds.x;

      int relX = col.getValue() - x;
      row.setValue((row.getValue() - y) / rowSize - (hasFirstRow ? 1 : 0));
      int cx;
      if (hasFirstColumn)
         cx = FIRST_COLUMN_WIDTH;
      else
         cx = ((TableCell)columns.elementAt(this.scrollX)).getWidth();
      col.setValue(-1);
      int c = 0;
      c -= hasFirstColumn ? 1 : 0;
      while (c < visibleColumnCount && c < (columnCount - this.scrollX))
      {
         if (relX < cx)
         {
            col.setValue(c);
            break;
         }
         if (this.scrollX + c + 1 < columnCount)
            cx += ((TableCell)columns.elementAt(this.scrollX + c + 1)).getWidth();
         else
            break;
         c++;
      }
      return true;
   }

   /**
    * Every change of the vertical bar goes through this method, so previousVerticalScrollBar holds
    * the bar that was replaced.
    */
   private void setVerticalScrollBar(ScrollBar scrollBar)
   {
      previousVerticalScrollBar = verticalScrollBar;
      verticalScrollBar = scrollBar;
   }

   /**
    * Focus that enters at the first element clears the row selection, so blocksFocus starts
    * stepping from -1. The continuation is always passed on as null.
    */
   @Override
   public void setSelected(boolean first, boolean last, ElementReference continuation, boolean showKeyboard)
   {
      super.setSelected(first, last, null, showKeyboard);
      if (first)
         selectedRow = -1;
   }

   /**
    * Keeps focus inside the table while the selected row moves one step; leaving either end resets
    * the row to -1 and releases focus. Example: with 3 items and row 2 selected, a forward step
    * gives 3, which is out of range, so the result is -1 and false. This applies only when there
    * are items and the table is writable.
    */
   @Override
   public boolean blocksFocus(boolean backward)
   {
      int itemCount = getItemCount();
      if (itemCount > 0 && isWritable())
      {
         if (backward)
         {
            selectedRow--;
         }
         else
         {
            selectedRow++;
         }
         if (selectedRow < 0 || selectedRow >= itemCount)
         {
            selectedRow = -1;
            return false;
         }
         super.setSelected(true, backward, null, false);
         return true;
      }
      return false;
   }

   protected abstract int getItemCount();
   
   public int getSelectedRow()
   {
      return selectedRow;
   }

   public int getRowCount()
   {
      return rowCount;
   }
   
   /**
    * Counts two button rectangles for each bar that exists, matching the part numbers used by
    * getScrollBarRect.
    */
   protected int getScrollBarsSize()
   {
      int result = 0;
      if (horizontalScrollBar != null)
         result += 2;
      if (verticalScrollBar != null)
         result += 2;
      return result;
   }

   /**
    * When a horizontal bar exists, parts 0 and 1 are its buttons and the vertical bar's buttons
    * follow as 2 and 3. Without it, 0 and 1 are the vertical bar's buttons. Parts out of range
    * give null.
    */
   protected Rectangle getScrollBarRect(int part)
   {
      if (horizontalScrollBar != null) 
      {
         if (part < 2)
         {
            return horizontalScrollBar.getButtonRect(part == 1);
         }
         else
         {
            part -= 2;
         }
      }
      if (verticalScrollBar != null)
      {
         if (part < 2)
         {
            return verticalScrollBar.getButtonRect(part == 1);
         }
      }
      return null;
   }

   protected boolean isWritable()
   {
      // Keyboard row selection follows the current visu's setting and is off when there is no
      // current visu.
      if (VisuLoader.getCurrentVisu() != null)
      {
         return VisuLoader.getCurrentVisu().isKeyboardUsageForTable();
      }
      return false;
   }

   protected abstract Rectangle getItemRect(int item);

   /**
    * Draws the focus frame around the selected row's rectangle when that rectangle is valid and
    * not empty, and around the whole element otherwise. It draws one ring per step of the
    * selection index, each ring 1 pixel further out, so an index of 3 draws rings at offsets 0, 1
    * and 2.
    */
   @Override
   public void paint(Graphics g, VisuLoader visuLoader)
   {
      Rectangle rect = getBaseBounds().getBounds();
      if (selectedRow >= 0 && selectedRow < getItemCount())
      {
         Rectangle itemRect = getItemRect(selectedRow);
         if (itemRect != null && !itemRect.isEmpty())
         {
            rect = itemRect;
         }
      }
      
      g.setColor(RenvaZa.getInstance().getSelectionColor());
      int t = RenvaZa.getInstance().getSelectionIndex();
      for (int i = 0; i < t; i++)
      {
         drawScaledRect(g, rect.x - i, rect.y - i, rect.width + 2 * i, rect.height + 2 * i);
      }
   }   
   
   /**
    * A table that is otherwise inactive still counts as active while keyboard rows can be
    * selected, so focus can reach it.
    */
   @Override
   public boolean isVisibleAndActive()
   {
      if (super.isVisibleAndActive())
         return true;
      else
         return isWritable() && getItemCount() > 0;
   }
   
   @Override
   public boolean sendEvent(boolean release, String key)
   {
      // A key on a selected row is turned into a mouse press or release at the row centre: the
      // key's press becomes mouse command 0 and its release command 1.
      if (isVisibleAndActive() && selectedRow != -1)
      {
         Rectangle rect = getItemRect(selectedRow);
         if (!rect.isEmpty()) 
         {
            // Example: a row rectangle (10, 40, 100, 20) gives the point (60, 50).
            Point mousePoint = new Point(rect.x + rect.width/2, rect.y + rect.height/2);
            handleAction(RenvaZa.getInstance(), release ? 1 : 0, mousePoint.x, mousePoint.y, key);
            return true;
         }
      }
      return false;
   }

   /**
    * Rows that fit completely, minus the header row and above any horizontal bar. Example: height
    * 100, rowSize 20, a header and a 15-pixel bar give 85/20 - 1 = 3.
    */
   private int getVisibleRowCount(boolean useHorizontalScrollBar)
   {
      int scrollerHeight = bodyBounds.height - (useHorizontalScrollBar ? sliderSize : 0);
      int recordCount = scrollerHeight / rowSize - (hasFirstRow ? 1 : 0);
      return recordCount;
   }

   /**
    * Example: 10 rows with 3 visible give 10 - 3 + 1 = 8.
    */
   private int getMaxScrollY(boolean useHorizontalScrollBar)
   {
      return rowCount - getVisibleRowCount(useHorizontalScrollBar) + 1;
   }

   private int getMaxScrollYDefault()
   {
      return getMaxScrollY(horizontalScrollBar != null);
   }

   private int getVisibleColumnCount(boolean useVerticalScrollBar)
   {
      int colsVisible = 0;
      int w = hasFirstColumn ? FIRST_COLUMN_WIDTH : 0;
      for (int col = scrollX; col < columnCount; col++) 
      {
         TableCell tc = (TableCell)columns.elementAt(col);
         w += tc.getWidth();
         if (w >= bodyBounds.width - (useVerticalScrollBar ? sliderSize : 0))
            break;
         colsVisible++;
      }
      return colsVisible;
   }

   /**
    * Finds the first start column from which all remaining columns fit strictly within the width
    * beside the vertical bar, and returns how many columns that is; the result is 0 if even the
    * last column alone does not fit. Example: width 200 with three 80-wide columns and no first
    * column: start 0 reaches 240 at the third column and stops, while start 1 fits two. That gives
    * 2, and getMaxScrollXCount then gives 3 - 2 + 1 = 2.
    */
   private int getMaxScrollX(boolean useVerticalScrollBar)
   {
      int maxCols = 0;
      for (int startCol = 0; startCol < columnCount; startCol++)
      {
         int colsVisible = 0;
         int w = hasFirstColumn ? FIRST_COLUMN_WIDTH : 0;
         int col;
         for (col = startCol; col < columnCount; col++) 
         {
            TableCell tc = (TableCell)columns.elementAt(col);
            w += tc.getWidth();
            if (w >= bodyBounds.width - (useVerticalScrollBar ? sliderSize : 0))
               break;
            colsVisible++;
         }
         if (col >= columnCount)
         {
            maxCols = colsVisible;
            break;
         }
      }
      return maxCols;
   }

   private int getMaxScrollXCount(boolean useVerticalScrollBar)
   {
      return columnCount - getMaxScrollX(useVerticalScrollBar) + 1;
   }

   private int getMaxScrollXDefault()
   {
      return getMaxScrollXCount(verticalScrollBar != null);
   }

   public SimpleElement createModel()
   {
      // Builds a SimpleElement on the same page and passes it to copyTo as a ColumnSpec.
      SimpleElement model = new SimpleElement(page);
      copyTo((ColumnSpec)model);
      return model;
   }

   /**
    * The selection colour of the element base, the applet's SELECTION colour (black by default),
    * in which the header texts are drawn; the table's own selection-color marks selected rows.
    */
   public Color getSelectionColor()
   {
      return RenvaZa.getInstance().getSelectionColor();
   }

   /**
    * The copy shares bodyBounds and the column objects with this table, because the Vector clone
    * is shallow. It gets its own font cache and has needsLayout set, so its bars are built on its
    * next layout; no scroll bars are copied.
    */
   public void copyInto(ScrollableTable component)
   {
      component.hasFirstColumn = this.hasFirstColumn;
      component.hasFirstRow = this.hasFirstRow;
      component.drawSelectedFrame = this.drawSelectedFrame;
      component.rowCount = this.rowCount;
      component.rowSize = this.rowSize;
      component.columnCount = this.columnCount;
      component.scrollY = this.scrollY;
      component.scrollX = this.scrollX;
      component.visibleRowCount = this.visibleRowCount;
      component.visibleColumnCount = this.visibleColumnCount;
      component.fontCache = new FontCache(component);
      component.needsLayout = true;
      component.bodyBounds = this.bodyBounds;
      component.columns = (Vector) this.columns.clone();
      component.selectedColumn = this.selectedColumn;
      component.pressX = this.pressX;
      component.dragWidth = this.dragWidth;
      component.sliderSize = this.sliderSize;
      component.selectedRow = this.selectedRow;
      component.selectionColor = this.selectionColor;
   }
}
