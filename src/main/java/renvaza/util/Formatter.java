package renvaza.util;

import java.math.BigDecimal;

/**
	 * format des dates selon model:
	 * <br>
	 * <br>
	 * %f nombre monetair
	 * <br>
	 * %d, %i int signe
	 * <br>
	 * %c caractere : char
	 * <br>
	 * %x,%X hexa     : int /short /etc
	 * <br>
	 * %o octal
	 * <br>
	 * %e %E  exposant  double
	 * <br>
	 * %g %G  general  double
	 * <br>
	 * %u decimal non signe
	 *
	 */
public class Formatter
{
  public static final int FLAG_NONE         = 0;
  /** Oppose of padding, pads the field value to the right */
  public static final int FLAG_LEFT_JUSTIFY = 1;
  /** Alternate formatting in force. */
  public static final int FLAG_ALTERNATE    = 2;
  /** Display positive numbers with a plus sign. */
  public static final int FLAG_PLUS         = 4;
  /** Display positive numbers with a space in front. */
  public static final int FLAG_SPACE        = 8;
  /** Pad field with zeros */
  public static final int FLAG_ZERO_PAD     = 0x10;

  /** Include a thousands separator for numeric types. */
  public static final int FLAG_GROUPING     = 0x20;




  /**
   * Returns the string formatted according to the specified conversion, width,
   * and precision.
   * 
   * @param conversion
   *          The character specifying the type of conversion to be used.
   * @param width
   *          The width.
   * @param precision
   *          The precision.
   * @param flags
   *          A combination of the FLAG_ constants.
   * @param argument
   *          The argument to be formatted. Can be null.
   * @return The formatted string.
   * 
   * @throws RuntimeException
   *           If the conversion is not supported.
   */
  public static String formatValue(char conversion, int width, int precision,
      int flags, Object argument)
  {
    // The trailing -1 is the pos argument, which the constructor does not store.
    return new Formatter(conversion, width, precision, flags, -1)
        .format(argument);
  }


  private final char conversion;

  private final int width;

  private final int precision;

  private int flags = FLAG_NONE;

  /**
   * Integer.MIN_VALUE marks a width or precision that was not given; the converters test only for
   * that value.
   */
  Formatter(char conversion, int width, int precision, int flags, int pos)
  {
    this.conversion = conversion;
    this.width = width;
    this.precision = precision;
    this.flags = flags;
  }

  /**
   * Formats the passed in argument, according to the conversion type, flags,
   * width and precision previously specified.
   * 
   * @param argument
   *          The argument to be formatted.
   * @return The formatted string.
   */
  public String format(Object argument)
  {
    Converter converter = null;
    // Each converter builds a java.util.Formatter pattern and passes it to String.format. An
    // argument of a type the converter does not accept yields an empty string, not an exception.
    switch (conversion)
    {
    case 'c': /* Formatted character output. */
      converter = new CharFormatter();
      break;
    case 'd': ;
    case 'i': /* Decimal integer. */
      // Decimal integers drop the precision, so a given precision never reaches the pattern.
      converter = new NumericFormatter("d", isAlternateForm(), width,
          Integer.MIN_VALUE, isLeftJustified(), (flags & FLAG_PLUS) != 0,
          (flags & FLAG_SPACE) != 0, getPadChar(), flags);
      break;
    case 'e':
    case 'E':    
    case 'g':
    case 'G':
      converter = new NumericFormatter(new Character(conversion).toString(), isAlternateForm(), width,
              precision, isLeftJustified(), (flags & FLAG_PLUS) != 0, (flags & FLAG_SPACE) != 0,
              getPadChar(), flags);
      break;
    case 'f': /* Formatted float. */
    	converter = new NumericFormatter(
              "f", isAlternateForm(), width,
              precision, isLeftJustified(), (flags & FLAG_PLUS) != 0, (flags & FLAG_SPACE) != 0,
              getPadChar(), flags);
      break;
    case 'o': /* Formatted octal. */
      converter = new OctalFormatter("o", isAlternateForm(), width,
              Integer.MIN_VALUE, isLeftJustified(), getPadChar());
      break;
    case 'u': /* Decimal non-negative integer. */
      converter = new UnsignedFormatter("d", isAlternateForm(), width,
              Integer.MIN_VALUE, isLeftJustified(), getPadChar(), flags);
      break;

    case 'x': ;
    case 'X': /* Formatted hexadecimal. */
        converter = new HexFormatter(new Character(conversion).toString(), isAlternateForm(), width,
                precision, isLeftJustified(), getPadChar());
        break;

    default: 
      // Any conversion not listed, such as 's', ends here.
      throw new RuntimeException("%" + conversion
          + " formatting is not implmented!");      
    }
    return converter.convert(argument);
  }

  private boolean isLeftJustified()
  {
    return (flags & FLAG_LEFT_JUSTIFY) != 0;
  }

  private boolean isAlternateForm()
  {
    return (flags & FLAG_ALTERNATE) != 0;
  }

