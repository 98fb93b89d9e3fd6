/*
 * Drives the layout profile list and the layout editor under Robolectric: naming and deleting
 * profiles; dragging, resizing and removing controls in ControlLayoutView; the editor's menus; and
 * the XML layout file the editor writes on pause. One test carries an edited layout into
 * EmulatorActivity and touches its surface to check that the moved control answers at its new
 * place. Gestures are built from raw MotionEvents by touch, drag and longPress. Main-looper work
 * is run with idle, and emulator-thread work is waited for with drain.
 */
package com.ixravio.free.gba.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ixravio.free.gba.AppStorage;
import com.ixravio.free.gba.EmulatorActivity;
import com.ixravio.free.gba.EmulatorThread;
import com.ixravio.free.gba.R;
import com.ixravio.free.gba.TestRoms;
import com.ixravio.free.gba.input.InputSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LayoutEditorTest
{
	@After
	public void tearDown()
	{
		// Closes the consoles that the emulator part of the first test leaves in Link.
		TestRoms.closeAll();
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static LayoutsActivity startProfiles()
	{
		return Robolectric.buildActivity(LayoutsActivity.class).setup().get();
	}

	/** New profile from the options menu, the name typed into the dialog and OK pressed. */
	private static void newProfile(LayoutsActivity list, String name)
	{
		shadowOf(list).clickMenuItem(R.id.menu_new_profile);
		// Idling after the menu click shows the dialog, and idling after OK lets the profile be
		// added and the editor be started.
		idle();
		final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.name)).setText(name);
		dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static ActivityController<LayoutEditor> startEditor(Intent intent)
	{
		return Robolectric.buildActivity(LayoutEditor.class, intent).setup();
	}

	private static ActivityController<LayoutEditor> startEditor(String profile)
	{
		return startEditor(new Intent().putExtra("profile-name", profile));
	}

	/** A long press at (x, y); returns the context menu shown, as a list dialog. */
	private static AlertDialog longPress(View view, int x, int y)
	{
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		// Advances the paused main looper's clock by the long-press timeout, so the view's pending
		// long-press callback runs before the finger lifts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout()));
		touch(view, MotionEvent.ACTION_UP, x, y);
		// The context menu shows as an AlertDialog list, so it is read back as the latest alert
		// dialog.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void confirm(Activity activity, int menuId)
	{
		shadowOf(activity).clickMenuItem(menuId);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static ControlLayoutView layoutView(LayoutEditor editor)
	{
		// The ControlLayoutView is the content frame's first child.
		return (ControlLayoutView) ((ViewGroup) editor.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static ControlLayoutView.LayoutControl item(ControlLayoutView view, String type)
	{
		// Returns the first control of that type, or null once it has been removed.
		for (ControlLayoutView.LayoutControl c : view.getAllItems())
			if (type.equals(c.getType()))
				return c;
		return null;
	}

	private static void touch(View view, int action, float x, float y)
	{
		final long now = SystemClock.uptimeMillis();
		final MotionEvent ev = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(ev);
		// MotionEvent.obtain takes events from a pool, so each one is recycled after dispatch.
		ev.recycle();
	}

	private static void drag(View view, int x, int y, int dx, int dy)
	{
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		// The first of the two moves goes half way, so a (100, -150) drag passes through (+50,
		// -75) before it ends.
		touch(view, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2);
		touch(view, MotionEvent.ACTION_MOVE, x + dx, y + dy);
		touch(view, MotionEvent.ACTION_UP, x + dx, y + dy);
	}

	private static File layoutFile(String profile, View view)
	{
		// One file per profile and view size: profile "Pad" in a 320x470 view gives
		// Pad-320x470.xml in the layout directory.
		return new File(AppStorage.getLayoutDir(), profile + "-" + view.getWidth() + "x" + view.getHeight() + ".xml");
	}

	private static String bounds(Rect r)
	{
		// Builds the attribute as the file writes it, for example bounds="0,0,320,470".
		return "bounds=\"" + r.left + "," + r.top + "," + r.right + "," + r.bottom + "\"";
	}

	/** Returns once the emulator thread has run every task queued before. */
	private static void drain(EmulatorThread thread) throws InterruptedException
	{
		final CountDownLatch done = new CountDownLatch(1);
		// Tasks run in queue order, so once the latch counts down every earlier task has run; the
		// 5 s timeout fails the test instead of hanging it.
		thread.runOnEmulatorThread(done::countDown);
		assertTrue(done.await(5, TimeUnit.SECONDS));
	}

	@Test
	public void newProfileEditedSavedUsedByEmulatorAndDeleted() throws Exception
	{
		final LayoutsActivity list = startProfiles();
		// Surrounding spaces are trimmed, and the new profile becomes the chosen one in
		// preferences.
		newProfile(list, " Pad ");
		final Intent edit = shadowOf(list).getNextStartedActivity();
		assertEquals("Pad", edit.getStringExtra("profile-name"));
		assertEquals("Pad", LayoutsActivity.getProfile(PreferenceManager.getDefaultSharedPreferences(list)));

		final ActivityController<LayoutEditor> editor = startEditor(edit);
		final ControlLayoutView view = layoutView(editor.get());
		final ControlLayoutView.LayoutControl tl = item(view, "tl");
		final Rect from = new Rect(tl.getBounds());
		// Dragging from the centre moves the whole tl item, so its new bounds must differ from the
		// old ones.
		drag(view, from.centerX(), from.centerY(), 100, -150);
		final Rect moved = new Rect(tl.getBounds());
		assertNotEquals(from, moved);
		// Pausing saves the layout, so the file is read before stop and destroy.
		editor.pause();
		final File file = layoutFile("Pad", view);
		final String xml = new String(Files.readAllBytes(file.toPath()), "UTF-8");
		// The type and bounds attributes must sit next to each other, in this order, for the
		// substring to match.
		assertTrue(xml, xml.contains("type=\"tl\" " + bounds(moved)));
		editor.stop().destroy();

		// The emulator's on-screen L button is where the editor put it. Emulation stays paused
		// (no window focus): the surface tasks run on the emulator thread all the same.
		PreferenceManager.getDefaultSharedPreferences(list).edit().putBoolean("enableGl", false).commit();
		final ActivityController<EmulatorActivity> emu = TestRoms.startEmulator(TestRoms.write("game.gba", "ABCD"));
		// Committed after start, this change makes the running emulator create its on-screen
		// controls.
		PreferenceManager.getDefaultSharedPreferences(list).edit().putBoolean("enableVKeypad", true).commit();
		// Reflection reads the private fields: the emulator thread to drain and the controls whose
		// button state is checked.
		final EmulatorThread thread = ReflectionHelpers.getField(emu.get(), "emulatorThread");
		final InputSource controls = ReflectionHelpers.getField(emu.get(), "onScreenControls");
		final SurfaceView surface = (SurfaceView) ((ViewGroup) emu.get().findViewById(android.R.id.content)).getChildAt(0);
		final ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
		// The fake holder's callbacks are called by hand, created first and then changed to the
		// editor view's size, so the layout file for that size is the one just written. Each step
		// is drained because it runs on the emulator thread.
		for (SurfaceHolder.Callback c : holder.getCallbacks())
			c.surfaceCreated(holder);
		drain(thread);
		for (SurfaceHolder.Callback c : holder.getCallbacks())
			c.surfaceChanged(holder, PixelFormat.RGB_565, view.getWidth(), view.getHeight());
		drain(thread);
		// The old position no longer presses anything (state 0); after lifting, a touch at the new
		// position gives 512, which is 1 << 9.
		touch(surface, MotionEvent.ACTION_DOWN, from.centerX(), from.centerY());
		assertEquals(0, controls.getState());
		touch(surface, MotionEvent.ACTION_UP, from.centerX(), from.centerY());
		touch(surface, MotionEvent.ACTION_DOWN, moved.centerX(), moved.centerY());
		assertEquals(512, controls.getState());
		touch(surface, MotionEvent.ACTION_UP, moved.centerX(), moved.centerY());
		emu.pause().stop().destroy();

		// Deleting the checked profile deletes its layout files.
		shadowOf(list).clickMenuItem(R.id.menu_delete_profile);
		assertFalse(file.exists());
		assertEquals(1, list.getListView().getCount());
	}

	@Test
	public void emptyOrDuplicateNameRefused()
	{
		final LayoutsActivity list = startProfiles();
		// A blank name is refused as invalid and "Default", row 0's name, as a duplicate; neither
		// starts the editor or adds a row.
		newProfile(list, "  ");
		assertEquals(list.getString(R.string.profile_name_invalid), ShadowToast.getTextOfLatestToast());
		newProfile(list, "Default");
		assertEquals(list.getString(R.string.profile_name_duplicated), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(list).getNextStartedActivity());
		assertEquals(1, list.getListView().getCount());
	}

	@Test
	public void cornerDragResizesOnGridWithinMinimumAndAspectRatio()
	{
		final ControlLayoutView view = layoutView(startEditor("P").get());
		// The video keeps its ratio and stops at its minimum, half the 240x160 picture.
		final ControlLayoutView.LayoutControl video = item(view, "video");
		final Rect v = new Rect(video.getBounds());
		// The drag starts 3 px inside the bottom-right corner to grab it; shrinking by 300 each
		// way would pass the minimum, so the size stops at 120x80 with left and top fixed.
		drag(view, v.right - 3, v.bottom - 3, -300, -300);
		assertEquals(new Rect(v.left, v.top, v.left + 120, v.top + 80), video.getBounds());
		// Other items resize freely; their corner snaps to the 10 px grid, as a move does.
		final ControlLayoutView.LayoutControl tl = item(view, "tl");
		final Rect t = new Rect(tl.getBounds());
		drag(view, t.right - 3, t.bottom - 3, 33, 7);
		// After a (33, 7) drag the corner lands on the grid at (120, 280).
		assertEquals(new Rect(t.left, t.top, 120, 280), tl.getBounds());
		// From 3 px inside the top-left corner the drag moves the item instead. Its 110x60 size is
		// kept, so it started at (10, 220), and (10 + 26, 220 + 14) = (36, 234) lands on (40,
		// 230).
		drag(view, t.left + 3, t.top + 3, 26, 14);
		assertEquals(new Rect(40, 230, 150, 290), tl.getBounds());
	}

	@Test
	public void longPressOpensTheItemsContextMenu() throws Exception
	{
		final ActivityController<LayoutEditor> editor = startEditor("P");
		final ControlLayoutView view = layoutView(editor.get());
		// Point (160, 100) lies on the video item; its menu has four entries, the third naming
		// best scaling at 1 and the fourth the aspect-ratio break.
		AlertDialog menu = longPress(view, 160, 100);
		assertEquals(4, menu.getListView().getCount());
		assertEquals(editor.get().getString(R.string.best_scaling, 1), menu.getListView().getItemAtPosition(2).toString());
		assertEquals(editor.get().getString(R.string.break_aspect_ratio), menu.getListView().getItemAtPosition(3).toString());
		// The first entry makes the video fill the whole 320x470 view.
		shadowOf(menu).clickOnItem(0);
		idle();
		assertEquals(new Rect(0, 0, 320, 470), item(view, "video").getBounds());

		final Rect tl = item(view, "tl").getBounds();
		// A control's menu has a single entry, and it removes the control.
		menu = longPress(view, tl.centerX(), tl.centerY());
		assertEquals(1, menu.getListView().getCount());
		shadowOf(menu).clickOnItem(0);
		idle();
		assertNull(item(view, "tl"));

		// Both edits were layout changes, saved on pause.
		editor.pause();
		final String xml = new String(Files.readAllBytes(layoutFile("P", view).toPath()), "UTF-8");
		assertTrue(xml, xml.contains("type=\"video\" bounds=\"0,0,320,470\""));
		assertFalse(xml, xml.contains("\"tl\""));
	}

	@Test
	public void editorMenuRemovesAddsResetsAndQuits()
	{
		final LayoutEditor editor = startEditor("P").get();
		final ControlLayoutView view = layoutView(editor);
		// Once confirmed, removing controls leaves the video item alone.
		confirm(editor, R.id.menu_remove_controls);
		assertEquals(1, view.getAllItems().size());
		assertEquals("video", view.getAllItems().get(0).getType());

		shadowOf(editor).clickMenuItem(R.id.menu_add_control);
		final AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
		// The add list has 19 entries, and the first one adds a d-pad.
		assertEquals(19, add.getListView().getCount());
		// At 120 × 1.2 = 144 px per side, centring gives left (320 − 144) / 2 = 88 and top (470 −
		// 144) / 2 = 163, so right is 232 and bottom is 307.
		shadowOf(add).clickOnItem(0);
		idle();
		// The d-pad, 120 units at scale 1.2, centred in the 320x470 view.
		assertEquals(new Rect(88, 163, 232, 307), item(view, "dpad").getBounds());

		// Reset restores the default layout: seven items, with video first.
		confirm(editor, R.id.menu_reset_controls);
		assertEquals(7, view.getAllItems().size());
		assertEquals("video", view.getAllItems().get(0).getType());

		shadowOf(editor).clickMenuItem(R.id.menu_quit);
		assertTrue(editor.isFinishing());
	}

	@Test
	public void profileContextMenuEditsAndDeletes()
	{
		final LayoutsActivity list = startProfiles();
		newProfile(list, "A");
		newProfile(list, "B");
		final ListView rows = list.getListView();
		// The rows are Default, A and B in that order; clicking row 1 checks A and stores it as
		// the chosen profile.
		shadowOf(rows).performItemClick(1);
		assertEquals("A", LayoutsActivity.getProfile(PreferenceManager.getDefaultSharedPreferences(list)));
		// Discards the editor intents from creating the two profiles, so the next started activity
		// is the edit from the context menu.
		shadowOf(list).clearNextStartedActivities();

		// Row 0 can't be deleted; deleting the row below the checked one keeps the check.
		rows.showContextMenuForChild(rows.getChildAt(0));
		// Entry 1 of the context menu is delete, used on both rows.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		rows.showContextMenuForChild(rows.getChildAt(2));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		idle();
		assertEquals(2, rows.getCount());
		// The checked position is read back as a name, so a check that had shifted to another row
		// would show here.
		assertEquals("A", rows.getItemAtPosition(rows.getCheckedItemPosition()));

		rows.showContextMenuForChild(rows.getChildAt(1));
		// Entry 0 edits: the editor starts with the row's profile name.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("A", shadowOf(list).getNextStartedActivity().getStringExtra("profile-name"));
	}
}
