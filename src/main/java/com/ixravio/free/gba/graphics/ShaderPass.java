/*
 * Runs the ES 2.0 path of GlRenderer: a default pass-through program, plus optional per-texture
 * shader passes described in XML assets. init builds the default program; loadTexture parses a
 * shader description and attaches a PassState to the texture, holding its program, an optional
 * off-screen framebuffer, a ring of history textures and extra image textures. bindPassTextures
 * picks the program and rotates the history ring, storing the texture's state in a field that draw
 * then reads, so the two must be called in that order. When a pass has a framebuffer, draw renders
 * into it first and leaves the default program set up to draw that result to the screen.
 */
package com.ixravio.free.gba.graphics;

import android.annotation.TargetApi;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

@TargetApi(9)
class ShaderPass implements GlRenderer.PassCallbacks, TextureLoader {
   private int vertexShader;
   private int fragmentShader;
   private int program;
   /**
    * Viewport saved before rendering into a framebuffer and restored after; static, so shared by
    * every instance.
    */
   private static int[] savedViewport = new int[4];
   /**
    * Set by bindPassTextures and read by the next draw; null means the default program alone.
    */
   private PassState state;

   /**
    * Returns 0 when the program cannot be created or fails to link, deleting it in the second
    * case; the shaders themselves are left to the caller.
    */
   private static int linkProgram(int vertexId, int fragmentId) {
      int programId = GLES20.glCreateProgram();
      int result = programId;
      if (programId != 0) {
         GLES20.glAttachShader(programId, vertexId);
         GLES20.glAttachShader(programId, fragmentId);
         // Attribute locations only take effect if bound before glLinkProgram; 0 and 1 match the
         // arrays init enables and the pointers draw sets.
         GLES20.glBindAttribLocation(programId, 0, "aPosition");
         GLES20.glBindAttribLocation(programId, 1, "aTexCoord");
         GLES20.glLinkProgram(programId);
         int[] status = new int[1];
         GLES20.glGetProgramiv(programId, GLES20.GL_LINK_STATUS, status, 0);
         result = programId;
         if(status[0] != GLES20.GL_TRUE) {
            Log.e("myboy", "Could not link program:\n" + GLES20.glGetProgramInfoLog(programId));
            GLES20.glDeleteProgram(programId);
            result = 0;
         }
      }

      return result;
   }

   /**
    * Returns 0 if the shader cannot be created or fails to compile, deleting it in the second
    * case, so a non-zero result is always a compiled shader.
    */
   private static int compileShader(int type, String source) {
      int shaderId = GLES20.glCreateShader(type);
      int result = shaderId;
      if(shaderId != 0) {
         GLES20.glShaderSource(shaderId, source);
         GLES20.glCompileShader(shaderId);
         int[] status = new int[1];
         GLES20.glGetShaderiv(shaderId, GLES20.GL_COMPILE_STATUS, status, 0);
         boolean failed;
         if(status[0] == 0) {
            failed = true;
         } else {
            failed = false;
         }

         result = shaderId;
         if(failed) {
            Log.e("myboy", "Could not compile shader:\n" + GLES20.glGetShaderInfoLog(shaderId));
            GLES20.glDeleteShader(shaderId);
            result = 0;
         }
      }

      return result;
   }

   // Parses a pixel count or a percentage of the given total.
   private static int parseSize(String value, float total) {
      int size = 0;
      if (value != null) {
         try {
            if (!value.endsWith("%")) {
               size = Integer.parseInt(value);
            } else {
               int percent = Integer.parseInt(value.substring(0, value.length() - 1));
               // The percentage is taken as a float and truncated: "50%" of 240 gives 120, "33%"
               // of 160 gives 52. Null or unparsable text leaves 0, which means no off-screen
               // target.
               size = (int)(percent / 100.0F * total);
            }
         } catch (NumberFormatException e) {
            ;
         }
      }

      return size;
   }

