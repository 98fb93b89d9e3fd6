/*
 * Computes default screen rectangles for the video and the touch controls from the view size and
 * screen density. The video gets the largest 3:2 area, centered horizontally at the top. Unless
 * the keyboard is open and settings hide controls, each control template from LayoutProvider is
 * scaled by scaleFactor times density and pinned to an edge or corner of a safe area inset from
 * the borders. Start and menu are then moved to keep clear of the dpad and the video.
 */
package com.ixravio.free.gba.layout;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import com.ixravio.free.gba.settings.EmulatorSettings;

import java.util.HashMap;
import java.util.Map;

public class DefaultLayoutProvider implements LayoutProvider {

	/**
	 * Base length in dp; insets and limits below are multiples of it, turned into pixels with the
	 * screen density.
	 */
	public static int baseUnitDp = 10;
	public static float scaleFactor = 1.2f;

	// largest 240x160 area that fits into bw x bh
	private static Rect fitVideo(int bw, int bh) {
		// E.g. bw 1920, bh 1080 gives width 1620, which fits, so 1620x1080; bw 800, bh 1280 gives
		// 1920, too wide, so 800x533 with truncation.
		int width = bh * 240 / 160;
		int height = bh;
		if (width > bw) {
			width = bw;
			height = bw * 160 / 240;
		}
		return new Rect(0, 0, width, height);
	}

	private final DisplayMetrics displayMetrics;

	public DefaultLayoutProvider(Context context) {
		displayMetrics = context.getResources().getDisplayMetrics();
	}

	// alignment bits: 1 left, 2 right, 4 center horizontally, 8 top,
	// 16 bottom; without a left/right or top/bottom bit the axis is centered
	private Rect alignRect(Rect safe, Rect rect, float factor, int alignment) {
		// The scaled size is truncated to whole pixels.
		int width = (int) (rect.width() * factor);
		int height = (int) (rect.height() * factor);

		int x;
		int y;

		if ((alignment & 1) != 0) {
			x = safe.left;
		} else if ((alignment & 2) != 0) {
			x = safe.right - width;
		} else {
			// center align
			x = safe.centerX() - width / 2;
		}
		if ((alignment & 8) != 0) {
			y = safe.top;
		} else if ((alignment & 16) != 0) {
			y = safe.bottom - height;
		} else {
			// center align
			y = safe.centerY() - height / 2;
		}

		return new Rect(x, y, x + width, y + height);
	}

	private Rect computeSafeArea(int w, int h) {
		Rect safe = new Rect(0, 0, w, h);
		// Inset of one base unit in pixels, e.g. 10dp at density 2 is 20px, taken off the left,
		// right and bottom but not the top.
		int offset = (int) (baseUnitDp * displayMetrics.density);

		safe.left += offset;
		safe.right -= offset;
		safe.bottom -= offset;
		// Only a safe area taller than 40 base units is limited, and then to 24 base units above
		// its bottom, so controls stay near the lower edge.
		if (safe.height() > baseUnitDp * 4 * 10 * displayMetrics.density) {
			int maxHeight = (int) (baseUnitDp * 24 * displayMetrics.density);
			if (safe.height() > maxHeight) {
				safe.top = safe.bottom - maxHeight;

			}
		}
		return safe;
	}

	@Override
	public Map<String, Rect> getDefaultLayout(int width, int height,
			boolean keyboardOpen) {
		return getLayout(width, height, keyboardOpen);
	}

	@Override
	public Map<String, Rect> getLayout(int width, int height,
			boolean keyboardOpen) {
		Map<String, Rect> rects = new HashMap<String, Rect>();
		Rect vidRect = fitVideo(width, height);
		// Y stays 0, so the video sits at the top edge.
		vidRect.offsetTo((width - vidRect.width()) / 2, 0);
		rects.put("video", vidRect);
		if (keyboardOpen && EmulatorSettings.hideControlsWithKeyboard()) {
			return rects;
		}

		// E.g. at density 2 the factor is 2.4, so the 120x120 dpad template becomes 288x288
		// pixels.
		float factor = scaleFactor * displayMetrics.density;

		Rect safeArea = computeSafeArea(width, height);

		Rect dpadRect = alignRect(safeArea, dpad, factor, 1 | 16);
		Rect abRect = alignRect(safeArea, abButton, factor, 2 | 16);
		Rect tlRect = alignRect(safeArea, leftShoulder, factor, 1 | 8);
		Rect trRect = alignRect(safeArea, rightShoulder, factor, 2 | 8);
		Rect startRect = alignRect(safeArea, startButton, factor, 4 | 16);
		// If the bottom-centered start rect overlaps the dpad horizontally, it moves to the safe
		// area's right edge, centered vertically.
		if (dpadRect.right > startRect.left) {
			startRect.offsetTo(
					safeArea.right - startRect.width(),
					safeArea.centerY()
							- startRect.height() / 2);
		} else {
			// Otherwise start's left edge is kept within 32 base units of the safe area's right
			// edge, by shifting it right by the excess.
			int maxRight = (int) (baseUnitDp * 32 * displayMetrics.density);
			int diff = safeArea.right - startRect.left - maxRight;
			if (diff > 0) {
				startRect.offset(diff, 0);
			}
		}

		rects.put("dpad", dpadRect);
		rects.put("ab", abRect);
		rects.put("tl", tlRect);
		rects.put("tr", trRect);
		rects.put("start", startRect);

		Rect menuRect = alignRect(safeArea, menuButton, factor, 4 | 8);
		// A top-centered menu ending above the video's bottom moves to y 0, and also to the safe
		// area's left edge when it then lies fully above the left shoulder rect.
		if (menuRect.bottom < vidRect.bottom) {
			menuRect.bottom = menuRect.height();
			menuRect.top = 0;
			if (tlRect.top > menuRect.bottom) {
				menuRect.right = safeArea.left + menuRect.width();
				menuRect.left = safeArea.left;
			}
		}
		rects.put("menu", menuRect);

		return rects;
	}
}
