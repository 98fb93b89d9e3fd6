/*
 * Covers the settings screens and the paths by which their choices reach a running
 * EmulatorActivity. It checks the preference types and list defaults on EmulatorSettings and the
 * two profile screens it opens. It maps keys in a new profile and in the Default key profile,
 * toggles the on-screen keypad while the emulator exists, and tests the fallbacks of the parse
 * helpers. Preference clicks and dialogs run through the main looper, so the helpers idle it after
 * each step. Key presses reach the emulator thread, so the test polls the key state held in the
 * console's state blob.
 */
package com.ixravio.free.gba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.ixravio.free.gba.settings.EmulatorSettings;
import com.ixravio.free.gba.settings.KeyMappingSettings;
import com.ixravio.free.gba.settings.KeyProfilesActivity;
import com.ixravio.free.gba.settings.LayoutsActivity;
import com.ixravio.free.gba.settings.SeekBarPreference;
import com.ixravio.libs.gba.Link;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
	@After
	public void tearDown()
	{
		// Consoles left by the emulator tests are closed here, so each test's current console is
		// its own.
		TestRoms.closeAll();
	}

	private static void idle()
	{
		// Robolectric queues main-looper work instead of running it at once, so dialogs and click
		// handlers only take effect once the queue is idled.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static <T extends PreferenceActivity> T open(Class<T> type, Intent intent)
	{
		// setup() runs create, start, resume and visible, and the idle after it runs whatever the
		// screen posted while starting.
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	/** Clicks the preference's row in the activity's list, as a tap does. */
	private static void click(PreferenceActivity activity, Preference preference)
	{
		ListAdapter adapter = activity.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
		{
			// Rows are matched by identity because the adapter yields the Preference objects
			// themselves; the matching index is what performItemClick takes.
			if (adapter.getItem(i) == preference)
			{
				activity.getListView().performItemClick(null, i, i);
				idle();
				return;
			}
		}
		// A preference absent from the root list fails the test instead of being skipped.
		fail("no row for " + preference);
	}

	/** Waits until the current console has run a frame with these keys (the stand-in's state blob). */
	private static void awaitKeys(int keys) throws InterruptedException
	{
		// Polls every 5 ms for up to 5 s, reading the little-endian int at offset 44; the
		// assertion after the loop reports the last value seen when it never matched.
		long end = System.currentTimeMillis() + 5000;
		int seen;
		do
		{
			Thread.sleep(5);
			seen = ByteBuffer.wrap(Link.getInstance().current.saveStateToMemory()).order(ByteOrder.LITTLE_ENDIAN).getInt(44);
		} while (seen != keys && System.currentTimeMillis() < end);
		assertEquals(keys, seen);
	}

	@Test
	public void settingsScreenHoldsEveryKeyAndOpensProfileLists()
	{
		EmulatorSettings settings = open(EmulatorSettings.class, null);
		// findPreference gives null for a missing key, which also fails instanceof, so each key
		// must exist with exactly this preference class.
		for (String key : new String[] { "enableSound", "fullScreenMode", "fullScreenImmersive", "lockScreenOrientation",
				"enableGl", "linearFiltering", "stretchToFit", "enableVKeypad", "hideControls", "dpad4Way", "abButtonPress",
				"enableVibrator", "autoSave", "enableCheats", "useBios", "bootBios", "enableRumble" })
			assertTrue(key, settings.findPreference(key) instanceof CheckBoxPreference);
		for (String key : new String[] { "soundVolume", "maxFrameSkips", "controlsTransparency", "controlsSensitivity",
				"sensorSensitivity", "gyroSensitivity" })
			assertTrue(key, settings.findPreference(key) instanceof SeekBarPreference);
		for (String key : new String[] { "soundFrequency", "screenOrientation", "useSensor", "fastForwardSpeed",
				"fastForwardTrigger", "solarEmulation" })
			assertTrue(key, settings.findPreference(key) instanceof ListPreference);
		assertTrue(settings.findPreference("biosFile") instanceof EditTextPreference);

		// The list defaults are the values the parse helpers fall back to.
		assertEquals("22050", ((ListPreference) settings.findPreference("soundFrequency")).getValue());
		assertEquals("sensor", ((ListPreference) settings.findPreference("screenOrientation")).getValue());

		// Every root row that carries an intent is clicked, and the set of started classes must be
		// exactly these two, whatever their order or repeats.
		ListAdapter rows = settings.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < rows.getCount(); i++)
		{
			Object row = rows.getItem(i);
			if (row instanceof Preference && ((Preference) row).getIntent() != null)
				click(settings, (Preference) row);
		}
		HashSet<String> started = new HashSet<String>();
		// Each getNextStartedActivity call removes the intent it returns, so the loop drains the
		// queue and stops at null.
		for (Intent intent; (intent = shadowOf(settings).getNextStartedActivity()) != null;)
			started.add(intent.getComponent().getClassName());
		assertEquals(new HashSet<String>(Arrays.asList(LayoutsActivity.class.getName(), KeyProfilesActivity.class.getName())), started);
	}

	@Test
	public void keyMappedInNewProfilePressesItsButton() throws Exception
	{
		KeyProfilesActivity profiles = Robolectric.buildActivity(KeyProfilesActivity.class).setup().get();
		// Before any profile is made, Default is row 0.
		assertEquals("Default", profiles.getListView().getAdapter().getItem(0));
		shadowOf(profiles).clickMenuItem(R.id.menu_new_profile);
		idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.name)).setText("My/Pad");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		// Confirming the dialog opens KeyMappingSettings for the new profile, with the name passed
		// unchanged as profile-name.
		Intent edit = shadowOf(profiles).getNextStartedActivity();
		assertEquals("My/Pad", edit.getStringExtra("profile-name"));
		KeyMappingSettings mapping = open(KeyMappingSettings.class, edit);
		// Position 4 on the mapping screen is the A button, as the title check confirms.
		Preference buttonA = mapping.getPreferenceScreen().getPreference(4);
		assertEquals(mapping.getString(R.string.key_A), buttonA.getTitle());
		click(mapping, buttonA);
		// The first key pressed in the capture dialog becomes A's key and is written to the
		// profile's file.
		ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Q));
		assertTrue(KeyMappingSettings.getProfileFile("My/Pad").exists());

		// A new emulator on another ROM is focused so it runs; Q reaching it as button A shows
		// that the new profile is the one in use.
		ActivityController<EmulatorActivity> controller = TestRoms.startEmulator(TestRoms.write("keys.gba", "KEYS")).windowFocusChanged(true);
		EmulatorActivity emulator = controller.get();
		emulator.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Q));
		// Key down sets bit 0 (0x1) of the key state and key up clears it to 0, each seen only
		// after the emulator has run a frame.
		awaitKeys(0x1);
		emulator.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_Q));
		awaitKeys(0);
		controller.pause().stop().destroy();
	}

	@Test
	public void backLeavesKeyAndClearUnmapsIt()
	{
		// Default's mapping file holds the default keys, with up at position 0.
		Intent intent = new Intent().putExtra("profile-name", "Default");
		KeyMappingSettings mapping = open(KeyMappingSettings.class, intent);
		Preference up = mapping.getPreferenceScreen().getPreference(0);
		click(mapping, up);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Back is not taken as the new key, so up keeps KEYCODE_DPAD_UP.
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(KeyEvent.KEYCODE_DPAD_UP, KeyMappingSettings.readKeyMap("Default")[0]);

		click(mapping, up);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		assertEquals(0, KeyMappingSettings.readKeyMap("Default")[0]);
		assertEquals(mapping.getString(R.string.key_not_mapped), up.getSummary());
		// The other buttons keep their default keys in the saved file.
		assertEquals(KeyEvent.KEYCODE_DPAD_DOWN, KeyMappingSettings.readKeyMap("Default")[1]);
	}

	@Test
	public void vkeypadTurnedOffAndOnWhileRunning() throws Exception
	{
		ActivityController<EmulatorActivity> controller = TestRoms.startEmulator(TestRoms.write("vkeypad.gba", "VKEY"));
		EmulatorActivity emulator = controller.get();
		// The emulator and the settings screen exist together, and the emulator follows
		// enableVKeypad through shared preferences.
		View surface = ((ViewGroup) emulator.findViewById(android.R.id.content)).getChildAt(0);
		EmulatorSettings settings = open(EmulatorSettings.class, null);
		Preference vkeypad = settings.findPreference("enableVKeypad");
		// Opening the screen stores the default, on, which the running emulator applies.
		assertNotNull(emulator.onScreenControls);

		// The first click turns the keypad off, which drops the controls and leaves the surface
		// with no touch listener.
		click(settings, vkeypad);
		assertNull(emulator.onScreenControls);
		assertNull(shadowOf(surface).getOnTouchListener());
		// The second click builds new controls and installs them as the surface's touch listener,
		// so touches reach them.
		click(settings, vkeypad);
		assertSame(emulator.onScreenControls, shadowOf(surface).getOnTouchListener());
		assertNotNull(emulator.onScreenControls);
		controller.pause().stop().destroy();
	}

	@Test
	public void unknownListValuesFallBackToDefaults()
	{
		// Values outside the list, and null, give 22050 and SCREEN_ORIENTATION_SENSOR, the
		// defaults checked on the screen above; a non-numeric speed such as "fast" gives 2.0,
		// while "3" parses as 3.0.
		assertEquals(22050, EmulatorSettings.parseSoundFrequency("12345"));
		assertEquals(22050, EmulatorSettings.parseSoundFrequency(null));
		assertEquals(44100, EmulatorSettings.parseSoundFrequency("44100"));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, EmulatorSettings.parseOrientation(null));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, EmulatorSettings.parseOrientation("upside"));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, EmulatorSettings.parseOrientation("landscape"));
		assertEquals(2.0f, EmulatorSettings.parseFastForwardSpeed("fast"), 0f);
		assertEquals(3.0f, EmulatorSettings.parseFastForwardSpeed("3"), 0f);
	}
}
