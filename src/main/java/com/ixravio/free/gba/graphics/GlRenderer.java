/*
 * Draws RGB565 frames and bitmap images through OpenGL ES on an Android surface. The constructor
 * sets up EGL, preferring an ES 2.0 context driven by a ShaderPass and otherwise an ES 1.x context
 * driven by GlesSetup; that PassCallbacks object then hooks into texture binding and drawing.
 * Textures are stored at power-of-two sizes with the content size kept alongside, and each drawn
 * rectangle (a Layer) is a 64-byte vertex buffer of four position/texcoord vertices whose ids are
 * pooled for reuse. A frame runs beginFrame, then bindTexture followed by uploadBuffer and
 * drawSprite, then endFrame; setSize must run before drawLayer so the pixel-to-clip mapping is
 * known.
 */
package com.ixravio.free.gba.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.EGL14;
import android.opengl.GLES11;
import android.opengl.GLUtils;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public final class GlRenderer implements com.ixravio.free.gba.graphics.Renderer {
   /**
    * Texture chosen by the last bindTexture; uploadBuffer writes into it, so bindTexture must have
    * been called first.
    */
   private GlRenderer.GlTexture currentTexture;
   private EGL10 egl = (EGL10)EGLContext.getEGL();
   private EGLDisplay display;
   private EGLSurface surface;
   private EGLContext context;
   /**
    * Buffer ids handed back by releaseLayer; obtainVertexBuffer takes from here before generating
    * new ones.
    */
   private final ArrayList<Integer> bufferPool = new ArrayList<Integer>(10);
   /**
    * Scratch output for glGen* calls; each caller reads index 0 straight after its call, before
    * anything else can overwrite it.
    */
   private final int[] tmpNames = new int[1];
   /**
    * ShaderPass on an ES 2.0 context, GlesSetup otherwise; set once in the constructor.
    */
   private PassCallbacks pass;
   /**
    * Half the viewport size in pixels, set by setSize; drawLayer divides by these, so they stay 0
    * until setSize runs.
    */
   private float halfWidth;
   private float halfHeight;
   /**
    * True when the GL_RENDERER string names PixelFlinger; reported by isSoftware.
    */
   private boolean usesPixelFlinger;

   /**
    * Falls back to defaultValue when the query fails, so callers never see an uninitialised value.
    */
   private static int getConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute, int defaultValue) {
      int[] value = new int[1];
      int result = defaultValue;
      if(egl.eglGetConfigAttrib(display, config, attribute, value)) {
         result = value[0];
      }

      return result;
   }

   /**
    * Entries not set explicitly stay 0, so the alpha, depth and stencil sizes requested are 0 and
    * the list pairs each attribute with its value up to the EGL_NONE terminator. Returns null when
    * no config matches.
    */
   private static EGLConfig chooseConfig(EGL10 egl, EGLDisplay display, int version) {
      int[] attribs = new int[15];
      attribs[0] = EGL10.EGL_RED_SIZE;
      attribs[1] = 5;
      attribs[2] = EGL10.EGL_GREEN_SIZE;
      attribs[3] = 6;
      attribs[4] = EGL10.EGL_BLUE_SIZE;
      attribs[5] = 5;
      attribs[6] = EGL10.EGL_ALPHA_SIZE;
      attribs[8] = EGL10.EGL_DEPTH_SIZE;
      attribs[10] = EGL10.EGL_STENCIL_SIZE;
      attribs[12] = EGL10.EGL_RENDERABLE_TYPE;
      attribs[13] = EGL14.EGL_OPENGL_ES2_BIT;
      attribs[14] = EGL10.EGL_NONE;
      if(version < 2) {
         // Without ES 2.0 the renderable type is left out of the list.
         attribs[12] = EGL10.EGL_NONE;
      }

      int[] numConfigs = new int[1];
      // This first call passes no array and only fills numConfigs with the match count; the second
      // call fetches exactly that many configs.
      egl.eglChooseConfig(display, attribs, null, 0, numConfigs);
      int count = numConfigs[0];
      EGLConfig config;
      if(count <= 0) {
         config = null;
      } else {
         EGLConfig[] configs = new EGLConfig[count];
         egl.eglChooseConfig(display, attribs, configs, count, numConfigs);
         config = pickBestConfig(egl, display, configs);
      }

      return config;
   }

   // Picks the config whose channel sizes come closest to RGB565 without alpha.
   private static EGLConfig pickBestConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs) {
      EGLConfig best = null;
      int bestDistance = 1000;
      int count = configs.length;

      for(int i = 0; i < count; ++i) {
         EGLConfig config = configs[i];
         int depth = getConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE, 0);
         int stencil = getConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE, 0);
         if (depth < 0 || stencil < 0) {
            continue;
         }
         int red = getConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE, 0);
         int green = getConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE, 0);
         int blue = getConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE, 0);
         int alpha = getConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE, 0);
         // Sum of channel differences from 5/6/5/0: an RGB565 config scores 0, an RGBA8888 one
         // scores 3+2+3+8 = 16. Only a strictly smaller score replaces the current best, so on
         // ties the earlier config in EGL's list wins.
         int distance = Math.abs(red - 5) + Math.abs(green - 6) + Math.abs(blue - 5) + Math.abs(alpha - 0);
         if(distance < bestDistance) {
        	 bestDistance = distance;
        	 best = config;
         }
      }

      return best;
   }

   /**
    * Rounds each side up to the next power of two, e.g. 240x160 gives texWidth 256 and texHeight
    * 256, while width and height keep the content size. The new texture is left bound, which the
    * callers rely on when they upload storage right after.
    */
   private GlRenderer.GlTexture allocTexture(int width, int height, boolean filtered) {
      int texHeight;
      for(texHeight = 1; texHeight < height; texHeight <<= 1) {}

      int texWidth;
      for(texWidth = 1; texWidth < width; texWidth <<= 1) {}

      GLES11.glGenTextures(1, this.tmpNames, 0);
      int textureId = this.tmpNames[0];
      GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, textureId);
      int filter = GLES11.GL_NEAREST;
      if(filtered) {
         filter = GLES11.GL_LINEAR;
      }

      GLES11.glTexParameteri(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MIN_FILTER, filter);
      GLES11.glTexParameteri(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MAG_FILTER, filter);
      GLES11.glTexParameteri(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_S, GLES11.GL_REPEAT);
      GLES11.glTexParameteri(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_T, GLES11.GL_REPEAT);
      GlTexture texture = new GlTexture(textureId);
      texture.filter = filter;
      texture.texWidth = texWidth;
      texture.texHeight = texHeight;
      texture.width = width;
      texture.height = height;
      return texture;
   }

   /**
    * Reuses the most recently pooled id, else generates one, and (re)allocates 64 bytes: four
    * vertices of x, y, s, t floats. The buffer is left bound for the caller's glBufferSubData.
    */
   private GlVertexBuffer obtainVertexBuffer() {
      int bufferId;
      if(!this.bufferPool.isEmpty()) {
         bufferId = this.bufferPool.remove(this.bufferPool.size() - 1);
      } else {
         GLES11.glGenBuffers(1, this.tmpNames, 0);
         bufferId = this.tmpNames[0];
      }

      GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, bufferId);
      GLES11.glBufferData(GLES11.GL_ARRAY_BUFFER, 64, null, GLES11.GL_STATIC_DRAW);
      return new GlVertexBuffer(bufferId);
   }

   /**
    * Order matters: the display is initialised, a context and a window surface are created from
    * one config, and they are made current before any GL call, including glGetString and
    * pass.init.
    */
   public GlRenderer(SurfaceHolder holder) {
      this.display = this.egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
      int[] version = new int[2];
      this.egl.eglInitialize(this.display, version);
      EGLConfig config = null;
      // ES 2.0 is tried only from API 9, matching ShaderPass's target. EGL_CONTEXT_CLIENT_VERSION 2
      // asks for a version 2 context.
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
         config = chooseConfig(this.egl, this.display, 2);
         if(config != null) {
            this.context = this.egl.eglCreateContext(this.display, config, EGL10.EGL_NO_CONTEXT, new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE});
         }
      }

      // context is non-null here only if the API level allowed the ES 2.0 attempt and a context
      // was created from a matching config.
      if(this.context != null) {
         this.pass = new ShaderPass();
      } else {
         Log.i("gba", "OpenGL ES 2.0 is not supported! Fall back to 1.1.");
         this.pass = new GlesSetup();
         // Replaces any ES 2.0 config, which would not suit a context created without a client
         // version.
         config = chooseConfig(this.egl, this.display, 1);
         this.context = this.egl.eglCreateContext(this.display, config, EGL10.EGL_NO_CONTEXT, null);
      }

      this.surface = this.egl.eglCreateWindowSurface(this.display, config, holder, null);
      this.egl.eglMakeCurrent(this.display, this.surface, this.surface, this.context);
      String rendererName = GLES11.glGetString(GLES11.GL_RENDERER);
      boolean pixelFlinger = false;
      // glGetString can return null, so the check guards it; a PixelFlinger renderer means GL runs
      // in software.
      if(rendererName != null && rendererName.indexOf("Android PixelFlinger") >= 0) {
         pixelFlinger = true;
      }

      this.usesPixelFlinger = pixelFlinger;
      // The blend function is set once here; bindTexture turns blending on or off per texture.
      GLES11.glBlendFunc(GLES11.GL_SRC_ALPHA, GLES11.GL_ONE_MINUS_SRC_ALPHA);
      this.pass.init();
   }

   public boolean isSoftware() {
      return this.usesPixelFlinger;
   }

   @Override
   public void setSize(int width, int height) {
      // Integer division first, so an odd size loses half a pixel: width 481 gives halfWidth
      // 240.0.
      this.halfWidth = (float)(width / 2);
      this.halfHeight = (float)(height / 2);
      GLES11.glViewport(0, 0, width, height);
   }

   @Override
   public void endFrame() {
      // Called after each frame; shows it.
      this.egl.eglSwapBuffers(this.display, this.surface);
   }

   @Override
   public Texture createTexture(int width, int height, boolean filtered) {
      GlTexture texture = this.allocTexture(width, height, filtered);
      ShortBuffer pixels = null;
      // With padding, a zero-filled buffer of the full padded size is uploaded so the unused
      // margin is black; an exact power-of-two size passes null and leaves the storage for
      // uploadBuffer to fill.
      if(texture.texWidth != texture.width || texture.texHeight != texture.height) {
         pixels = ShortBuffer.wrap(new short[texture.texWidth * texture.texHeight]);
      }

      // Storage is RGB565, the same format uploadBuffer writes with glTexSubImage2D.
      GLES11.glTexImage2D(GLES11.GL_TEXTURE_2D, 0, GLES11.GL_RGB, texture.texWidth, texture.texHeight, 0, GLES11.GL_RGB, GLES11.GL_UNSIGNED_SHORT_5_6_5, pixels);
      return texture;
   }

   @Override
   public Texture createTexture(Bitmap bitmap, boolean filtered) {
      int format = GLES11.GL_RGBA;
      // Storage is allocated empty at the padded size in RGBA, then the bitmap is written into its
      // top-left corner.
      GlTexture texture = this.allocTexture(bitmap.getWidth(), bitmap.getHeight(), filtered);
      GLES11.glTexImage2D(GLES11.GL_TEXTURE_2D, 0, format, texture.texWidth, texture.texHeight, 0, format, GLES11.GL_UNSIGNED_BYTE, null);

      direct: {
         try {
            // GLUtils throws IllegalArgumentException for bitmap configs it cannot map to a GL
            // format, which skips to the conversion below.
            GLUtils.texSubImage2D(GLES11.GL_TEXTURE_2D, 0, 0, 0, bitmap);
         } catch (IllegalArgumentException e) {
            break direct;
         }

         // hasAlpha decides in bindTexture whether blending is enabled for this texture.
         texture.hasAlpha = bitmap.hasAlpha();
         return texture;
      }

      // Bitmaps GL cannot upload directly are redrawn as ARGB_8888 first.
      Bitmap.Config argb = Bitmap.Config.ARGB_8888;
      Bitmap converted = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), argb);
      Canvas canvas = new Canvas(converted);
      canvas.drawBitmap(bitmap, 0.0F, 0.0F, null);
      GLUtils.texSubImage2D(GLES11.GL_TEXTURE_2D, 0, 0, 0, converted);
      bitmap = converted;
      texture.hasAlpha = bitmap.hasAlpha();
      return texture;
   }

   @Override
   public Layer drawLayer(Layer layer, RectF dst, Rect src, Texture texture) {
      // Texture coordinates are divided by the padded size: with src null, a 240x160 image in a
      // 256x256 texture spans s 0..0.9375 and t 0..0.625.
      GlTexture glTexture = (GlTexture)texture;
      float texWidth = (float)glTexture.texWidth;
      float texHeight = (float)glTexture.texHeight;
      float left;
      float right;
      float top;
      float bottom;
      if(src == null) {
         top = 0.0F;
         right = (float)glTexture.width / texWidth;
         bottom = (float)glTexture.height / texHeight;
         left = 0.0F;
      } else {
         left = (float)src.left / texWidth;
         right = (float)src.right / texWidth;
         top = (float)src.top / texHeight;
         bottom = (float)src.bottom / texHeight;
      }

      // Pixels to clip space with y flipped: with an 800x480 viewport, dst.left 0 gives -1,
      // dst.right 800 gives 1, and dst.top 0 gives y +1.
      float x0 = (dst.left - this.halfWidth) / this.halfWidth;
      float x1 = (dst.right - this.halfWidth) / this.halfWidth;
      float y0 = (this.halfHeight - dst.top) / this.halfHeight;
      float y1 = (this.halfHeight - dst.bottom) / this.halfHeight;
      FloatBuffer vertices = ByteBuffer.allocateDirect(64).order(ByteOrder.nativeOrder()).asFloatBuffer();
      // Vertex order is top-left, top-right, bottom-left, bottom-right, the order a four-vertex
      // triangle strip needs; each vertex is 16 bytes, matching the stride and the offsets 0 and 8
      // the pass uses for its attribute pointers.
      vertices.put(x0).put(y0).put(left).put(top).put(x1).put(y0).put(right).put(top).put(x0).put(y1).put(left).put(bottom).put(x1).put(y1).put(right).put(bottom).position(0);
      GlVertexBuffer given = (GlVertexBuffer)layer;
      GlVertexBuffer buffer = given;
      // A given layer keeps its buffer and only has its contents rewritten; null gets a pooled or
      // new buffer.
      if(given == null) {
         buffer = this.obtainVertexBuffer();
      }

      // Stored in pixels so ShaderPass can pass them as rubyOutputSize.
      buffer.width = dst.width();
      buffer.height = dst.height();
      GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, buffer.bufferId);
      GLES11.glBufferSubData(GLES11.GL_ARRAY_BUFFER, 0, 64, vertices);
      return buffer;
   }

   @Override
   public void beginFrame(boolean clear) {
      // With clear false the previous contents stay under the new draws.
      if(clear) {
         GLES11.glClear(GLES11.GL_COLOR_BUFFER_BIT);
      }

   }

   @Override
   public void bindTexture(Texture texture) {
      currentTexture = (GlTexture)texture;
      // The pass runs before the bind because ShaderPass may swap textureId for a history slot;
      // the glBindTexture below then binds that slot, and uploadBuffer writes into it.
      pass.bindPassTextures(currentTexture);
      GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, currentTexture.textureId);
      if(currentTexture.hasAlpha) {
         GLES11.glEnable(GLES11.GL_BLEND);
      } else {
         GLES11.glDisable(GLES11.GL_BLEND);
      }
   }

   @Override
   public void drawSprite(Layer layer) {
      GlVertexBuffer buffer = (GlVertexBuffer)layer;
      // Bound before pass.draw because glVertexAttribPointer reads from whichever array buffer is
      // bound at the time of the call.
      GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, buffer.bufferId);
      pass.draw(buffer);
      GLES11.glDrawArrays(GLES11.GL_TRIANGLE_STRIP, 0, 4);
   }

   @Override
   public void uploadBuffer(Buffer pixels) {
      // Writes width x height RGB565 pixels at the origin of the bound texture, leaving the padded
      // margin untouched; pixels must hold at least that many shorts.
      GLES11.glTexSubImage2D(GLES11.GL_TEXTURE_2D, 0, 0, 0, currentTexture.width, currentTexture.height, GLES11.GL_RGB, GLES11.GL_UNSIGNED_SHORT_5_6_5, pixels);
   }

   @Override
   public void releaseLayer(Layer layer) {
      // The GL buffer is not deleted; its id goes back to the pool and the next drawLayer with a
      // null layer reuses it.
      bufferPool.add(((GlVertexBuffer)layer).bufferId);
   }

   @Override
   public void release() {
      // Called once the surface is gone. The context is released before the surface and context
      // are destroyed. Afterwards every field is null and the renderer cannot be used again.
      this.egl.eglMakeCurrent(this.display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
      this.egl.eglDestroySurface(this.display, this.surface);
      this.egl.eglDestroyContext(this.display, this.context);
      this.egl.eglTerminate(this.display);
      this.surface = null;
      this.context = null;
      this.display = null;
      this.egl = null;
   }

   @Override
   public TextureLoader getTextureLoader() {
      // Only a pass that implements TextureLoader is returned; otherwise callers get null and must
      // check for it.
      return this.pass instanceof TextureLoader?(TextureLoader)this.pass:null;
   }

   /**
    * Layer handle: the id of a 64-byte array buffer plus the destination size in pixels from
    * drawLayer.
    */
   static class GlVertexBuffer implements Renderer.Layer {
      final int bufferId;
      float width;
      float height;

      GlVertexBuffer(int bufferId) {
         this.bufferId = bufferId;
      }
   }

   static class GlTexture implements Renderer.Texture {
      int textureId;
      /**
       * texWidth and texHeight are the power-of-two storage size; width and height are the content
       * size inside it.
       */
      int texWidth;
      int texHeight;
      int width;
      int height;
      /**
       * GL_NEAREST or GL_LINEAR, as set by allocTexture; ShaderPass reuses it for the textures it
       * creates.
       */
      int filter;
      boolean hasAlpha;
      /**
       * ShaderPass's PassState for this texture, or null when no shader was loaded for it.
       */
      Object passState;

      GlTexture(int textureId) {
         this.textureId = textureId;
      }
   }

   /**
    * Hooks the renderer calls: init once after the context is current, bindPassTextures from
    * bindTexture before the texture bind, and draw from drawSprite after the layer buffer is bound
    * and before glDrawArrays.
    */
   interface PassCallbacks {
      void init();

      void bindPassTextures(GlRenderer.GlTexture texture);

      void draw(GlRenderer.GlVertexBuffer buffer);
   }
}
