/*
 * Defines the drawing backend used by the graphics package. Textures and layers are opaque handles
 * that only the backend creates and reads; a frame is opened with beginFrame, textures are bound
 * and filled from pixel buffers, layers are drawn, and endFrame closes it.
 */
package com.ixravio.free.gba.graphics;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;

import java.nio.Buffer;

public interface Renderer
{
	public interface Texture {}
	public interface Layer {}
	
	Texture createTexture(int width, int height, boolean filtered);
	Texture createTexture(Bitmap bitmap, boolean filtered);
	
	TextureLoader getTextureLoader();
	
	void setSize(int width, int height);
	
	/**
	 * Takes a layer handle and returns one, so callers keep the returned handle for later
	 * drawSprite and releaseLayer calls.
	 */
	Layer drawLayer(Layer layer, RectF dst, Rect src, Texture texture);
	
	void release();
	
	void releaseLayer(Layer layer);
	
	void endFrame();
	
	void drawSprite(Layer layer);

	void bindTexture(Texture texture);

	void uploadBuffer(Buffer pixels);

	void beginFrame(boolean clear);
	
}
