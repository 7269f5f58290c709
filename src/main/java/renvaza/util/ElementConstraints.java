package renvaza.util;

import java.awt.Dimension;

/**
 * XYConstraints for an element of a VisuPanel, given in the panel's design coordinates and
 * scaled to the screen with the factor VisuPanel.computeScale uses: the panel of size
 * 'defaultSize' is fitted into 'visuSize' (treated as 100/scalePercent times its size when
 * scalePercent is not 0, and never enlarged when it is 0). A footer height moves the element up
 * by that many design pixels: it is the height of the band the panel leaves out.
 */
public class ElementConstraints extends XYConstraints {

	public ElementConstraints(int x, int y, int width, int height,
	    Dimension defaultSize, Dimension visuSize, int scalePercent, int footerHeight) {
		double w = defaultSize.width;
		double h = defaultSize.height;
		if (scalePercent != 0) {
			// Integer division happens first: width 300 at scalePercent 150 gives 200.
			w = (defaultSize.width * 100) / scalePercent;
			h = (defaultSize.height * 100) / scalePercent;
		}
		// Example: design 400x300 into 800x450 gives min(2.0, 1.5) = 1.5.
		double scale = Math.min(visuSize.width / w, visuSize.height / h);
		if (scale >= 1.0 && scalePercent == 0)
			scale = 1.0;
		// Adding 0.5 before the cast rounds non-negative values to the nearest pixel.
		this.x = (int) (x * scale + 0.5);
		this.y = (int) ((y - footerHeight) * scale + 0.5);
		this.width = (int) (width * scale + 0.5);
		this.height = (int) (height * scale + 0.5);
	}
}
