// Stand-in for the touch-stamp SDK's core (com.echo.touch), which no registry serves: the display
// helpers its StampDialog calls (real screen size in pixels).
package com.echo.touch;

import android.graphics.Point;
import android.view.Display;

public class DisplayUtils {
	public static int getWidth(Display display) {
		Point size = new Point();
		display.getRealSize(size);
		return size.x;
	}

	public static int getHeight(Display display) {
		Point size = new Point();
		display.getRealSize(size);
		return size.y;
	}
}
