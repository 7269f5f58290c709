package renvaza;

import java.awt.image.BufferedImage;

import org.junit.Test;

/**
 * Job 2: an applet parameter that cannot be read leaves the start visualisation unloaded, and the
 * applet says so instead of showing that it is still loading.
 */
public class StartAppletTest {

  @Test
  public void aBadParameterShowsThatTheStartVisuCouldNotBeLoaded() throws Exception {
    PlcFixture plc = new PlcFixture();
    plc.write("plc_visu.xml", PlcFixture.page("plc_visu", "400,300", ""));
    plc.startServer();
    // "two" is not a number, so the start visualisation is never loaded.
    plc.launchApplet("WIDTH=500", "HEIGHT=400", "ERRORSENSITIVITY=two");
    PlcFixture.waitFor("applet shown", () -> RenvaZa.getInstance() != null && RenvaZa.getInstance().isShowing(), 15000);
    // "The visualization PLC_VISU" is drawn from y 290 up, above the line "could not be loaded ..."
    PlcFixture.waitUntil("first line of the message", () -> drawnIn(PlcFixture.screen(), 270, 292), 5000);
  }

  /** Whether anything but white shows between x 55 and 300 in those rows. */
  static boolean drawnIn(BufferedImage s, int top, int bottom) {
    // Checks rows top to bottom - 1 and columns 55 to 299. Alpha is masked off, so any non-white
    // colour counts.
    for (int y = top; y < bottom; y++)
      for (int x = 55; x < 300; x++)
        if ((s.getRGB(x, y) & 0xffffff) != 0xffffff)
          return true;
    return false;
  }
}
