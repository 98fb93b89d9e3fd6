/*
 * Drives emulation on its own thread, started by the constructor: run loops and sleeps until
 * notifyAll, runs queued tasks first and otherwise calls runFrame. runFrame feeds keys, the link
 * connection and the peripheral listener, runs Link.runFrame and writes audio. The object's
 * monitor guards the pause, suspend and task state, and the idle flag lets suspend wait until a
 * frame ends. Each console draws into screenBuffer, which captureScreen copies under the same lock
 * that runFrame holds around Link.runFrame; sensors are started when a frame is about to run and
 * stopped while the loop waits.
 */
package com.ixravio.free.gba;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioTrack;

import com.ixravio.free.gba.graphics.Renderer;
import com.ixravio.libs.gba.Console;
import com.ixravio.libs.gba.Link;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * Runs Link.runFrame for the open consoles, paced by a FrameLimiter. Emulation runs only while the
 * thread is resumed and not suspended; tasks given to runOnEmulatorThread run between frames,
 * also while emulation is stopped, and the caller waits until its task has run.
 */
public final class EmulatorThread implements Runnable
{
	public interface EmulatorListener
	{
		/**
		 * Called after each rendered frame, on the emulator thread.
		 */
		void drawFrame();
	}

	public interface KeyStateListener
	{
		void onKeyStateChanged(int keys, int previousKeys);
	}

	public interface PeripheralListener
	{
		void update();
	}

	public interface SensorListener
	{
		void start();

		void stop();
	}

	/**
	 * screenBuffer holds 2 bytes a pixel, read back as RGB_565, so 240 * 160 * 2 = 76800 bytes.
	 */
	private static final int SCREEN_WIDTH = 240;
	private static final int SCREEN_HEIGHT = 160;
	/**
	 * Frames that a trackball movement holds its direction.
	 */
	private static final int TRACKBALL_FRAMES = 8;

	private final Thread thread = new Thread(this, "EmulatorThread");
	private final Link link;
	private final FrameLimiter frameLimiter = new FrameLimiter();
	private final ArrayList<Runnable> tasks = new ArrayList<Runnable>();
	private final ByteBuffer screenBuffer = ByteBuffer.allocateDirect(SCREEN_WIDTH * SCREEN_HEIGHT * 2)
			.order(ByteOrder.nativeOrder());
	/**
	 * getAudioSamples fills it each frame and only the count it returns is written to the track.
	 */
	private final short[] audioBuffer = new short[4096];

	private boolean running = true;
	private boolean paused = true;
	/**
	 * Counts nested suspend calls; no frame runs until it is back to 0.
	 */
	private int suspendCount;
	/**
	 * True while no frame is running; it starts true, so a suspend before the first frame returns
	 * at once.
	 */
	private boolean idle = true;
	private boolean sensorsStarted;
	/**
	 * Each queued task takes a ticket from tasksQueued, and its caller waits until tasksDone
	 * reaches it; tasks run in queue order, so the count is enough.
	 */
	private long tasksQueued;
	private long tasksDone;

	/**
	 * Written by the UI side and read once a frame without the lock.
	 */
	private volatile int keys;
	private int previousKeys;
	private int trackballKeys;
	/**
	 * Frames left in which trackballKeys is ORed into the keys.
	 */
	private int trackballFrames;

	private Console screenConsole;
	private Renderer.Texture texture;
	private EmulatorListener emulatorListener;
	private Renderer.Layer videoLayer;
	private RectF videoRect;

	private volatile AudioTrack audioTrack;
	private volatile LinkConnection linkConnection;
	private volatile KeyStateListener keyStateListener;
	private volatile PeripheralListener peripheralListener;
	private volatile SensorListener sensorListener;

	public EmulatorThread(Link link)
	{
		this.link = link;
		frameLimiter.reset();
		thread.start();
	}

	public Console getConsole()
	{
		return link.current;
	}

	public synchronized void pause()
	{
		paused = true;
		notifyAll();
	}

	public synchronized void resume()
	{
		// The limiter restarts its timing only when coming out of pause; resume while already
		// running leaves it as is.
		if (paused)
			frameLimiter.reset();
		paused = false;
		notifyAll();
	}

	/**
	 * Nested with unsuspend. Returns once no frame is running.
	 */
	public synchronized void suspend()
	{
		++suspendCount;
		// wait inside waitIdle releases the lock, so the loop can finish its frame, set idle and
		// notify.
		waitIdle();
	}

