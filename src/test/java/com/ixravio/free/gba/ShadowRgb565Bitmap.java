package com.ixravio.free.gba;

import android.graphics.Bitmap;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLegacyBitmap;

/**
 * The host's part that Robolectric's legacy Bitmap lacks (named in robolectric.properties, so every
 * test has it): it copies buffers only into 4-byte pixels, while Android also copies RGB565 buffers,
 * as EmulatorThread.captureScreen and SurfaceRenderer.uploadBuffer do with the emulator's screen.
 * Each 5- or 6-bit component widens to 8 bits by repeating its top bits, so argbToRgb565 of a pixel
 * read back gives the buffer's value.
 */
@Implements(Bitmap.class)
public class ShadowRgb565Bitmap extends ShadowLegacyBitmap
{
	@RealObject
	private Bitmap bitmap;

	@Implementation
	@Override
	protected void copyPixelsFromBuffer(Buffer src)
	{
		if (bitmap.getConfig() != Bitmap.Config.RGB_565)
		{
			super.copyPixelsFromBuffer(src);
			return;
		}
		final ShortBuffer in = ((ByteBuffer) src).duplicate().order(ByteOrder.nativeOrder()).asShortBuffer();
		final int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		for (int i = 0; i < pixels.length; i++)
		{
			final int p = in.get(i);
			final int r = p >> 11 & 0x1F, g = p >> 5 & 0x3F, b = p & 0x1F;
			pixels[i] = 0xFF000000 | (r << 3 | r >> 2) << 16 | (g << 2 | g >> 4) << 8 | (b << 3 | b >> 2);
		}
		bitmap.setPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
	}

	static int argbToRgb565(int argb)
	{
		return (argb >> 19 & 0x1F) << 11 | (argb >> 10 & 0x3F) << 5 | (argb >> 3 & 0x1F);
	}
}
