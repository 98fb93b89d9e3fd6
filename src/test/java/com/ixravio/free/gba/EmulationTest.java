/*
 * Runs the emulator activity on small test ROMs and checks frames, saves, rendering, input and
 * menus end to end. Emulation runs on its own thread, so tests poll the current console's saved
 * state through waitFor until the frame count or the key bits change, with a five-second limit. A
 * fake SurfaceHolder lets the tests capture the bitmap drawn each frame. Each test adds the
 * activities it starts to a list that tearDown destroys, and the consoles they opened in the
 * shared Link are closed there as well. setUp turns the GL preference off before every test.
 */
package com.ixravio.free.gba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.bda.controller.IControllerService;
import com.bda.controller.KeyEvent;
import com.bda.controller.StateEvent;
import com.ixravio.free.gba.graphics.Renderer;
import com.ixravio.free.gba.graphics.SurfaceRenderer;
import com.ixravio.free.gba.input.MogaInput;
import com.ixravio.libs.gba.Link;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class EmulationTest
{
	/**
	 * W×H is the surface size given to the activity; it also names the layout file that
	 * hotkeysFromLayoutControls writes.
	 */
	private static final int W = 800, H = 480;
	/**
	 * Every controller made by start goes here so tearDown can destroy the ones a test left
	 * running.
	 */
	private final ArrayList<ActivityController<EmulatorActivity>> started = new ArrayList<>();
	private SharedPreferences prefs;

	/** The surface the test hands to the activity: its canvas keeps the last video frame drawn. */
	private static final class Surface extends ShadowSurfaceView.FakeSurfaceHolder
	{
		/**
		 * The emulator thread draws into this field while the test thread polls it, so it is
		 * volatile to make the newest frame visible to the test.
		 */
		volatile Bitmap video;
		private final Canvas canvas = new Canvas()
		{
			@Override
			public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint)
			{
				// Only the scaled, rect-to-rect draw records its bitmap; a draw at a plain
				// position leaves video unchanged.
				video = bitmap;
			}

			@Override
			public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint)
			{
			}
		};

		@Override
		public Canvas lockCanvas()
		{
			// The same canvas is returned every frame, so video always holds the latest frame
			// drawn.
			return canvas;
		}
	}

	@Before
	public void setUp()
	{
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// With enableGl false, frames are drawn on a Canvas, which is what the Surface class
		// captures.
		prefs.edit().putBoolean("enableGl", false).commit();
	}

	@After
	public void tearDown()
	{
		for (ActivityController<EmulatorActivity> c : started)
			if (!c.get().isDestroyed())
				c.pause().stop().destroy();
		TestRoms.closeAll();
	}

	private ActivityController<EmulatorActivity> start(File rom)
	{
		// Android gives the window focus once it shows; emulation resumes then.
		ActivityController<EmulatorActivity> c = TestRoms.startEmulator(rom).windowFocusChanged(true);
		started.add(c);
		return c;
	}

	private static SurfaceView view(EmulatorActivity a)
	{
		// The SurfaceView is taken as the first child of the content frame, and it receives both
		// surface callbacks and touches.
		return (SurfaceView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Robolectric's SurfaceView never reports a surface: the test does, as Android would. */
	private static Surface attachSurface(EmulatorActivity a)
	{
		Surface surface = new Surface();
		for (SurfaceHolder.Callback cb : shadowOf(view(a)).getFakeSurfaceHolder().getCallbacks())
		{
			cb.surfaceCreated(surface);
			// surfaceChanged follows surfaceCreated with format 0 and W×H, matching the order
			// Android uses.
			cb.surfaceChanged(surface, 0, W, H);
		}
		return surface;
	}

	private static void touch(EmulatorActivity a, int action, Rect r)
	{
		// The touch lands at the centre of r, and the event is recycled once dispatched.
		MotionEvent e = MotionEvent.obtain(0, 0, action, r.exactCenterX(), r.exactCenterY(), 0);
		view(a).dispatchTouchEvent(e);
		e.recycle();
	}

	/** Frame count (offset 40) or keys (44) of the current console, from its state blob. */
	private static int state(int offset)
	{
		byte[] s = Link.getInstance().current.saveStateToMemory();
		// The state bytes are little-endian, so an int at 40 reads bytes 40 to 43 with byte 40 as
		// the lowest byte.
		return ByteBuffer.wrap(s).order(ByteOrder.LITTLE_ENDIAN).getInt(offset);
	}

	private static void waitFor(Callable<Boolean> done) throws Exception
	{
		// waitFor polls every 5 ms and fails with "timed out" once five seconds pass without done
		// returning true.
		long end = System.currentTimeMillis() + 5000;
		while (!done.call())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
	}

	private static void waitForKeys(int keys) throws Exception
	{
		waitFor(() -> state(44) == keys);
	}

	private static void waitForFrames() throws Exception
	{
		final int frames = state(40);
		// Needing more than frames + 2 means at least three new frames, which shows emulation is
		// really running, not just finishing one frame.
		waitFor(() -> state(40) > frames + 2);
	}

	private static CharSequence fastForwardTitle(EmulatorActivity a)
	{
		// A fresh menu on each call makes the fast-forward title reflect the state at that moment.
		Menu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		a.onPrepareOptionsMenu(menu);
		return menu.findItem(R.id.menu_fast_forward).getTitle();
	}

	@Test
	public void runsFramesAndKeepsBatterySave() throws Exception
	{
		File rom = TestRoms.write("game.gba", "ABCD");
		File sav = new File(rom.getParentFile(), "game.sav");
		byte[] battery = new byte[1000];
		// A nonzero last byte shows that the whole buffer is written back, not only its start.
		battery[999] = 42;
		Files.write(sav.toPath(), battery);

		ActivityController<EmulatorActivity> c = start(rom);
		waitForFrames();
		// The stop is what writes the battery save, so the file is read only after it.
		c.pause().stop();
		// The stand-in writes back as many bytes as it read on open, the frame count first.
		byte[] written = Files.readAllBytes(sav.toPath());
		assertEquals(1000, written.length);
		assertEquals(42, written[999]);
		assertTrue(ByteBuffer.wrap(written).order(ByteOrder.LITTLE_ENDIAN).getInt(0) > 0);
	}

	@Test
	public void loadErrors() throws Exception
	{
		// A missing BIOS file shows a toast but does not stop the game: frames still run
		// afterwards.
		prefs.edit().putBoolean("useBios", true).putString("biosFile", "/missing/bios.bin").commit();
		start(TestRoms.write("game.gba", "ABCD"));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.load_bios_failed), ShadowToast.getTextOfLatestToast());
		waitForFrames();

		Intent bad = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File("/missing/game.gba")));
		// A missing ROM is found in create alone, so the activity finishes without being set up
		// and is not added to started.
		ActivityController<EmulatorActivity> c = Robolectric.buildActivity(EmulatorActivity.class, bad).create();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.load_rom_failed), ShadowToast.getTextOfLatestToast());
		assertTrue(c.get().isFinishing());
		// This activity is not in started, so it is destroyed here.
		c.destroy();
	}

	@Test
	public void screenReachesSurfaceRenderer() throws Exception
	{
		EmulatorActivity a = start(TestRoms.write("game.gba", "ABCD")).get();
		Surface surface = attachSurface(a);
		waitFor(() -> surface.video != null);
		final int frame = argbToRgb565(surface.video.getPixel(0, 0));
		// The first pixel changes from frame to frame, and waiting for a larger value shows that
		// new frames keep reaching the surface.
		waitFor(() -> argbToRgb565(surface.video.getPixel(0, 0)) > frame);
	}

	@Test
	public void surfaceRendererShowsEachUploadedFrameThroughASourceRect()
	{
		final Bitmap target = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		SurfaceRenderer renderer = new SurfaceRenderer(new ShadowSurfaceView.FakeSurfaceHolder()
		{
			@Override
			public Canvas lockCanvas()
			{
				return new Canvas(target);
			}
		});
		// A 2×2 RGB565 texture needs 8 bytes, two per pixel, which is what each upload buffer
		// holds.
		Renderer.Texture texture = renderer.createTexture(2, 2, false);
		Renderer.Layer layer = null;
		// Each frame uploads, lays out and draws, as EmulatorThread.renderFrame does.
		for (short color : new short[] { (short) 0xF800, 0x001F })
		{
			ByteBuffer pixels = ByteBuffer.allocateDirect(8).order(ByteOrder.nativeOrder());
			for (int i = 0; i < 4; i++)
				pixels.putShort(color);
			// rewind sets the position back to 0 after the four puts, so the upload reads all 8
			// bytes.
			pixels.rewind();
			renderer.beginFrame(false);
			renderer.bindTexture(texture);
			renderer.uploadBuffer(pixels);
			// The first frame passes a null layer and later frames reuse the one returned, so the
			// second loop checks the redraw path.
			layer = renderer.drawLayer(layer, new RectF(0, 0, 4, 4), new Rect(0, 0, 2, 2), texture);
			renderer.drawSprite(layer);
			renderer.endFrame();
			// The 2×2 texture is scaled onto the 4×4 target, so pixel (2,2) is covered; checking
			// two different colours shows each frame's upload replaces the last one.
			assertEquals(color & 0xFFFF, argbToRgb565(target.getPixel(2, 2)));
		}
	}

	@Test
	public void frameLimiterSkipsOnlyWhileBehind() throws Exception
	{
		FrameLimiter limiter = new FrameLimiter();
		limiter.setFrameRate(1000);
		limiter.reset();
		// At 1000 frames a second, sleeping 10 ms puts the limiter about ten frames behind
		// schedule, so it asks to skip.
		Thread.sleep(10);
		assertTrue(limiter.shouldSkipFrame());
		// At 10 frames a second the next frame is ahead of schedule: it is drawn.
		limiter.setFrameRate(10);
		assertFalse(limiter.shouldSkipFrame());
	}

	@Test
	public void onScreenControlPressesConsoleKey() throws Exception
	{
		EmulatorActivity a = start(TestRoms.write("game.gba", "ABCD")).get();
		// The start-up replay of preferences reads keys through gsv (null here); a change applies.
		prefs.edit().putBoolean("enableVKeypad", true).commit();
		Surface surface = attachSurface(a);
		// The "tl" control's rect comes from the activity's own layout for this size and
		// orientation, so the touch hits that control.
		Rect tl = a.createVideoLayout().getLayout(W, H, a.landscape).get("tl");
		touch(a, MotionEvent.ACTION_DOWN, tl);
		waitForKeys(0x200);
		// The frame's pixel at (1,0) carries the pressed keys, so this shows the key reached a
		// drawn frame as well as the state.
		waitFor(() -> surface.video != null && argbToRgb565(surface.video.getPixel(1, 0)) == 0x200);
		touch(a, MotionEvent.ACTION_UP, tl);
		waitForKeys(0);
	}

	@Test
	public void hotkeysFromLayoutControls() throws Exception
	{
		// The layout file is written before start so the activity loads it for an 800×480 surface:
		// video on the left, screenshot, fast forward and menu stacked on the right.
		Files.write(new File(AppStorage.getLayoutDir(), "Default-" + W + "x" + H + ".xml").toPath(),
				("<layout><control type=\"video\" bounds=\"0,0,720,480\"/><control type=\"ss\" bounds=\"720,0,800,100\"/>"
						+ "<control type=\"ff\" bounds=\"720,100,800,200\"/><control type=\"menu\" bounds=\"720,200,800,300\"/></layout>").getBytes("UTF-8"));
		EmulatorActivity a = start(TestRoms.write("game.gba", "ABCD")).get();
		prefs.edit().putBoolean("enableVKeypad", true).commit();
		attachSurface(a);

		touch(a, MotionEvent.ACTION_DOWN, new Rect(720, 0, 800, 100));
		touch(a, MotionEvent.ACTION_UP, new Rect(720, 0, 800, 100));
		// A single press and release saves exactly one screenshot, named after the ROM and stored
		// as PNG.
		String[] shots = AppStorage.getScreenshotDir().list();
		assertEquals(1, shots.length);
		assertTrue(shots[0], shots[0].startsWith("game_") && shots[0].endsWith(".png"));
		byte[] png = Files.readAllBytes(new File(AppStorage.getScreenshotDir(), shots[0]).toPath());
		// A PNG file starts with one byte and then the letters "PNG", so bytes 1 to 3 check the
		// format.
		assertEquals("PNG", new String(png, 1, 3, "US-ASCII"));

		Rect ff = new Rect(720, 100, 800, 200);
		String on = a.getString(R.string.no_fast_forward), off = a.getString(R.string.fast_forward);
		touch(a, MotionEvent.ACTION_DOWN, ff);
		touch(a, MotionEvent.ACTION_UP, ff);
		// A press and release in toggle mode turns fast forward on, and the menu then offers to
		// turn it off.
		assertEquals(on, fastForwardTitle(a));
		// Hold mode turns a toggled fast forward off, then follows the key.
		prefs.edit().putString("fastForwardTrigger", "hold").commit();
		assertEquals(off, fastForwardTitle(a));
		touch(a, MotionEvent.ACTION_DOWN, ff);
		assertEquals(on, fastForwardTitle(a));
		touch(a, MotionEvent.ACTION_UP, ff);
		assertEquals(off, fastForwardTitle(a));

		// The menu key suspends emulation until the options menu closes.
		touch(a, MotionEvent.ACTION_DOWN, new Rect(720, 200, 800, 300));
		touch(a, MotionEvent.ACTION_UP, new Rect(720, 200, 800, 300));
		final int frames = state(40);
		Thread.sleep(100);
		// No frames pass in 100 ms while the options menu is open.
		assertEquals(frames, state(40));
		a.closeOptionsMenu();
		waitForFrames();
	}

	@Test
	public void solarAddonAttaches() throws Exception
	{
		// The game code SOLR in the header sets this ROM apart from the ABCD ROMs, and it brings
		// up a warning dialog when the game starts.
		start(TestRoms.write("solar.gba", "SOLR"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.solar_warning), shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void soundTrackGoesToEmulatorThread() throws Exception
	{
		EmulatorActivity a = start(TestRoms.write("game.gba", "ABCD")).get();
		prefs.edit().putBoolean("enableSound", true).commit();
		// With sound on, the volume keys control the music stream; turning it off returns them to
		// the default stream.
		assertEquals(AudioManager.STREAM_MUSIC, a.getVolumeControlStream());
		// Frames go on writing the console's samples to the playing track.
		waitForFrames();
		prefs.edit().putBoolean("enableSound", false).commit();
		assertEquals(AudioManager.USE_DEFAULT_STREAM_TYPE, a.getVolumeControlStream());
	}

	@Test
	public void tiltPressesDirection() throws Exception
	{
		ActivityController<EmulatorActivity> c = start(TestRoms.write("game.gba", "ABCD"));
		// "sensor" is the value of Context.SENSOR_SERVICE.
		SensorManager sensors = (SensorManager) c.get().getSystemService("sensor");
		Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		// The sensor is registered with the manager before the restart below, so the emulator
		// finds it when it registers its inputs.
		shadowOf(sensors).addSensor(orientation);
		prefs.edit().putString("useSensor", "all").commit();
		// Settings change while the emulator is stopped; it loads and registers its inputs on return.
		c.pause().stop().start().resume().windowFocusChanged(true);
		// A third orientation value of 20 tilts the device far enough to press one direction key.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(orientation, new float[] { 0, 0, 20 }).build());
		waitForKeys(0x20);
	}

	@Test
	public void mogaButtonPressesConsoleKey() throws Exception
	{
		// The controller's service app is installed, so MogaInput binds to it and joins the inputs.
		ResolveInfo service = new ResolveInfo();
		service.serviceInfo = new ServiceInfo();
		service.serviceInfo.packageName = "com.example.controller";
		service.serviceInfo.name = "com.example.controller.Service";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(IControllerService.class.getName()), service);
		EmulatorActivity a = start(TestRoms.write("game.gba", "ABCD")).get();
		MogaInput moga = null;
		// The inputs list is private, so it is read by reflection to reach the MogaInput instance.
		for (Object input : (List<?>) ReflectionHelpers.getField(a, "inputs"))
			if (input instanceof MogaInput)
				moga = (MogaInput) input;
		moga.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, 96));
		waitForKeys(2);
		// The controller going away releases every button.
		moga.onStateEvent(new StateEvent(1, 0));
		waitForKeys(0);
	}

	@Test
	public void iCadeKeysAndTrackballMoveDpad() throws Exception
	{
		// A paired iCade makes the activity remap its letter keys: A released is Left pressed, Q
		// released is Left released.
		BluetoothDevice pad = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(pad).setName("My iCade pad");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(pad));
		EmulatorActivity a = start(TestRoms.write("game.gba", "ABCD")).get();
		a.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_A));
		a.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_A));
		waitForKeys(0x20);
		a.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_Q));
		waitForKeys(0);

		// A trackball roll down holds Down for a few frames.
		a.onTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 1, 0));
		waitForKeys(0x80);
		waitForKeys(0);
	}

	/** The emulator's RGB565 value of a pixel that the screen's bitmap reads back as ARGB. */
	private static int argbToRgb565(int argb)
	{
		// Each channel keeps its top bits, 5 for red, 6 for green and 5 for blue, shifted into
		// RGB565 places: 0xFFFF0000 gives 0xF800 and 0xFF0000FF gives 0x001F.
		return (argb >> 19 & 0x1F) << 11 | (argb >> 10 & 0x3F) << 5 | (argb >> 3 & 0x1F);
	}
}