	public synchronized void unsuspend()
	{
		if (suspendCount > 0)
			--suspendCount;
		notifyAll();
	}

	public void shutdown()
	{
		synchronized (this)
		{
			running = false;
			notifyAll();
		}
		// Joining from the emulator thread itself would never return, so a task or listener
		// calling this only clears running.
		if (Thread.currentThread() != thread)
		{
			try
			{
				thread.join();
			} catch (InterruptedException ignore)
			{
			}
		}
	}

	/**
	 * Returns once the task has run: callers hand it fields that they clear right after.
	 */
	public synchronized void runOnEmulatorThread(Runnable task)
	{
		// A task from the emulator thread runs at once, since queuing it would wait on the very
		// thread that must run it.
		if (Thread.currentThread() == thread)
		{
			task.run();
			return;
		}
		tasks.add(task);
		final long ticket = ++tasksQueued;
		notifyAll();
		// The wait also ends if the thread stops before reaching the ticket.
		while (tasksDone < ticket && running)
		{
			try
			{
				wait();
			} catch (InterruptedException e)
			{
				return;
			}
		}
	}

	public void setKeys(int keys)
	{
		this.keys = keys;
	}

	public void setMaxFrameSkips(int frames)
	{
		frameLimiter.setMaxFrameSkip(frames);
	}

	/**
	 * 1.0 is the console's own 60 frames a second.
	 */
	public synchronized void setSpeed(float speed)
	{
		// For example 1.5 gives 90 frames a second and 0.5 gives 30; the cast drops any fraction.
		frameLimiter.setFrameRate((int) (60 * speed));
		frameLimiter.reset();
	}

	/**
	 * The caller owns the tracks: it releases the one it replaces, before this call.
	 */
	public void setAudioTrack(AudioTrack track)
	{
		audioTrack = track;
		if (track != null)
			track.play();
	}

	public void setLinkConnection(LinkConnection connection)
	{
		linkConnection = connection;
	}

	public void setKeyStateListener(KeyStateListener listener)
	{
		keyStateListener = listener;
	}

	public void setPeripheralListener(PeripheralListener listener)
	{
		peripheralListener = listener;
	}

	public synchronized void setSensorListener(SensorListener listener)
	{
		if (sensorListener != null && sensorsStarted)
			sensorListener.stop();
		sensorListener = listener;
		sensorsStarted = false;
	}

	/**
	 * Maps a trackball movement to the d-pad for a few frames.
	 */
	public synchronized void onTrackball(float x, float y)
	{
		int dpad = 0;
		// An axis at zero sets no bit, a diagonal sets two, and each call replaces the previous
		// direction and restarts the count.
		if (x < 0)
			dpad |= 0x20;
		else if (x > 0)
			dpad |= 0x10;
		if (y < 0)
			dpad |= 0x40;
		else if (y > 0)
			dpad |= 0x80;
		trackballKeys = dpad;
		trackballFrames = TRACKBALL_FRAMES;
	}

	public void attachRenderer(Renderer.Texture texture, EmulatorListener listener)
	{
		this.texture = texture;
		this.emulatorListener = listener;
		// The layer belonged to the previous renderer, so it is dropped; clearing screenConsole
		// makes the next frame hand the buffer to the console again.
		videoLayer = null;
		screenConsole = null;
	}

	public void detachRenderer(Renderer renderer)
	{
		emulatorListener = null;
		if (videoLayer != null)
			renderer.releaseLayer(videoLayer);
		videoLayer = null;
		texture = null;
	}

	public void setVideoRect(Renderer renderer, Rect rect)
	{
		// With videoLayer null, the next renderFrame passes null to drawLayer for the new
		// rectangle.
		videoRect = new RectF(rect);
		if (videoLayer != null)
			renderer.releaseLayer(videoLayer);
		videoLayer = null;
	}

	/**
	 * Binds the video texture, uploads the last frame and draws it into the video rectangle.
	 */
	public void renderFrame(Renderer renderer)
	{
		if (texture == null || videoRect == null)
			return;
		renderer.bindTexture(texture);
		// Sets the position back to 0 so the upload starts at the first pixel.
		screenBuffer.rewind();
		renderer.uploadBuffer(screenBuffer);
		videoLayer = renderer.drawLayer(videoLayer, videoRect, null, texture);
		renderer.drawSprite(videoLayer);
	}

