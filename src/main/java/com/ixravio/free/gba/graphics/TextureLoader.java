/*
 * Fills an existing Renderer texture from a named asset, reporting success as a boolean.
 */
package com.ixravio.free.gba.graphics;

import android.content.res.AssetManager;

public interface TextureLoader
{

	boolean loadTexture(Renderer.Texture texture, String filename, AssetManager assets);


}
