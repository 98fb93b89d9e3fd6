/*
 * Implements the Renderer on a SurfaceHolder's software Canvas, with every texture held as a plain
 * Bitmap. bindTexture picks the bitmap that uploadBuffer fills and that drawSprite falls back to.
 * drawLayer stores a layer's destination and source and, when a source rect is given, a pre-scaled
 * copy of that region. Textures created by size use RGB_565.
 */
package com.ixravio.free.gba.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.SurfaceHolder;

import java.nio.Buffer;

/**
 * The canvas exists only between beginFrame, which locks it, and endFrame, which unlocks and posts
 * it. drawSprite draws only in that window.
 */
public class SurfaceRenderer implements Renderer {
	private SurfaceHolder sh;

	/**
	 * Bitmap of the last bound texture; uploadBuffer writes into it, and drawSprite draws it for
	 * layers that have no cached copy.
	 */
	private Bitmap bitmap;
	private Canvas canvas;

	public SurfaceRenderer(SurfaceHolder sh) {
		this.sh = sh;
	}

	@Override
	public Texture createTexture(int width, int height, boolean filtered) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		return new BitmapHolder(bitmap);
	}

	@Override
	public Texture createTexture(Bitmap bitmap, boolean filtered) {
		return new BitmapHolder(bitmap);
	}

	@Override
	public void setSize(int width, int height) {
	}

	@Override
	public Layer drawLayer(Layer layer, RectF dest, Rect src, Texture texture) {
		// A null layer means first use, so fresh state is made; the object returned here is what
		// callers pass back later.
		RegionState rs = (RegionState) layer;
		if (rs == null) {
			rs = new RegionState();
		}
		rs.dest = dest;
		rs.srcRect = src;
		// The scaled copy is rebuilt on each call, so it shows the texture's current picture at the
		// current dest and src sizes.
		if (src != null) {
			// Float division gives the scale, e.g. src 240x160 into dest 480x320 gives 2 on both
			// axes, so the filtered copy is 480x320.
			Matrix mat = new Matrix();
			mat.postScale(dest.width() / src.width(), dest.height()
					/ src.height());
			rs.cache = Bitmap.createBitmap(((BitmapHolder) texture).bitmap,
					src.left, src.top, src.width(), src.height(), mat, true);
		}
		return rs;
	}

	@Override
	public void bindTexture(Texture texture) {
		bitmap = ((BitmapHolder) texture).bitmap;
	}

	@Override
	public void drawSprite(Layer layer) {
		RegionState rs = (RegionState) layer;
		// Without a cache the bound bitmap is drawn, and the canvas scales srcRect into dest; a
		// null srcRect takes the whole bitmap.
		if (rs.cache == null) {
			canvas.drawBitmap(bitmap, rs.srcRect, rs.dest, null);
		} else {
			// The cache already has dest's size, so it is drawn unscaled at dest's top-left
			// corner.
			canvas.drawBitmap(rs.cache, rs.dest.left, rs.dest.top, null);
		}
	}

	@Override
	public TextureLoader getTextureLoader() {
		return null;
	}

	@Override
	public void uploadBuffer(Buffer pixels) {
		// The buffer must hold enough pixels in the bitmap's format, e.g. 2 bytes per pixel for
		// the RGB_565 bitmaps made by size.
		bitmap.copyPixelsFromBuffer(pixels);
	}

	@Override
	public void releaseLayer(Layer layer) {

	}

	@Override
	public void beginFrame(boolean clear) {
		canvas = sh.lockCanvas();
		if (clear) {
			// 0xFF000000 is opaque black, since alpha is the top byte.
			canvas.drawColor(0xFF000000);
		}
	}

	@Override
	public void endFrame() {
		sh.unlockCanvasAndPost(canvas);
		canvas = null;
	}

	@Override
	public void release() {
		bitmap = null;
		sh = null;
	}

	private static class BitmapHolder implements Texture {
		final Bitmap bitmap;

		BitmapHolder(Bitmap bitmap) {
			this.bitmap = bitmap;
		}
	}

	/**
	 * Per-layer state: cache holds the scaled copy built in drawLayer, and stays null when no
	 * source rect was given.
	 */
	private static class RegionState implements Layer {
		RectF dest;
		Rect srcRect;
		Bitmap cache;
	}
}