   private boolean loadBitmapTexture(InputStream input, int unit, int filter) {
      boolean loaded = false;
      BitmapFactory.Options options = new BitmapFactory.Options();
      // inScaled false keeps the image's pixel size instead of scaling it for screen density.
      options.inScaled = false;
      options.inPreferredConfig = Bitmap.Config.ARGB_8888;
      Bitmap bitmap = BitmapFactory.decodeStream(input, null, options);
      if(bitmap != null) {
         int[] names = new int[1];
         GLES20.glGenTextures(1, names, 0);
         // The texture is bound on the given unit and that unit stays active afterwards;
         // parseShaderElement resets it to unit 0 once all images are loaded.
         GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
         GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, names[0]);
         GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
         GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, filter);
         GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, filter);
         GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
         GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
         loaded = true;
      }

      return loaded;
   }

   @Override
   public void init() {
      // The vertex shader passes positions through unchanged, since drawLayer already supplies
      // clip-space coordinates.
      this.vertexShader = 
      	compileShader(
      		GLES20.GL_VERTEX_SHADER, 
      		"attribute " 			+ "vec2 aPosition;\n" 	+ 
      		"attribute " 			+ "vec2 aTexCoord;\n" 	+ 
      		"varying " 				+ "vec2 vTexCoord;\n" 	+ 
      		"void main() {\n"							 	+
      		"gl_Position = vec4(" 	+ "aPosition, 0.0, 1.0);\n" + 
      		"vTexCoord = aTexCoord;\n" 			+ 
      		"}\n");
      // The fragment shader samples rubyTexture, whose sampler uniform is left at its default of
      // unit 0, where GlRenderer binds the frame texture.
      this.fragmentShader =
      	compileShader(
      		GLES20.GL_FRAGMENT_SHADER,
      		"precision mediump float;\n"	+
      		"uniform sampler2D rubyTexture;\n" 	+
      		"varying vec2 vTexCoord;\n" 		+ 
      		"void main() {\n"					+
      		"gl_FragColor = texture2D(rubyTexture, vTexCoord);\n}\n");
      this.program = linkProgram(this.vertexShader, this.fragmentShader);
      // Attribute arrays 0 and 1 are context state rather than program state, so enabling them
      // once here covers every program used later.
      GLES20.glEnableVertexAttribArray(0);
      GLES20.glEnableVertexAttribArray(1);
   }

   @Override
   public void bindPassTextures(GlRenderer.GlTexture texture) {
      // No PassState means no shader was loaded for this texture, so only the default program is
      // selected.
      this.state = (PassState)texture.passState;
      if(this.state == null) {
         GLES20.glUseProgram(this.program);
      } else {
         GLES20.glUseProgram(this.state.program);
         int unit;
         int previous;
         int index;
         if(this.state.historyTextures != null) {
            // The current frame renders into the oldest history slot; the older
            // frames are bound to the following units, newest first.
            texture.textureId = this.state.historyTextures[this.state.historyIndex];
            unit = GLES20.GL_TEXTURE0;
            int current = this.state.historyIndex;

            // Walks back through the ring from the current slot: with three slots and historyIndex
            // 0, unit 1 gets slot 2 (the previous frame) and unit 2 gets slot 1, then the walk
            // returns to slot 0, restores unit 0 for the frame upload and moves historyIndex to 1
            // for the next frame.
            do {
               previous = current - 1;
               index = previous;
               if(previous < 0) {
                  index = this.state.historyTextures.length - 1;
               }

               current = index;
               if(index == this.state.historyIndex) {
                  GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                  index = this.state.historyIndex + 1;
                  this.state.historyIndex = index;
                  if(index >= this.state.historyTextures.length) {
                     this.state.historyIndex = 0;
                  }
                  break;
               }

               ++unit;
               GLES20.glActiveTexture(unit);
               GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.state.historyTextures[index]);
            } while(true);
         }
      }

   }

   @Override
   public void draw(GlRenderer.GlVertexBuffer buffer) {
      // The texture-coordinate pointer is taken from the layer buffer drawSprite has bound.
      GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 16, 8);
      if(this.state != null) {
         if(this.state.outputSizeLocation != -1) {
            GLES20.glUniform2f(this.state.outputSizeLocation, buffer.width, buffer.height);
         }

         if(this.state.framebuffer != 0) {
            // Render the pass into its framebuffer, then draw that result with the default program.
            GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, savedViewport, 0);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.state.framebuffer);
            GLES20.glViewport(0, 0, this.state.outputWidth, this.state.outputHeight);
            // Positions now come from the pass's full-screen quad while texture coordinates still
            // come from the layer, so the pass samples the layer's source region into the whole
            // framebuffer.
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.state.vertexBuffer);
            GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 16, 0);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            GLES20.glViewport(savedViewport[0], savedViewport[1], savedViewport[2], savedViewport[3]);
            // The default program then draws the framebuffer texture on unit 0: texture
            // coordinates are read from the quad buffer still bound, and the layer buffer is bound
            // again so the position pointer below takes the layer's on-screen rectangle.
            GLES20.glUseProgram(this.program);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.state.framebufferTexture);
            GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 16, 8);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffer.bufferId);
         }
      }

      GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 16, 0);
   }

   @Override
   public boolean loadTexture(Renderer.Texture texture, String path, AssetManager assets) {
      InputStream input = null;
      boolean result;
      try {
         // Parses the asset as XML and hands its root element to parseShaderElement; the stream is
         // closed on both the success and failure paths.
         input = assets.open(path);
         result = parseShaderElement(
         	texture, 
         	DocumentBuilderFactory
         		.newInstance()
         		.newDocumentBuilder()
         		.parse(input)
         		.getDocumentElement(), 
         	assets);
         input.close();
      } catch (Exception e) {
         e.printStackTrace();
         result = false;
         if (input != null) {
            try {
               input.close();
            } catch (IOException ignore) {
            }
         }
      } catch (Throwable t) {
         try {
            input.close();
         } catch (IOException e) {
            e.printStackTrace();
         }
         result = false;
      }

      return result;
   }

   /**
    * Returns false, leaving passState untouched, unless the root is <shader> with a <fragment>
    * child that compiles and links; a <vertex> child is optional. On success the program,
    * uniforms, off-screen target, history ring and extra textures are set up and true is returned.
    */
   public boolean parseShaderElement(Renderer.Texture texture, Element root, AssetManager assets) {
      boolean result = false;
      if (!"shader".equals(root.getTagName())) {
         return result;
      }
      Element fragment = (Element)root.getElementsByTagName("fragment").item(0);
      if (fragment == null) {
         return result;
      }
      Element vertex = (Element)root.getElementsByTagName("vertex").item(0);
      // Without a <vertex> element the default vertex shader is reused; it is shared, so the
      // failure paths below delete only a shader compiled here.
      int vertexId = this.vertexShader;
      if (vertex != null) {
         vertexId = compileShader(GLES20.GL_VERTEX_SHADER, vertex.getTextContent());
         if (vertexId == 0) {
            return result;
         }
      }
      int fragmentId = compileShader(GLES20.GL_FRAGMENT_SHADER, fragment.getTextContent());
      if (fragmentId == 0) {
         if (vertexId != this.vertexShader) {
            GLES20.glDeleteShader(vertexId);
         }
         return result;
      }
      int programId = linkProgram(vertexId, fragmentId);
      if (programId == 0) {
         if (vertexId != this.vertexShader) {
            GLES20.glDeleteShader(vertexId);
         }
         GLES20.glDeleteShader(fragmentId);
         return result;
      }
      GlRenderer.GlTexture glTexture = (GlRenderer.GlTexture)texture;
      // A filter attribute of "nearest" or "linear" is applied to the frame texture now; any other
      // value keeps the texture's own filter for the textures created below.
      String filterName = fragment.getAttribute("filter");
      int filter = 0;
      if ("nearest".equals(filterName)) {
         filter = GLES20.GL_NEAREST;
      } else if ("linear".equals(filterName)) {
         filter = GLES20.GL_LINEAR;
      }
      if (filter == 0) {
         filter = glTexture.filter;
      } else {
         GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, glTexture.textureId);
         GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, filter);
         GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, filter);
      }
      // Uniform values persist in a program, so the sizes are set once here after glUseProgram;
      // for 240x160 content in a 256x256 texture, rubyTextureSize is 256x256 and rubyInputSize
      // 240x160.
      int textureSizeLocation = GLES20.glGetUniformLocation(programId, "rubyTextureSize");
      int inputSizeLocation = GLES20.glGetUniformLocation(programId, "rubyInputSize");
      GLES20.glUseProgram(programId);
      if (textureSizeLocation != -1) {
         GLES20.glUniform2f(textureSizeLocation, glTexture.texWidth, glTexture.texHeight);
      }
      if (inputSizeLocation != -1) {
         GLES20.glUniform2f(inputSizeLocation, glTexture.width, glTexture.height);
      }
      PassState passState = new PassState();
      glTexture.passState = passState;
      passState.program = programId;
      // -1 when the shader has no rubyOutputSize; draw then skips setting it.
      passState.outputSizeLocation = GLES20.glGetUniformLocation(programId, "rubyOutputSize");
      // Both sizes must be non-zero for an off-screen target; a percentage is taken of the content
      // size.
      passState.outputWidth = parseSize(fragment.getAttribute("output_width"), glTexture.width);
      passState.outputHeight = parseSize(fragment.getAttribute("output_height"), glTexture.height);
      if (passState.outputWidth != 0 && passState.outputHeight != 0) {
         // An explicit output size renders the pass off-screen into its own texture.
         int[] names = new int[1];
         GLES20.glGenFramebuffers(1, names, 0);
         passState.framebuffer = names[0];
         GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, passState.framebuffer);
         GLES20.glGenTextures(1, names, 0);
         passState.framebufferTexture = names[0];
         GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, passState.framebufferTexture);
         GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, passState.outputWidth, passState.outputHeight, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
         GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, passState.framebufferTexture, 0);
         // Drawing goes back to the display; draw binds the framebuffer only for the pass.
         GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
         // These parameters apply to the framebuffer texture, still bound, and use the texture's
         // own filter rather than the filter attribute.
         GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, glTexture.filter);
         GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, glTexture.filter);
         GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
         GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
         // Full-screen quad in the same x, y, s, t layout and vertex order as drawLayer; the top
         // vertices take t = 1 because rendered framebuffer rows are stored bottom-up in texture
         // space, which keeps the result upright.
         float[] vertices = new float[]{-1.0F, 1.0F, 0.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, -1.0F, -1.0F, 0.0F, 0.0F, 1.0F, -1.0F, 1.0F, 0.0F};
         int byteCount = vertices.length * 4;
         FloatBuffer vertexData = ByteBuffer.allocateDirect(byteCount).order(ByteOrder.nativeOrder()).asFloatBuffer();
         vertexData.put(vertices).position(0);
         GLES20.glGenBuffers(1, names, 0);
         passState.vertexBuffer = names[0];
         GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, passState.vertexBuffer);
         GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, byteCount, vertexData, GLES20.GL_STATIC_DRAW);
      }
      int history = 0;
      try {
         // A missing attribute reads as "", which fails to parse and leaves history at 0.
         history = Integer.parseInt(fragment.getAttribute("history"));
      } catch (NumberFormatException e) {
         ;
      }
      if (history > 0) {
         // Without a historyTexture uniform no ring is built, though the extra textures below
         // still start after the history units.
         int historyLocation = GLES20.glGetUniformLocation(passState.program, "historyTexture");
         if (historyLocation != -1) {
            int[] units = new int[history];
            for(int i = 0; i < units.length; ++i) {
               units[i] = i + 1;
            }

            // The sampler array historyTexture[i] reads unit i + 1, the units bindPassTextures
            // binds the older frames to.
            GLES20.glUniform1iv(historyLocation, units.length, units, 0);
            // history + 1 slots: slot 0 is the frame texture itself and the rest are generated
            // into the array from index 1.
            passState.historyTextures = new int[history + 1];
            passState.historyTextures[0] = glTexture.textureId;
            GLES20.glGenTextures(history, passState.historyTextures, 1);
            ShortBuffer pixels = null;
            // Same rule as createTexture: padded storage gets a zero-filled buffer so the margin
            // starts black.
            if(glTexture.texWidth != glTexture.width || glTexture.texHeight != glTexture.height) {
               pixels = ShortBuffer.wrap(new short[glTexture.texWidth * glTexture.texHeight]);
            }

            for(int i = 1; i < passState.historyTextures.length; ++i) {
               GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, passState.historyTextures[i]);
               GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGB, glTexture.texWidth, glTexture.texHeight, 0, GLES20.GL_RGB, GLES20.GL_UNSIGNED_SHORT_5_6_5, pixels);
               GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, filter);
               GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, filter);
               GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
               GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
            }
         }
      }

      // Extra textures take the units after the history textures.
      int textureCount = 0;
      while(true) {
         String name = fragment.getAttribute("texture" + textureCount);
         // A missing attribute reads as "", not null.
         if(name.length() == 0) {
            break;
         }

         try {
            InputStream input = assets.open(name);
            // Image i goes on unit history + 1 + i, e.g. texture0 on unit 3 when history is 2; an
            // unreadable asset ends the loop.
            this.loadBitmapTexture(input, history + 1 + textureCount, filter);
            input.close();
            ++textureCount;
         } catch (IOException e) {
            e.printStackTrace();
            break;
         }
      }

      if(textureCount > 0) {
         int texturesLocation = GLES20.glGetUniformLocation(passState.program, "textures");
         if(texturesLocation != -1) {
            int[] units = new int[textureCount];

            for(int i = 0; i < units.length; ++i) {
               units[i] = history + 1 + i;
            }

            GLES20.glUniform1iv(texturesLocation, units.length, units, 0);
         }

         // Puts unit 0 back as active, since loadBitmapTexture left the last image's unit active
         // and GlRenderer binds the frame texture on the active unit.
         GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
      }
      return true;
   }  

   /**
    * Per-texture pass data; framebuffer 0 means the pass draws straight to the screen, and
    * historyTextures null means no history ring.
    */
   private class PassState {
      int program;
      int outputSizeLocation;
      int[] historyTextures;
      /**
       * Ring slot the current frame is uploaded into; bindPassTextures advances it once per bind.
       */
      int historyIndex;
      int framebuffer;
      int framebufferTexture;
      int vertexBuffer;
      int outputWidth;
      int outputHeight;

      private PassState() {}
   }
}
