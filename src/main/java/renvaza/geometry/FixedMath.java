package renvaza.geometry;

/**
 * Class providing some conversion operations between fixed point numbers and
 * the built-in integer, double and floating point data types.
 */
public class FixedMath {
  /**
   * Six fraction bits give a resolution of 1/64; a 32-bit int then holds whole values up to about
   * plus or minus 33 million.
   */
  static int FRACTION_BITS = 6;
  /**
   * For 6 bits this mask is 63 and selects the fraction part.
   */
  static int FRACTION_MASK = (1 << FRACTION_BITS) - 1;
  static double UNIT = 1.0 / (1 << FRACTION_BITS);

  public static int fromInt(int value) {
    return value << FRACTION_BITS;
  }

  public static int toFixed(double value) {
    return (int)(value * (1<<FRACTION_BITS));
  }

  /**
   * Average two fixed point numbers represented by integers.
   *     
   * @param  a the first fixed point integer.
   * @param  b the second fixed point integer.
   * @return the fixed point number representing the average of the input numbers
   */
  public static int average(int a, int b) {
    // The sum can overflow for values beyond half of the int range; the shift floors, so
    // average(1, 2) is 1 and average(-1, -2) is -2.
    return (a + b) >> 1;
  }

  public static int lerp(int a, int b, double t) {
    return (int)(((1-t)*toDouble(a)+t*toDouble(b))*(1<<FRACTION_BITS));
  }
  
  public static int toInt(int value) {
    // Floors toward negative infinity rather than truncating, so -32 raw (-0.5) gives -1.
    return value >> FRACTION_BITS;
  }
  
  public static double toDouble(int value) {
    return (double)value/(1<<FRACTION_BITS);
  }

  public static float toFloat(int value) {
    return (float)value/(1<<FRACTION_BITS);
  }

  public static String toText(int value) {
    return Double.toString(toDouble(value));
  }

  FixedMath() {
  }

}
