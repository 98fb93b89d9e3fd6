/*
 * Gives the map from control names to screen rectangles for a view size and keyboard state, with
 * getDefaultLayout for the built-in arrangement. The constant rects are template areas in one
 * shared coordinate space; DefaultLayoutProvider uses only their widths and heights, scaling them
 * before placing them.
 */
package com.ixravio.free.gba.layout;

import android.graphics.Rect;

import java.util.Map;

public interface LayoutProvider {
	Map<String, Rect> getLayout(int width, int height, boolean keyboardOpen);

	Map<String, Rect> getDefaultLayout(int width, int height,
			boolean keyboardOpen);

	/**
	 * Interface fields are implicitly public static final; each rect is left, top, right, bottom,
	 * e.g. abButton spans 112x48 and startButton 90x32.
	 */
	public static final Rect dpad = new Rect(0, 0, 120, 120);
	public static final Rect abButton = new Rect(144, 0, 256, 48);
	public static final Rect bButton = new Rect(208, 0, 256, 48);
	public static final Rect selectButton = new Rect(144, 0, 192, 48);
	public static final Rect rightShoulderArea = new Rect(144, 48, 256, 96);
	public static final Rect startButton = new Rect(166, 96, 256, 128);

	public static final Rect leftShoulder = new Rect(0, 120, 64, 160);
	public static final Rect rightShoulder = new Rect(64, 120, 128, 160);

	public static final Rect keyRow2Col0 = new Rect(0, 176, 48, 224);
	public static final Rect keyRow2Col1 = new Rect(48, 176, 96, 224);
	public static final Rect keyRow2Col2 = new Rect(96, 176, 144, 224);
	public static final Rect keyRow2Col3 = new Rect(144, 176, 192, 224);
	public static final Rect keyRow2Col4 = new Rect(192, 176, 240, 224);

	public static final Rect keyRow1Col4 = new Rect(192, 128, 240, 176);

	public static final Rect keyRow3Col0 = new Rect(0, 224, 32, 256);
	public static final Rect keyRow3Col1 = new Rect(32, 224, 64, 256);
	public static final Rect keyRow3Col2 = new Rect(64, 224, 96, 256);
	public static final Rect menuButton = new Rect(96, 224, 128, 256);
	public static final Rect keyRow3Col4 = new Rect(128, 224, 160, 256);
}
