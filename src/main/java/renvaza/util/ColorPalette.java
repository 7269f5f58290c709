/*
 * Builds two arrays of shades of one color by changing only its lightness. rgbToHsl stores the
 * color's hue, saturation and lightness, each on a 0 to 255 scale, in the shared fields. The
 * constructor loop reads those fields and turns each new lightness back into a Color through
 * hslToRgb and hueToRgb. The getters only index the finished arrays, so an index outside 0 to
 * count-1 throws ArrayIndexOutOfBoundsException.
 */
package renvaza.util;

import java.awt.Color;

public class ColorPalette {
  private Color lightColors[];
  private Color darkColors[];
  private int count;

  int hue, saturation, lightness;
  
  public ColorPalette(int numColors, Color origColor, boolean full_range) {
    lightColors = new Color[numColors];
    darkColors = new Color[numColors];
    count = numColors;
    int incrColor = 0;
    rgbToHsl(origColor);
    // The dark set rises from the original lightness by incrColor in total, halfway to 256 by
    // default or all the way with full_range. E.g. lightness 100 and 4 colors give incrColor 78
    // and lightnesses 119, 139, 158, 178, stored in reverse so index 0 is the lightest.
    incrColor = (128 - lightness/2);
    if (full_range) {
      incrColor = (256 - lightness);
    }
    for (int i = 0; i < numColors; i++) {
      int lig = round(lightness + (i+1) * incrColor / numColors);
      // A computed 0 becomes 255. With full_range the last step is always exactly 256, and
      // hslToRgb caps each channel at 255.
      if (lig == 0) {
        lig = 255;
      }
      darkColors[numColors - i - 1] = toRgb(hue, saturation, lig);
      // Light shades run from a third of the lightness toward it, e.g. lightness 100 and 4 colors
      // give 33, 49, 66, 83.
      lig = round(lightness/3 + 2*i*lightness/(3*numColors));
      lightColors[i] = toRgb(hue, saturation, lig);
    }
  }
  
  public int getCount() {
    return count;
  }
  
  public Color getLightColor(int index) {
    return lightColors[index];
  }
  
  public Color getDarkColor(int index) {
    return darkColors[index];
  }
  
  private Color toRgb(int hue, int saturation, int lightness) {
    return hslToRgb(hue, saturation, lightness);
  }
  
  /**
   * Transforms a color in rgb form to hsl form and stores the result in the fields hue, saturation and lightness.
   * @param color the rgb color.
   */
  private void rgbToHsl(Color color) {
    float r, g, b, h = 0, s, l;
    float min, max;
    float delta;
    float var_r, var_g, var_b;
    
    b = (float)color.getBlue()/255;
    g = (float)color.getGreen()/255;
    r = (float)color.getRed()/255;
    min = Math.min(Math.min(b, g), r);
    max = Math.max(Math.max(b, g), r);
    delta = max - min;
    l = (min + max)/2;
    if (delta == 0) {  //gray
      h = 0;
      s = 0;
    }
    else  { //chromatic data...   Note, delta is non zero! 
      if ( l < 0.5 ) {
        s = delta / ( max + min );
      }
      else {
        s = delta / ( 2 - max - min );
      }
      var_r = ( ( ( max - r ) / 6 ) + ( delta / 2 ) ) / delta;
      var_g = ( ( ( max - g ) / 6 ) + ( delta / 2 ) ) / delta;
      var_b = ( ( ( max - b ) / 6 ) + ( delta / 2 ) ) / delta;
      // Blue is tested first here, and hslToRgb passes its channels to Color as (blue, green,
      // red); the two conversions mirror each other and must be changed together.
      if ( b == max ) {
        h = var_r - var_g;
      }
      else if ( g == max ) {
        h = 0.33333334f + var_b - var_r;
      }
      else if ( r == max ) {
        h = 0.6666667f + var_g - var_b;
      }
      if (h < 0) {
        h = h + 1;
      }
      if ( h > 1 ) {
        h = h - 1;
      }
    }
    hue = round(h*255);
    saturation = round(s*255);
    lightness = round(l*255);
  }
  
  private Color hslToRgb(int hue, int saturation, int lightness) {
    float var_1, var_2;
    float h = (float)hue/255f;
    float s = (float)saturation/255;
    float l = (float)lightness/255;
    int red, green, blue;

    if (saturation == 0) {   //gray
      red = lightness;
      green = lightness;
      blue = lightness;
    }
    else  {
      if (l < 0.5) {
        var_2 = ( l * (1 + s) );
      }
      else {
        var_2 = ( ( l + s ) - ( s * l ) );
      }
      var_1 = 2 * l - var_2;
      red = round(255*hueToRgb(var_1, var_2, h + 0.33333334f));
      green = round(255*(hueToRgb( var_1, var_2, h)));
      blue = round(255*(hueToRgb( var_1, var_2, h - 0.33333334f)));
    }

    if (blue > 255) {
    	blue = 255;
    }
    if (green > 255) {
    	green = 255;
    }
    if (red > 255) {
    	red = 255;
    }
    
    return new Color(blue, green, red); 
  }

  /**
   * Wraps vH into 0 to 1 once, then interpolates from var_1 to var_2 over the first sixth, holds
   * var_2 up to one half, falls back toward var_1 up to two thirds, and returns var_1 beyond.
   */
  private float hueToRgb(float var_1, float var_2, float vH) {
    float h = vH;
    if (h < 0 ) {
      h++;
    }
    if (h > 1 ) {
      h--;
    }
    if (6*h < 1) {
      return var_1 + (var_2 - var_1) * 6 * h;
    }
    if (2*h < 1) {
      return var_2;
    }
    if (3*h < 2) {
      return var_1 + (var_2 - var_1) * (0.6666667f - h) * 6;
    }
    return var_1;
  }
  
  /**
   * Adds 0.5 and truncates, so 2.5 becomes 3 and 2.4 becomes 2.
   */
  private int round(float val) {
    return (int)(val + 0.5);
  }
}
