/*
 * Checks that the emulator runs several consoles at once and that the file browser opens another
 * game. The first test opens a second console from the "another game" menu, switches between the
 * two, closes them one at a time, then closes all of them. The second test walks the browser's
 * folders and returns a picked ROM to the emulator as a new console. Both tests drive the shared
 * Link singleton, so each one leaves its consoles for tearDown to close.
 */
package com.ixravio.free.gba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.ixravio.free.gba.LinkPlayTest.click;
import static com.ixravio.free.gba.LinkPlayTest.latestDialog;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.ixravio.libs.gba.Console;
import com.ixravio.libs.gba.Link;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Several consoles from the emulator menu, and the file browser "another game" opens. */
@RunWith(RobolectricTestRunner.class)
public class ConsolesTest
{
	/**
	 * Link is a process-wide singleton, so link.current and getConsoles() hold state from whatever
	 * the activity under test did.
	 */
	private final Link link = Link.getInstance();
	private ActivityController<EmulatorActivity> controller;

	@After
	public void tearDown()
	{
		// The first test destroys its activity itself and sets controller to null, so here only a
		// still-running activity goes through the lifecycle.
		if (controller != null)
			controller.pause().stop().destroy();
		// Consoles live in the singleton rather than the activity, so they are closed here or they
		// would leak into the next test.
		TestRoms.closeAll();
	}

	/** "Another game" lists the open games; picking one opens it again in a new console. */
	private void openSameGameAgain(EmulatorActivity a)
	{
		shadowOf(a).clickMenuItem(R.id.menu_another_game);
		// The dialog lists the open games, and with one game open, position 0 is the running ROM.
		shadowOf(latestDialog()).clickOnItem(0);
	}

	@Test
	public void anotherGameOpensSecondConsoleThatCanBeSwitchedAndClosed() throws Exception
	{
		controller = TestRoms.startEmulator(TestRoms.write("game.gba", "GAME"));
		final EmulatorActivity a = controller.get();
		final Console first = link.current;
		openSameGameAgain(a);
		final Console second = link.current;
		assertEquals(2, link.getConsoles().size());
		assertNotSame(first, second);
		// The toast names the new console by its number, 2 here, because it joins one already
		// open.
		assertEquals(a.getString(R.string.console_number, 2), ShadowToast.getTextOfLatestToast());

		// Every item the menu handlers name is there; link play needs a single console.
		final Menu menu = new PopupMenu(a, a.getWindow().getDecorView()).getMenu();
		a.onCreateOptionsMenu(menu);
		// onPrepareOptionsMenu sets visibility after onCreateOptionsMenu inflates, so both run
		// before visibility is read.
		a.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.menu_switch_console).isVisible());
		assertTrue(menu.findItem(R.id.menu_close_all).isVisible());
		assertFalse(menu.findItem(R.id.menu_link_play).isVisible());

		shadowOf(a).clickMenuItem(R.id.menu_switch_console);
		// Position 0 is the console opened first, so picking it makes first current again.
		shadowOf(latestDialog()).clickOnItem(0);
		assertSame(first, link.current);

		// Close asks first; unticking the box stops the question for later closes.
		shadowOf(a).clickMenuItem(R.id.menu_close);
		final AlertDialog close = latestDialog();
		((CheckBox) close.findViewById(R.id.confirm_on_close)).setChecked(false);
		click(close, DialogInterface.BUTTON_POSITIVE);
		// The close acted on the current console, first, so only second remains.
		assertEquals(Arrays.asList(second), link.getConsoles());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(a).getBoolean("confirmOnClose", true));
		openSameGameAgain(a);
		// Recording the dialog count shows that the next close opens no new dialog and acts at
		// once.
		final int dialogs = ShadowDialog.getShownDialogs().size();
		shadowOf(a).clickMenuItem(R.id.menu_close);
		// Reopening made two consoles, and the unconfirmed close brings the count back to one.
		assertEquals(1, link.getConsoles().size());
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

		openSameGameAgain(a);
		shadowOf(a).clickMenuItem(R.id.menu_close_all);
		// Close-all still asks for confirmation, and confirming it finishes the activity.
		click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(a.isFinishing());
		controller.pause().stop().destroy();
		// This stops tearDown from driving the destroyed activity through pause, stop and destroy
		// again.
		controller = null;
		assertTrue(link.getConsoles().isEmpty());
	}

	/**
	 * Collects the adapter's items in display order so whole listings can be compared with one
	 * assertEquals.
	 */
	private static List<Object> names(ListView list)
	{
		final ArrayList<Object> names = new ArrayList<Object>();
		for (int i = 0; i < list.getCount(); i++)
			names.add(list.getItemAtPosition(i));
		return names;
	}

	@Test
	public void fileBrowserWalksFoldersWithFiltersAndReturnsPickedRom() throws Exception
	{
		final File rom = TestRoms.write("games/first.gba", "GAME");
		final File picked = TestRoms.write("games/more/Second.GBA", "SCND");
		// A .txt file is written so the listing can show that non-ROM files are filtered out.
		TestRoms.write("games/more/notes.txt", "NOTE");
		// An empty folder is made so the listing can show that folders appear whatever they hold.
		new File(rom.getParentFile(), "more/saves").mkdirs();
		controller = TestRoms.startEmulator(rom);
		final EmulatorActivity a = controller.get();
		shadowOf(a).clickMenuItem(R.id.menu_another_game);
		// The dialog's neutral button leaves the list of open games and starts the browser for a
		// result.
		click(latestDialog(), DialogInterface.BUTTON_NEUTRAL);
		final ShadowActivity.IntentForResult browse = shadowOf(a).getNextStartedActivityForResult();
		// The captured intent is replayed into a real FileBrowserActivity so its list can be
		// clicked.
		final FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class, browse.intent)
				.setup().get();
		final ListView list = browser.getListView();
		assertEquals(a.getString(R.string.load_rom), browser.getTitle());

		// Opens in the running game's folder; folders walk in, ".." walks up.
		assertEquals(Arrays.asList("..", "more/", "first.gba"), names(list));
		shadowOf(list).performItemClick(1);
		assertEquals(Arrays.asList("..", "saves/", "Second.GBA"), names(list));
		shadowOf(list).performItemClick(0);
		assertEquals(Arrays.asList("..", "more/", "first.gba"), names(list));
		shadowOf(list).performItemClick(1);
		// Position 2 in "more" is Second.GBA, and picking it finishes the browser with that file's
		// Uri.
		shadowOf(list).performItemClick(2);

		assertTrue(browser.isFinishing());
		assertEquals(Uri.fromFile(picked), shadowOf(browser).getResultIntent().getData());
		// Handing the browser's result back to the emulator opens the picked ROM as a second
		// console and makes it current.
		shadowOf(a).receiveResult(browse.intent, Activity.RESULT_OK, shadowOf(browser).getResultIntent());
		assertEquals(2, link.getConsoles().size());
		assertEquals(picked, link.current.getRomFile());
	}
}