  private char getPadChar()
  {
    return ((flags & FLAG_ZERO_PAD) != 0 ? '0' : ' ');
  }

  /**
 * Formats unsigned values for the conversion 'u'. Integer, Short and Long
 * arguments are masked to their low 32 bits before formatting.
 */
private static class UnsignedFormatter extends NumericFormatter
{

  public UnsignedFormatter(String specifier, boolean alternate, int width,
          int precision, boolean leftJustify, char padChar, int flags)
  {
    // Plus and space are always off for unsigned output.
    super(specifier, alternate, width, precision, leftJustify, false, false,
            padChar, flags);
  }

  public String convert(Object argument)
  {
    return super.convert(toUnsigned(argument));
  }

  /**
   * Converts Integer, Short and Long arguments to Long values masked to 32 bits.
   * 
   * @param argument
   * @return the masked value, or the argument itself for other types
   */
  private static Object toUnsigned(Object argument)
  {
    // Integer -1 and Short -1 both become 4294967295, because the Short is sign-extended to int
    // before masking. Long 4294967301 becomes 5. Byte and floating-point arguments pass through
    // unchanged.
    if (argument instanceof Integer)
    {
      long unsignedInt = ((Integer) argument).intValue() & 0xFFFFFFFFl;
      return new Long(unsignedInt);
    }
    else if (argument instanceof Short)
    {
      long unsignedShort = ((Short) argument).intValue() & 0xFFFFFFFFl;
      return new Long(unsignedShort);
    }
    else if (argument instanceof Long)
    {
      long unsignedLong = ((Long) argument).longValue() & 0xFFFFFFFFl;
      return new Long(unsignedLong);
    }
    else
    {
      return argument;
    }
  }
}

/**
 * Formats numeric objects for the decimal, float, exponent and general
 * conversions.
 */
private static class NumericFormatter extends FormatSpec
{

  private final boolean plus;

  private int flags = FLAG_NONE;

  public NumericFormatter(String specifier, boolean alternate, int width,
          int precision, boolean leftJustify, boolean plus, boolean space,
          char padChar, int flags)
  {
    super(specifier, alternate, width, precision, leftJustify, padChar);
    this.plus = plus;
    this.flags = flags;
  }

  public String convert(Object argument)
  {
    String result = "";
    if (isNumeric(argument))
    {
      // decimal conversion only for integral arguments
      if ("d".equals(specifier) && !isIntegral(argument))
      {
        return result;
      }
        StringBuffer converted = new StringBuffer();
        // flags
        converted.append('%');
        
        // Flags follow java.util.Formatter syntax. '-' and '0' each need a width, and
        // String.format throws if either is set without one, or if both are set together.
        if((flags & FLAG_GROUPING) != 0)
        	converted.append(',');
        
        if (leftJustify)
        {
          converted.append('-');
        }
        if (plus)
        {
          converted.append('+');
        }
        if (' ' != padChar)
        {
          converted.append(padChar);
        }
        
        // width
        if (Integer.MIN_VALUE == width)
        {
          // A width of 1 never pads, so only the precision takes effect. For example, precision 2
          // alone gives "%1.2f".
          if (Integer.MIN_VALUE != precision)
          {
            converted.append('1');
          }
        }
        else
        {
            converted.append(width);
        }
        // precision
        if (Integer.MIN_VALUE != precision)
        {
          converted.append('.').append(precision);
        }
        // For example, width 8, precision 2, zero padding and 'f' give "%08.2f", so 3.14159 prints
        // as "00003.14".
        converted.append(specifier);
        //convert integral arguments to doubles for the float, exponent and general conversions
        if (!"d".equals(specifier) && isIntegral(argument))
        {
          argument = new Double(((Number) argument).doubleValue());
        }
        //now get the formatted string.
        result = String.format(converted.toString(), argument);
    }
    return result;
  }

}

/**
 * Formats octal numeric arguments.
 */
private static class OctalFormatter extends FormatSpec
{

  public OctalFormatter(String specifier, boolean alternate, int width,
          int precision, boolean leftJustify, char padChar)
  {
    super(specifier, alternate, width, precision, leftJustify, padChar);
  }

  public String convert(Object argument)
  {
    String result = "";
    // isNumeric also accepts Float, Double and BigDecimal, which String.format rejects for %o and
    // %x by throwing.
    if (isNumeric(argument))
    {
      StringBuffer converted = new StringBuffer();
      // flags
      converted.append('%');
      
      
      // '#' prefixes octal output with 0, so 8 prints as "010".
      if (alternate)
      {
          converted.append('#');
      }
      if (leftJustify)
      {
          converted.append('-');
      }
      if (' ' != padChar)
      {
          converted.append(padChar);
      }
      
      // width
      if (Integer.MIN_VALUE != width)
      {
          converted.append(width);
      }
      // precision
      if (Integer.MIN_VALUE != precision)
      {
          converted.append('.').append(precision);
      }
      converted.append(specifier);

      //now get the formatted string.
      result = String.format(converted.toString(), argument);
    }
    return result;
  }

}

/**
 * Formats hexadecimal numeric arguments.
 */
private static class HexFormatter extends FormatSpec
{


