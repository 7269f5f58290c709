package renvaza.util;

import java.awt.Rectangle;
import java.io.Serializable;

/**
 * Two-dimensional constraints object: position and size of a component.
 */
public class XYConstraints implements Cloneable, Serializable
{
   /**
    * x position
    */
  int x;
  /**
    * y position
    */
   int y;

   /**
    * width of c
    */
   int width;

   /**
    * height of c
    */
   int height;

// ---- constructor ---------------------------------------------------------------------

   /**
    * Construct <code>XYConstraints</code> at the origin with size 0.
    */
   public XYConstraints()
   {
      this(0, 0, 0, 0);
   }

   /**
    * Construct <code>XYConstraints</code> with the given position and size.
    *
    * @param x x position
    * @param y y position
    * @param width width
    * @param height height
    */
   public XYConstraints(int x, int y, int width, int height)
   {
      this.x = x;
      this.y= y;
      this.width = width;
      this.height = height;
   }

   /**
    * Construct <code>XYConstraints</code> with position and size of Rectangle r.
    *
    * @param r <code>Rectangle</code> whose bounds will be used.
    */
   public XYConstraints(Rectangle r)
   {
      // The values are copied, so later changes to r do not affect these constraints.
      x = r.x;
      y = r.y;
      width = r.width;
      height = r.height;
   }



// ---- accessor methods ----------------------------------------------------------------
   /**
    * Get x position.
    *
    * @return <code>int</code> value.
    */
   public int getX() {
      return x;
   }

   public void setX(int x1) {
      this.x = x1;
   }

   /**
    * Get y position.
    *
    * @return <code>int</code> value.
    */
   public int getY() {
      return y;
   }

   public void setY(int y1) {
      this.y = y1;
   }

   /**
    * Get width.
    *
    * @return <code>int</code> value.
    */
   public int getWidth() {
      return width;
   }

   public void setWidth(int x2) {
      this.width = x2;
   }

   /**
    * Get height.
    *
    * @return <code>int</code> value.
    */
   public int getHeight() {
      return height;
   }

   public void setHeight(int y2) {
      this.height = y2;
   }


// ---- utility methods -----------------------------------------------------------------

   /**
    * Get hash code for <code>XYConstraints</code>.
    *
    * @return <code>int</code> hash code.
    */
   public int hashCode() {
      // Equal constraints give equal hashes. For example, (1,2,3,4) gives 1 ^ 74 ^ 129 ^ 188 =
      // 118.
      return x ^ y*37 ^ width*43 ^ height*47;
   }

   /**
    * Test two <code>XYConstraints</code> objects for equality.
    *
    * @return <code>true</code> if they have the same position and size otherwise
    *     returns <code>false</code>.
    */
   public boolean equals(Object obj)
   {
      // instanceof lets a subclass instance with the same four values compare equal, while null
      // gives false.
      if (obj instanceof XYConstraints)
      {
         XYConstraints c    = (XYConstraints) obj;
         if(c.x == this.x &&
            c.y == this.y &&
            c.width == this.width &&
            c.height == this.height)
         {
            return true;
         }
      }
      return false;
   }

   /**
    * Make a copy of <code>XYConstraints</code>.
    */
   public Object clone()
   {
      // The copy is built directly, not via super.clone, so it is always a plain XYConstraints
      // even when called on a subclass.
      return new XYConstraints(x, y, width, height);

   }

   /**
    * Represent <code>XYConstraints</code> as a string.
    *
    * @return <code>String</code> representation of XYConstraints.
    */
   public String toString()
   {
      return "XYConstraints[" + x + "," + y + ","+width+","+height+"]";
   }

}
