/*
 * Sets fixed-function GLES 1.1 state for textured quads: init enables 2D texturing and the vertex
 * and texture-coordinate arrays, and draw points both arrays into one interleaved buffer.
 */
package com.ixravio.free.gba.graphics;

import android.opengl.GLES11;

class GlesSetup implements GlRenderer.PassCallbacks {
	@Override
	public void init() {
		GLES11.glEnable(GLES11.GL_TEXTURE_2D);
		GLES11.glEnableClientState(GLES11.GL_VERTEX_ARRAY);
		GLES11.glEnableClientState(GLES11.GL_TEXTURE_COORD_ARRAY);
	}

	@Override
	public void bindPassTextures(GlRenderer.GlTexture texture) {
	}

	@Override
	public void draw(GlRenderer.GlVertexBuffer vb) {
		// Each vertex is 16 bytes: two position floats at byte offset 0, then two
		// texture-coordinate floats at offset 8, read from the bound array buffer.
		GLES11.glVertexPointer(2, GLES11.GL_FLOAT, 16, 0);
		GLES11.glTexCoordPointer(2, GLES11.GL_FLOAT, 16, 8);
	}

}
