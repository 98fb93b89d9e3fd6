package com.ixravio.free.gba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.ixravio.libs.gba.Console;
import com.ixravio.libs.gba.Link;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The emulator gets no window focus here, so its thread runs no frames: one frame is run by hand
 * to read the stand-in's count of enabled cheats (screen pixel 2).
 */
@RunWith(RobolectricTestRunner.class)
public class CheatsTest
{
	@After
	public void tearDown()
	{
		TestRoms.closeAll();
	}

	private static int enabledCheats()
	{
		ByteBuffer screen = ByteBuffer.allocateDirect(240 * 160 * 2).order(ByteOrder.LITTLE_ENDIAN);
		Link.getInstance().current.setScreenBuffer(screen);
		Link.getInstance().runFrame(true);
		return screen.getShort(4) & 0xFFFF;
	}

	private static CheatsActivity openCheats(ActivityController<EmulatorActivity> c)
	{
		shadowOf(c.get()).clickMenuItem(R.id.menu_cheats);
		c.pause();
		return Robolectric.buildActivity(CheatsActivity.class, shadowOf(c.get()).getNextStartedActivity()).setup().get();
	}

	private static void add(CheatsActivity cheats, String name, String code)
	{
		((TextView) cheats.findViewById(R.id.cheat_name)).setText(name);
		((TextView) cheats.findViewById(R.id.cheat_code)).setText(code);
		cheats.findViewById(R.id.add_cheat).performClick();
	}

	@Test
	public void addedCheatIsSavedReachesConsoleAndSurvivesRestart() throws Exception
	{
		File rom = TestRoms.write("game.gba", "ABCD");
		ActivityController<EmulatorActivity> c = TestRoms.startEmulator(rom);
		add(openCheats(c), "Money", "02000000 000000FF");
		assertEquals(1, enabledCheats());
		c.get().finish();
		c.stop().destroy();

		c = TestRoms.startEmulator(rom);
		assertEquals(1, enabledCheats());
		ListView list = openCheats(c).getListView();
		assertEquals(1, list.getCount());
		assertEquals("Money", list.getAdapter().getItem(0).toString());
		assertTrue(list.isItemChecked(0));

		// link play clears the session; a change of enableCheats reloads it through syncCheats
		// (the key itself is read as gsv(30), null from the stand-in, so its value can't turn them off)
		Link.getInstance().current.getSession().clear();
		assertEquals(0, enabledCheats());
		PreferenceManager.getDefaultSharedPreferences(c.get()).edit().putBoolean("enableCheats", true).commit();
		assertEquals(1, enabledCheats());
		c.stop().destroy();
	}

	@Test
	public void emptyFieldAndUnparsableCodeAreRefused() throws Exception
	{
		ActivityController<EmulatorActivity> c = TestRoms.startEmulator(TestRoms.write("game.gba", "ABCD"));
		CheatsActivity cheats = openCheats(c);
		add(cheats, "", "02000000 000000FF");
		assertEquals(cheats.getString(R.string.cheat_empty_field), ShadowToast.getTextOfLatestToast());
		add(cheats, "Bad", "0200000 XYZ");
		assertEquals(cheats.getString(R.string.cheat_invalid_code), ShadowToast.getTextOfLatestToast());
		assertEquals(0, cheats.getListView().getCount());
		assertEquals(0, enabledCheats());
		assertTrue(new ConsoleSession("game").getCheats().isEmpty());
		c.stop().destroy();
	}

	@Test
	public void disableDeleteAndAddWhileCleared() throws Exception
	{
		ActivityController<EmulatorActivity> c = TestRoms.startEmulator(TestRoms.write("game.gba", "ABCD"));
		CheatsActivity cheats = openCheats(c);
		ListView list = cheats.getListView();
		add(cheats, "A", "02000000 000000FF");
		add(cheats, "B", "03000000 0001");
		assertEquals(2, enabledCheats());

		list.performItemClick(null, 0, 0);
		assertFalse(list.isItemChecked(0));
		assertEquals(1, enabledCheats());
		assertFalse(new ConsoleSession("game").getCheats().get(0).enabled);

		// deleting A moves B to index 0, and the console still has B enabled
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		List<ConsoleSession.Cheat> saved = new ConsoleSession("game").getCheats();
		assertEquals(1, saved.size());
		assertEquals("B", saved.get(0).name);
		assertEquals(1, list.getCount());
		assertEquals(1, enabledCheats());
		list.performItemClick(null, 0, 0);
		assertEquals(0, enabledCheats());

		// while the session is cleared (link play) a new cheat is listed but not applied
		Link.getInstance().current.getSession().clear();
		add(cheats, "C", "02000004 00000001");
		assertEquals(2, list.getCount());
		assertEquals(0, enabledCheats());
		c.stop().destroy();
	}
}
