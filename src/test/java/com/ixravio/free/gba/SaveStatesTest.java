/*
 * Drives EmulatorActivity under Robolectric through its save-state features. It saves to and loads
 * from a slot through the SaveSlotsActivity picker, quick-saves and loads from on-screen buttons
 * in slot 0, auto-saves into slot 10 on stop and restores it at start, and checks the toasts for
 * failed loads. Each check compares frame counts read from the console's state blob and from a
 * slot file, so a load counts as working when the console's count returns to the saved one.
 * Emulation advances on its own thread, so the tests poll with waitPast instead of idling a
 * looper.
 */
package com.ixravio.free.gba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ixravio.libs.gba.Console;
import com.ixravio.libs.gba.Link;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SaveStatesTest
{
	@After
	public void tearDown()
	{
		// Each test starts a console through the shared Link, so clearing it here keeps a later
		// test's Link.getInstance().current from being a leftover console.
		TestRoms.closeAll();
	}

	/** The stand-in's frame count, from its state blob (bytes 40..43, little endian). */
	static int frameCount(Console console)
	{
		byte[] b = console.saveStateToMemory();
		// Masking with 0xFF stops sign extension before the shifts: bytes 05 01 00 00 at offsets
		// 40..43 give 5 | 1 << 8 = 261.
		return (b[40] & 0xFF) | (b[41] & 0xFF) << 8 | (b[42] & 0xFF) << 16 | (b[43] & 0xFF) << 24;
	}

	/**
	 * Reads the same field from a saved slot file, so a file's count can be compared with the live
	 * console's.
	 */
	static int frameCount(File state) throws IOException
	{
		RandomAccessFile in = new RandomAccessFile(state, "r");
		try
		{
			in.seek(40);
			// readInt is big endian, so reverseBytes restores the little-endian field: bytes 05 01
			// 00 00 read as 0x05010000 and reverse to 261.
			return Integer.reverseBytes(in.readInt());
		} finally
		{
			in.close();
		}
	}

	/** Waits (10 s at most) until the emulator thread has run past the given frame. */
	static void waitPast(Console console, int frame) throws InterruptedException
	{
		// Returns as soon as the count is above frame, so waitPast(console, 0) only proves that
		// emulation has started; the 10000-pass check turns a stalled thread into a failed
		// assertion instead of a hang.
		for (int i = 0; frameCount(console) <= frame; i++)
		{
			assertTrue("emulation does not advance", i < 10000);
			Thread.sleep(1);
		}
	}

	/** The emulator as Android leaves it: resumed, and running once its window has focus. */
	static ActivityController<EmulatorActivity> start(File rom)
	{
		return TestRoms.startEmulator(rom).windowFocusChanged(true);
	}

	/** Opens the slot screen from the menu (the emulator pauses) and picks a slot in it. */
	private static SaveSlotsActivity openSlots(ActivityController<EmulatorActivity> c, int menuId)
	{
		shadowOf(c.get()).clickMenuItem(menuId);
		// Android pauses the emulator once the picker starts, so the controller is paused before
		// the picker is built, in the same order.
		c.pause();
		// The picker is built from the intent the emulator sent for a result, so pick can route
		// the result back to that request.
		Intent intent = shadowOf(c.get()).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(SaveSlotsActivity.class, intent).setup().get();
	}

	private static void pick(ActivityController<EmulatorActivity> c, SaveSlotsActivity slots, int slot)
	{
		// The list position is passed as the slot number, so rows and slots must match one to one.
		slots.getListView().performItemClick(null, slot, slot);
		ShadowActivity shadow = shadowOf(slots);
		assertTrue(slots.isFinishing());
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		// Hands the picker's result back to the emulator against the intent that started it, as
		// Android does on return.
		shadowOf(c.get()).receiveResult(slots.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
	}

	@Test
	public void stateSavedInSlotIsListedAndLoadsBack() throws Exception
	{
		ActivityController<EmulatorActivity> c = start(TestRoms.write("game.gba", "ABCD"));
		Console console = Link.getInstance().current;
		// At least one frame has run before the save, so the saved count is above zero.
		waitPast(console, 0);
		pick(c, openSlots(c, R.id.menu_save_state), 3);
		File state = SaveSlotsActivity.getStateFile("game", 3);
		int saved = frameCount(state);
		// Resuming with focus restarts emulation, and waiting past the saved count moves the
		// console away from it, so the final equality can only come from the load.
		c.resume().windowFocusChanged(true);
		waitPast(console, saved);

		SaveSlotsActivity slots = openSlots(c, R.id.menu_load_state);
		ListView list = slots.getListView();
		// Row 3 is built straight from the adapter: its title names slot 3, and its summary is not
		// the empty-slot text because slot 3 now holds a state.
		View row = list.getAdapter().getView(3, null, list);
		assertEquals(slots.getString(R.string.save_slot, 3), ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
		assertNotEquals(slots.getString(R.string.save_slot_empty), ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
		assertTrue(list.getAdapter().isEnabled(3));
		assertFalse("an empty slot can't be loaded", list.getAdapter().isEnabled(4));
		pick(c, slots, 3);
		assertEquals(saved, frameCount(console));
		c.stop().destroy();
	}

	@Test
	public void quickSaveAndLoadUseSlotZeroFromOnScreenControls() throws Exception
	{
		ActivityController<EmulatorActivity> c = start(TestRoms.write("game.gba", "ABCD"));
		EmulatorActivity emu = c.get();
		Console console = Link.getInstance().current;
		// enableVKeypad is replayed at start under a gsv key, so the change creates the controls
		PreferenceManager.getDefaultSharedPreferences(emu).edit().putBoolean("hideControls", true).putBoolean("enableVKeypad", true).commit();
		HashMap<String, Rect> rects = new HashMap<String, Rect>();
		// Rectangles keyed "save" and "load" sit side by side over x 0..200 and y 0..100, so
		// touches at y 50 with x 50 and x 150 land on one each.
		rects.put("save", new Rect(0, 0, 100, 100));
		rects.put("load", new Rect(100, 0, 200, 100));
		emu.onScreenControls.rebuildButtons(null, rects);
		View surface = ((ViewGroup) emu.findViewById(android.R.id.content)).getChildAt(0);

		waitPast(console, 0);
		touch(surface, 50);
		File state = SaveSlotsActivity.getStateFile("game", 0);
		// The file is read straight after the touch, so the quick save has finished by the time
		// touch returns.
		int saved = frameCount(state);
		waitPast(console, saved);
		// The emulator is paused before the quick load, as the slot screen does in the test above,
		// so the count checked next is the loaded one.
		c.pause();
		touch(surface, 150);
		assertEquals(saved, frameCount(console));
		c.stop().destroy();
	}

	private static void touch(View view, float x)
	{
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 50, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 50, 0));
	}

	@Test
	public void autoSaveWritesSlotTenOnStopAndRestoresItAtStart() throws Exception
	{
		// Auto-save is turned on before the activity exists, so it holds for both the stop and the
		// next start.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("autoSave", true).commit();
		File rom = TestRoms.write("game.gba", "ABCD");
		ActivityController<EmulatorActivity> c = start(rom);
		waitPast(Link.getInstance().current, 0);
		// The activity finishes before pause and stop, and slot 10 is read after stop but before
		// destroy.
		c.get().finish();
		c.pause().stop();
		int saved = frameCount(SaveSlotsActivity.getStateFile("game", 10));
		c.destroy();

		// Only create() runs, with no resume or focus, so the new console's count can only come
		// from slot 10 restored at start.
		c = Robolectric.buildActivity(EmulatorActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(rom))).create();
		assertEquals(saved, frameCount(Link.getInstance().current));
		c.get().finish();
		c.destroy();
	}

	@Test
	public void loadErrorsShowTheirMessages() throws Exception
	{
		ActivityController<EmulatorActivity> c = start(TestRoms.write("game.gba", "ABCD"));
		// With no state file for this ROM, the load item shows a toast and opens no picker.
		shadowOf(c.get()).clickMenuItem(R.id.menu_load_state);
		assertEquals(c.get().getString(R.string.savestate_not_avail), ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(c.get()).getNextStartedActivity() == null);

		// another ROM's state in slot 1 (the blob layout of the stand-in), an unknown format in 2
		byte[] blob = new byte[48];
		// The 48 bytes cover the offsets these tests read, the frame count at 40..43 and the key
		// state at 44..47; bytes 8..39 get 32 ASCII characters and the rest stays zero.
		System.arraycopy("GBAS".getBytes("US-ASCII"), 0, blob, 0, 4);
		blob[4] = 1;
		System.arraycopy("0123456789abcdef0123456789abcdef".getBytes("US-ASCII"), 0, blob, 8, 32);
		write(SaveSlotsActivity.getStateFile("game", 1), blob);
		// Slot 2 gets three bytes that follow none of the layout above.
		write(SaveSlotsActivity.getStateFile("game", 2), new byte[] { 1, 2, 3 });

		// Each load opens the picker again because pick finishes it, and the latest toast tells
		// the two failures apart.
		pick(c, openSlots(c, R.id.menu_load_state), 1);
		assertEquals(c.get().getString(R.string.savestate_error_rom_mismatch), ShadowToast.getTextOfLatestToast());
		pick(c, openSlots(c, R.id.menu_load_state), 2);
		assertEquals(c.get().getString(R.string.savestate_error_version), ShadowToast.getTextOfLatestToast());
		c.stop().destroy();
	}

	private static void write(File file, byte[] data) throws IOException
	{
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
	}
}
