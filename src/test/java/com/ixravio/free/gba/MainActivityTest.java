/*
 * Robolectric tests cover the MainActivity start menu: the wait dialog, the ROM scan and its
 * cached list in DCGBA/romlist.txt, Continue, options and store links, shortcut creation, the
 * first-run intro with the storage request, and deleting ROMs with or without their saves. Files
 * are written under the shadow external storage directory. start builds and sets up a fresh
 * activity and idles the main looper; latest and click idle it around dialogs; scanned polls
 * because the scan runs on another thread. The "MainActivity" preferences hold lastGame, which
 * Continue, the launch and the intro check all use.
 */
package com.ixravio.free.gba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixravio.free.gba.settings.EmulatorSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{

	@Test
	public void waitDialogHidesWhenNoAdComes()
	{
		// The activity is only created, so the wait dialog is still showing; once it has been
		// started, resumed and made visible and the looper has idled, the dialog is gone with no
		// ad.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
		AlertDialog wait = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(wait.isShowing());
		controller.start().resume().visible();
		ShadowLooper.idleMainLooper();
		assertFalse(wait.isShowing());
	}

	@Test
	public void newGameScansListsAndStartsTheRom() throws Exception
	{
		File gba = TestRoms.write("games/a.gba", "AAAA");
		File bin = TestRoms.write("b.bin", "BBBB");
		File zip = write("games/deep/c.zip", new byte[16]);
		// fake.gba is left out of the expected list despite its extension, as is readme.txt, while
		// b.bin and c.zip in a subfolder are listed: three in all.
		write("games/fake.gba", new byte[1024]);
		TestRoms.write("games/readme.txt", "TTTT");
		// SECONDARY_STORAGE is unset here: no folder "null" in the working directory is scanned.
		File ghost = new File("null", "ghost.gba");
		// A copy of a.gba in "null" would show up as a fourth entry if that folder were scanned.
		ghost.getParentFile().mkdirs();
		ghost.getParentFile().deleteOnExit();
		Files.copy(gba.toPath(), ghost.toPath(), StandardCopyOption.REPLACE_EXISTING);
		ghost.deleteOnExit();
		MainActivity activity = start(null);
		activity.findViewById(R.id.button_newgame).performClick();
		AlertDialog offer = latest();
		assertEquals("Rom list not found!", shadowOf(offer).getTitle());
		click(offer, DialogInterface.BUTTON_POSITIVE);
		AlertDialog list = scanned(offer);
		assertEquals("Found 3 rom(s)", shadowOf(list).getTitle());
		List<String> listed = items(list);
		// Both lists are sorted before comparing, since the scan's order is not fixed.
		Collections.sort(listed);
		assertEquals(Arrays.asList(bin.getPath(), gba.getPath(), zip.getPath()), listed);
		List<String> cached = Files.readAllLines(romList().toPath());
		Collections.sort(cached);
		assertEquals(listed, cached);

		shadowOf(list).clickOnItem(items(list).indexOf(gba.getPath()));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(EmulatorActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(Uri.fromFile(gba), started.getData());
		// Starting a game stores its absolute path as lastGame.
		assertEquals(gba.getAbsolutePath(), prefs().getString("lastGame", null));
	}

	@Test
	public void cachedListShowsStaleEntryAlertAndRescans() throws Exception
	{
		File rom = TestRoms.write("a.gba", "AAAA");
		String gone = new File(Environment.getExternalStorageDirectory(), "gone.gba").getPath();
		// A cached list naming a missing file is shown as it is, without a scan; picking the entry
		// gives the not-found alert and starts nothing, and the list's positive button rescans.
		write("DCGBA/romlist.txt", (gone + "\n").getBytes("UTF-8"));
		MainActivity activity = start(null);
		activity.findViewById(R.id.button_newgame).performClick();
		AlertDialog list = latest();
		assertEquals("Found 1 rom(s)", shadowOf(list).getTitle());
		assertEquals(Arrays.asList(gone), items(list));

		shadowOf(list).clickOnItem(0);
		AlertDialog notFound = latest();
		assertEquals("GBA Rom not found!", shadowOf(notFound).getTitle());
		assertTrue(shadowOf(notFound).getMessage().toString().startsWith("File not found."));
		assertNull(shadowOf(activity).getNextStartedActivity());

		click(list, DialogInterface.BUTTON_POSITIVE);
		AlertDialog rescanned = scanned(notFound);
		assertEquals("Found 1 rom(s)", shadowOf(rescanned).getTitle());
		assertEquals(Arrays.asList(rom.getPath()), items(rescanned));
		assertEquals(Arrays.asList(rom.getPath()), Files.readAllLines(romList().toPath()));
	}

	@Test
	public void scanFindingNothingSaysSoAndLeavesNoList() throws Exception
	{
		// A file that gives nothing until written to stands for a slow card: the scan waits on it
		// off the main thread, and the click that started it returns at once.
		File slow = new File(Environment.getExternalStorageDirectory(), "slow.gba");
		// mkfifo makes a named pipe whose open blocks until a writer opens it; the writer does so
		// after 1.5 s. This needs mkfifo on the host.
		assertEquals(0, new ProcessBuilder("mkfifo", slow.getPath()).start().waitFor());
		Thread writer = new Thread(() -> {
			try
			{
				Thread.sleep(1500);
				new FileOutputStream(slow).close();
			} catch (Exception e)
			{
				throw new AssertionError(e);
			}
		});
		writer.start();
		MainActivity activity = start(null);
		activity.findViewById(R.id.button_newgame).performClick();
		AlertDialog offer = latest();
		click(offer, DialogInterface.BUTTON_POSITIVE);
		// The offer dialog is still the latest, so the click returned before the scan had any
		// result.
		assertSame(offer, ShadowAlertDialog.getLatestAlertDialog());
		AlertDialog none = scanned(offer);
		writer.join();
		assertEquals("GBA Rom not found!", shadowOf(none).getTitle());
		assertTrue(shadowOf(none).getMessage().toString().startsWith("Please copy"));
		// A scan that finds nothing writes no rom list.
		assertFalse(romList().exists());
	}

	@Test
	public void continueStartsTheLastGameOnlyWhenThereIsOne() throws IOException
	{
		MainActivity activity = start(null);
		activity.findViewById(R.id.button_continue).performClick();
		// With no lastGame stored, Continue starts nothing.
		assertNull(shadowOf(activity).getNextStartedActivity());

		File rom = TestRoms.write("a.gba", "AAAA");
		prefs().edit().putString("lastGame", rom.getAbsolutePath()).commit();
		activity = start(null);
		activity.findViewById(R.id.button_continue).performClick();
		assertEquals(Uri.fromFile(rom), shadowOf(activity).getNextStartedActivity().getData());
	}

	@Test
	public void optionsStoreLinksAndExit()
	{
		MainActivity activity = start(null);
		// From here on, starting an intent that no activity resolves throws, so handle registers a
		// viewer for each URI before its button is clicked.
		shadowOf(activity.getApplication()).checkActivities(true);
		activity.findViewById(R.id.button_options).performClick();
		assertEquals(EmulatorSettings.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// No store app: More apps falls back to the browser.
		String web = "http://play.google.com/store/apps/developer?id=Example+Developer";
		handle(new Intent(Intent.ACTION_VIEW, Uri.parse(web)));
		activity.findViewById(R.id.btn_moreapps).performClick();
		assertEquals(web, shadowOf(activity).getNextStartedActivity().getDataString());

		String store = "market://details?id=com.ixravio.free.gba";
		handle(new Intent(Intent.ACTION_VIEW, Uri.parse(store)));
		activity.findViewById(R.id.button_rate).performClick();
		assertEquals(store, shadowOf(activity).getNextStartedActivity().getDataString());
		// Rating marks the user as having rated in the default preferences.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("GBA_user_rate", false));

		activity.findViewById(R.id.button_exit).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void shortcutModeReturnsTheRenamedShortcut() throws IOException
	{
		File rom = TestRoms.write("Zelda.gba", "ZZZZ");
		// The cached list lets shortcut mode pick the ROM without a scan; the pick opens a rename
		// dialog prefilled with the name minus its extension instead of starting the game.
		write("DCGBA/romlist.txt", (rom.getPath() + "\n").getBytes("UTF-8"));
		MainActivity activity = start(new Intent(Intent.ACTION_CREATE_SHORTCUT));
		activity.findViewById(R.id.button_newgame).performClick();
		shadowOf(latest()).clickOnItem(0);
		assertNull(shadowOf(activity).getNextStartedActivity());

		AlertDialog rename = latest();
		EditText name = (EditText) rename.findViewById(R.id.name);
		assertEquals("Zelda", name.getText().toString());
		name.setText("My Zelda");
		click(rename, DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals("My Zelda", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(Uri.fromFile(rom), shortcut.getData());
		assertEquals(EmulatorActivity.class.getName(), shortcut.getComponent().getClassName());
	}

	@Test
	public void firstRunShowsTheIntroOnceThenAsksForStorage()
	{
		MainActivity activity = start(null);
		AlertDialog intro = latest();
		assertEquals(activity.getString(R.string.app_intro), shadowOf(intro).getMessage().toString());
		// No permission is requested until the intro's OK is clicked; the request then uses code 1
		// and includes read storage.
		assertNull(shadowOf(activity).getLastRequestedPermission());
		click(intro, DialogInterface.BUTTON_POSITIVE);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(1, request.requestCode);
		assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.READ_EXTERNAL_STORAGE));

		// Once a game has been played, the intro is not shown again.
		prefs().edit().putString("lastGame", "/x.gba").commit();
		activity = start(null);
		// String.valueOf copes with a dialog that has no message.
		assertFalse(activity.getString(R.string.app_intro).equals(String.valueOf(shadowOf(latest()).getMessage())));
	}

	@Test
	public void longPressDeletesTheRomAndOnlyWhenTickedItsSaves() throws IOException
	{
		File keep = TestRoms.write("a.gba", "AAAA");
		File drop = TestRoms.write("b.gba", "BBBB");
		// Each ROM has one save beside it and one under DCGBA; only the ticked delete_saves box
		// removes both.
		File[] keepSaves = { write("a.sav", new byte[1]), write("DCGBA/a.sav", new byte[1]) };
		File[] dropSaves = { write("b.sav", new byte[1]), write("DCGBA/b.sav", new byte[1]) };
		write("DCGBA/romlist.txt", (keep.getPath() + "\n" + drop.getPath() + "\n").getBytes("UTF-8"));
		MainActivity activity = start(null);
		activity.findViewById(R.id.button_newgame).performClick();
		ListView list = latest().getListView();

		for (File rom : new File[] { keep, drop })
		{
			// The listener is called directly with no view: position 0 is a.gba and 1 is b.gba,
			// following the cached list's order.
			list.getOnItemLongClickListener().onItemLongClick(list, null, rom == keep ? 0 : 1, 0);
			AlertDialog confirm = latest();
			assertEquals("Delete " + rom.getName() + "?",
					((TextView) confirm.findViewById(R.id.delete_rom_confirm)).getText().toString());
			((CheckBox) confirm.findViewById(R.id.delete_saves)).setChecked(rom == drop);
			click(confirm, DialogInterface.BUTTON_POSITIVE);
			assertFalse(rom.exists());
		}
		assertTrue(keepSaves[0].exists() && keepSaves[1].exists());
		assertFalse(dropSaves[0].exists() || dropSaves[1].exists());
	}

	private static File romList()
	{
		return new File(Environment.getExternalStorageDirectory(), "DCGBA/romlist.txt");
	}

	private static MainActivity start(Intent intent)
	{
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	private static AlertDialog latest()
	{
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		return dialog;
	}

	/** The scan runs off the main thread: waits for the dialog that it shows. */
	private static AlertDialog scanned(AlertDialog before) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 10000;
		// Ends when a new dialog appears or after 10 s; on timeout the old dialog comes back, and
		// the caller's title check then fails.
		while (ShadowAlertDialog.getLatestAlertDialog() == before && System.currentTimeMillis() < end)
		{
			Thread.sleep(5);
			ShadowLooper.idleMainLooper();
		}
		return latest();
	}

	private static void click(AlertDialog dialog, int button)
	{
		dialog.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static List<String> items(AlertDialog dialog)
	{
		Adapter adapter = dialog.getListView().getAdapter();
		List<String> items = new java.util.ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++)
			items.add((String) adapter.getItem(i));
		return items;
	}

	private static void handle(Intent intent)
	{
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		// The package name is derived from the scheme, e.g. "app.for.market", so each URI gets its
		// own resolver.
		info.activityInfo.packageName = "app.for." + intent.getScheme();
		info.activityInfo.name = "Viewer";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
	}

	private static android.content.SharedPreferences prefs()
	{
		return RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
	}

	private static File write(String name, byte[] data) throws IOException
	{
		// Parent folders are created as needed, and an existing file is overwritten.
		File file = new File(Environment.getExternalStorageDirectory(), name);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file))
		{
			out.write(data);
		}
		return file;
	}
}