  public HexFormatter(String specifier, boolean alternate, int width,
          int precision, boolean leftJustify, char padChar)
  {
    super(specifier, alternate, width, precision, leftJustify, padChar);
  }

  public String convert(Object argument)
  {
    String result = "";
    if (isNumeric(argument))
    {
      StringBuffer converted = new StringBuffer();
      // flags
      converted.append('%');
      
      
      // '#' prefixes hex output with 0x, so 255 under "%#x" prints "0xff".
      if (alternate)
      {
          converted.append('#');
      }
      if (leftJustify)
      {
          converted.append('-');
      }
      if (' ' != padChar)
      {
          converted.append(padChar);
      }
      
      // width
      if (Integer.MIN_VALUE != width)
      {
          converted.append(width);
      }
      // precision is written as zero padded width when no width is given
      else if (Integer.MIN_VALUE != precision)
      {
          converted.append('0').append(precision);
      }
      converted.append(specifier);

      //now get the formatted string.
      result = String.format(converted.toString(), argument);
    }
    return result;
  }

}

/**
 * Holds the formatting parameters shared by the numeric converters.
 */
private static abstract class FormatSpec extends Converter
{
  protected String specifier;
  protected boolean alternate;
  protected int width;
  protected int precision;
  protected boolean leftJustify;
  protected char padChar;

  protected FormatSpec(String specifier, boolean alternate, int width,
          int precision, boolean leftJustify, char padChar)
  {
    super();
    this.specifier = specifier;
    this.alternate = alternate;
    this.width = width;
    this.precision = precision;
    this.leftJustify = leftJustify;
    this.padChar = padChar;
  }

}

/**
 * Formats char arguments. Numeric arguments are converted to their char value,
 * strings yield their first character.
 */
private static class CharFormatter extends Converter
{

  private CharFormatter()
  {
    super();
  }

  public String convert(Object argument)
  {
    // Numeric arguments are narrowed to a 16-bit char. null and empty strings give "".
    if (isNumeric(argument))
    {
      return String.valueOf(toChar(argument));
    }
    else if (argument instanceof Character)
    {
      return ((Character) argument).toString();
    }
    else if (argument instanceof String
            && ((String) argument).length() > 0)
    {
      return String.valueOf(((String) argument).charAt(0));
    }
    return "";
  }


  /**
   * Returns the char value of the given argument.
   */
  protected static char toChar(Object argument)
  {
    // Floating-point values are rounded first, so 65.6 becomes char 66. Wider integers keep only
    // their low 16 bits, so 65601 becomes 65.
    char c = 0;
    if (argument instanceof Byte)
    {
      c = (char) ((Byte) argument).byteValue();
    }
    else if (argument instanceof Short)
    {
      c = (char) ((Short) argument).shortValue();
    }
    else if (argument instanceof Integer)
    {
      c = (char) ((Integer) argument).intValue();
    }
    else if (argument instanceof Long)
    {
      c = (char) ((Long) argument).longValue();
    }
    else if (argument instanceof Float)
    {
      Float a = ((Float) argument);
      c = (char) Math.round(a.floatValue());
  }
  else if (argument instanceof Double)
  {
    Double a = ((Double) argument);
    c = (char) Math.round(a.doubleValue());
  }
    else if (argument instanceof BigDecimal)
    {
      BigDecimal a = ((BigDecimal) argument);
      c = (char) Math.round(a.doubleValue());
    }

    return c;
  }
}

/**
 * Base class of the converters, with type tests for the arguments.
 */
private static abstract class Converter
{
  /**
   * Formats the specified argument and returns the formatted string.
   * 
   * @param argument
   *          An argument.
   * @return The formatted result.
   */
  public abstract String convert(Object argument);

  /**
   * Tests if the argument is an instance of {@link java.lang.Byte},
   * {@link java.lang.Short}, {@link java.lang.Integer}, {@link java.lang.Long},
   * {@link java.lang.Float}, {@link java.lang.Double} or
   * {@link java.math.BigDecimal}.
   */
  protected static boolean isNumeric(Object argument)
  {
    // null fails both tests, so a null argument formats as "" in every converter.
    return isIntegral(argument) || argument instanceof Float
            || argument instanceof Double
            || argument instanceof BigDecimal;
  }

  /**
   * Tests if the argument is a integral (whole number) object, i.e. it is an
   * instance of {@link java.lang.Byte}, {@link java.lang.Short},
   * {@link java.lang.Integer} or {@link java.lang.Long}.
   */
  protected static boolean isIntegral(Object argument)
  {
    return argument instanceof Byte || argument instanceof Short
            || argument instanceof Integer || argument instanceof Long;
  }

}
}