	/**
	 * The current frame as a 240x160 bitmap.
	 */
	public Bitmap captureScreen()
	{
		final Bitmap bitmap = Bitmap.createBitmap(SCREEN_WIDTH, SCREEN_HEIGHT, Bitmap.Config.RGB_565);
		synchronized (this)
		{
			screenBuffer.rewind();
			bitmap.copyPixelsFromBuffer(screenBuffer);
		}
		return bitmap;
	}

	private void waitIdle()
	{
		// The emulator thread would wait on itself, and a stopped or dead thread never clears idle
		// again, so these cases return at once.
		while (!idle && running && thread.isAlive() && Thread.currentThread() != thread)
		{
			try
			{
				wait();
			} catch (InterruptedException e)
			{
				return;
			}
		}
	}

	private boolean canRun()
	{
		// A frame needs all three: not paused, no suspend in effect and a current console.
		return !paused && suspendCount == 0 && link.current != null;
	}

	@Override
	public void run()
	{
		final ArrayList<Runnable> pending = new ArrayList<Runnable>();
		while (true)
		{
			synchronized (this)
			{
				idle = true;
				notifyAll();
				// Queued tasks wake the loop even while no frame can run.
				while (running && tasks.isEmpty() && !canRun())
				{
					updateSensors(false);
					try
					{
						wait();
					} catch (InterruptedException ignore)
					{
					}
				}
				if (!running)
					break;
				// Tasks are moved out and run without the lock, so callers can queue more
				// meanwhile.
				pending.addAll(tasks);
				tasks.clear();
				// idle turns false only when a frame is about to run; a pass that runs only tasks
				// stays idle.
				if (pending.isEmpty())
				{
					idle = false;
					updateSensors(true);
				}
			}
			if (!pending.isEmpty())
			{
				for (int i = 0; i < pending.size(); i++)
					pending.get(i).run();
				synchronized (this)
				{
					tasksDone += pending.size();
					notifyAll();
				}
				pending.clear();
				continue;
			}
			runFrame();
		}
		// Reached only after shutdown: sensors stop and any waiter in waitIdle is released.
		synchronized (this)
		{
			updateSensors(false);
			idle = true;
			notifyAll();
		}
	}

	private void updateSensors(boolean start)
	{
		if (sensorListener != null && sensorsStarted != start)
		{
			sensorsStarted = start;
			if (start)
				sensorListener.start();
			else
				sensorListener.stop();
		}
	}

	private void runFrame()
	{
		final Console console = link.current;
		// A change of current console hands the new one the shared screen buffer.
		if (console != screenConsole)
		{
			screenConsole = console;
			console.setScreenBuffer(screenBuffer);
		}

		// keys is read once, so the whole frame uses one value even if the UI writes it meanwhile.
		int frameKeys = keys;
		synchronized (this)
		{
			if (trackballFrames > 0)
			{
				--trackballFrames;
				frameKeys |= trackballKeys;
			}
		}
		final KeyStateListener keyListener = keyStateListener;
		if (frameKeys != previousKeys && keyListener != null)
			keyListener.onKeyStateChanged(frameKeys, previousKeys);
		previousKeys = frameKeys;
		console.setKeys(frameKeys);

		final LinkConnection connection = linkConnection;
		if (connection != null)
		{
			// The peer's keys for this frame arrive before it runs, so both sides stay in step.
			connection.sendKeys(frameKeys);
			connection.processPackets();
		}

		final PeripheralListener peripheral = peripheralListener;
		if (peripheral != null)
			peripheral.update();

		final boolean skip = frameLimiter.shouldSkipFrame();
		final EmulatorListener listener = emulatorListener;
		final boolean render = !skip && listener != null;
		// Under the lock, so captureScreen never copies a frame while Link.runFrame is writing it.
		synchronized (this)
		{
			link.runFrame(render);
		}
		// drawFrame runs outside the lock, and only on frames the limiter did not skip.
		if (render)
			listener.drawFrame();

		final AudioTrack track = audioTrack;
		if (track != null)
		{
			final int samples = console.getAudioSamples(audioBuffer, audioBuffer.length);
			// Only the samples produced are written; a frame yielding none writes nothing.
			if (samples > 0)
				track.write(audioBuffer, 0, samples);
		}
	}
}
