/*
 * Main menu of a GBA emulator front end: it finds ROM files on external storage, lists them, and
 * starts EmulatorActivity with the chosen file as an ACTION_VIEW intent. The ROM list is cached in
 * romlist.txt. GetRom either loads that file or runs CreateRomList, which walks the storage roots
 * on a background thread and writes the found paths back. launchRom records each started ROM under
 * "lastGame" in a private preferences file, and the Continue button reads that entry back. When
 * the activity is opened for ACTION_CREATE_SHORTCUT, picking a ROM asks for a name and returns a
 * launcher shortcut instead of starting the game.
 */
package com.ixravio.free.gba;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.ixravio.free.gba.settings.EmulatorSettings;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

public class MainActivity extends FragmentActivity {
	/**
	 * Lookup table for asHex: index n gives the lowercase hex digit for the values 0 to 15.
	 */
	private static final char[] HEX_CHARS = "0123456789abcdef".toCharArray();
	AlertDialog alertDialog;
	AlertDialog.Builder alertDialogBuilder;
	AdView av;
	Button btn_moreapps, button_continue, button_options, button_rate, button_exit, button_newgame;
	/**
	 * Shared by the list dialogs, the scan and the long-press handler. GetListFromFile and
	 * CreateRomList each replace it with a fresh adapter, so every handler reads whichever list
	 * was built last.
	 */
	ArrayAdapter<String> fileList;
	/**
	 * True when the activity was started with ACTION_CREATE_SHORTCUT. It switches launchRom from
	 * starting a game to building a shortcut.
	 */
	private boolean shortcutMode;
	/**
	 * Set in onCreate only on a fresh start with no saved last game. onResume turns it into a
	 * one-time intro dialog, and requestStoragePermission does nothing while it is still true.
	 */
	private boolean permissionRequested = false;
	final String MEDIA_PATH = Environment.getExternalStorageDirectory().getPath() + "/";
	/**
	 * Null when the environment variable is unset; getRomList then scans only MEDIA_PATH.
	 */
	final String MEDIA_PATH2 = System.getenv("SECONDARY_STORAGE");
	/**
	 * Cache of the last scan, with one ROM path per line. GetListFromFile reads it and
	 * CreateRomList rewrites it.
	 */
	String listRomTxt = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCGBA/romlist.txt";
	/**
	 * Private preferences file named after this class, holding "lastGame". It is assigned in
	 * onCreate before anything reads it.
	 */
	private SharedPreferences prefs;

	private void showDialog(DialogFragment dialog) {
		dialog.show(getSupportFragmentManager(), null);
	}

	/**
	 * Drops the text from the last dot on, so "game.v2.gba" gives "game.v2". A name with no dot is
	 * returned whole, and ".gba" gives an empty string.
	 */
	public static String getBaseName(File file) {
		String name = file.getName();
		int index = name.lastIndexOf('.');
		if (index >= 0)
			name = name.substring(0, index);
		return name;
	}

	/**
	 * Derives the save name the same way as getBaseName and adds ".sav", so "game.gba" gives
	 * "game.sav". The file is deleted both beside the ROM and in AppStorage.getDirectory(). Only
	 * the name and parent folder are used, so this still works after the ROM itself is gone.
	 */
	private void deleteSaveFile(File rom) {
		String name = rom.getName();
		int index = name.lastIndexOf('.');
		if (index >= 0)
			name = name.substring(0, index);
		name += ".sav";
		new File(rom.getParentFile(), name).delete();
		new File(AppStorage.getDirectory(), name).delete();
	}

	/**
	 * The ROM travels as a file URI in the intent data, and the intent is addressed explicitly to
	 * EmulatorActivity.
	 */
	private Intent createEmulatorIntent(File rom) {
		Log.w("EmuDebug", "prepare run emulator with rom = " + rom.getPath());
		return new Intent(Intent.ACTION_VIEW, Uri.fromFile(rom), this,
				EmulatorActivity.class);
	}

	/**
	 * Exit path for shortcut mode. The result bundles the emulator intent, the chosen label and
	 * the app icon, and finish() hands it back to the caller that asked for a shortcut.
	 */
	void setShortcutResult(File rom, String name) {
		Intent data = new Intent();
		data.putExtra(Intent.EXTRA_SHORTCUT_INTENT, createEmulatorIntent(rom));
		data.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
		data.putExtra(
				Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
				Intent.ShortcutIconResource.fromContext(this,
						R.drawable.app_icon));
		setResult(RESULT_OK, data);
		finish();
	}

	private void ContinueLastGame() {
		String _lastgame = getLastGame();
		// Does nothing when no game has been launched yet.
		if (_lastgame != null) {
			File conFile = new File(_lastgame);
			launchRom(conFile);
		}
	}

	protected void launchRom(File file) {
		// Written with commit, which saves synchronously before the launch, so Continue can reopen
		// this ROM later.
		prefs.edit().putString("lastGame", file.getAbsolutePath()).commit();
		if (!shortcutMode) {
			startActivity(createEmulatorIntent(file));
		} else {
			// In shortcut mode the ROM is not started. The rename dialog ends in
			// setShortcutResult.
			showDialog(RenameShortcutDialog.newInstance(file));
		}
	}

	@SuppressLint("InlinedApi")
	protected void requestStoragePermission() {
		// Runs only after the intro flag is cleared, and only on API 23 or later, where storage
		// access is a runtime permission. Request code 1 is the code handled in
		// onRequestPermissionsResult.
		if (!permissionRequested && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.READ_EXTERNAL_STORAGE) !=
					PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.READ_EXTERNAL_STORAGE,
								Manifest.permission.WRITE_EXTERNAL_STORAGE },
						1);
			}
		}
	}

	protected String[] getRomFilters() {
		return getResources().getStringArray(R.array.gba_rom_filters);
	}

	protected String getLastGame() {
		return prefs.getString("lastGame", null);
	}

	public static class RenameShortcutDialog extends DialogFragment
			implements
			DialogInterface.OnClickListener {
		/**
		 * The path goes into the arguments bundle so the fragment can rebuild romFile if it is
		 * recreated.
		 */
		public static RenameShortcutDialog newInstance(File file) {
			RenameShortcutDialog dialog = new RenameShortcutDialog();
			Bundle args = new Bundle();
			args.putString("file", file.getAbsolutePath());
			dialog.setArguments(args);
			return dialog;
		}

		/**
		 * Must run before onCreateDialog, which reads romFile.
		 */
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			romFile = new File(getArguments().getString("file"));
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			View view = getActivity().getLayoutInflater().inflate(
					R.layout.rename_dialog, null);
			EditText name = (EditText) view.findViewById(R.id.name);
			// The field is prefilled with the file name minus its extension and fully selected, so
			// typing replaces it.
			name.setText(getBaseName(romFile));
			name.selectAll();
			return new AlertDialog.Builder(getActivity())
					.setTitle(R.string.shortcut_name).setView(view)
					.setPositiveButton(android.R.string.ok, this)
					.setNegativeButton(android.R.string.cancel, null).create();
		}

		@Override
		public void onClick(DialogInterface dialogInterface, int i) {
			// The name is read from the dialog's own view at the moment OK is pressed.
			Dialog dialog = (Dialog) dialogInterface;
			EditText name = (EditText) dialog.findViewById(R.id.name);
			((MainActivity) getActivity()).setShortcutResult(romFile,
					name.getText().toString());
		}

		private File romFile;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set first, because setTitle and launchRom depend on it.
		shortcutMode = Intent.ACTION_CREATE_SHORTCUT.equals(getIntent()
				.getAction());
		prefs = getSharedPreferences(MainActivity.class.getSimpleName(), MODE_PRIVATE);
		String lastGame = getLastGame();
		// Only a fresh start with no recorded game counts as a first run. A recreated activity,
		// which has savedInstanceState, does not show the intro again.
		if ((savedInstanceState == null) && (lastGame == null)) {
			permissionRequested = true;
		}

		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.mainmenu);

		// The hardware volume keys control the music stream while this menu is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		setTitle(shortcutMode ? R.string.create_shortcut : R.string.load_rom);

		button_continue = (Button) findViewById(R.id.button_continue);
		button_continue.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ContinueLastGame();
			}
		});
		button_options = (Button) findViewById(R.id.button_options);
		button_options.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				GotoOptions();
			}
		});
		button_newgame = (Button) findViewById(R.id.button_newgame);
		button_newgame.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				GetRom();
			}
		});
		
		btn_moreapps = (Button) findViewById(R.id.btn_moreapps);
		btn_moreapps.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MoreApp();
			}
		});
		button_rate = (Button) findViewById(R.id.button_rate);
		button_rate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				RateApp();
			}
		});
		button_exit = (Button) findViewById(R.id.button_exit);
		button_exit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		// The ad starts loading here. Both outcomes, loaded or failed, hide the loading dialog
		// created below, so that dialog stays up until one of them happens.
		av = (AdView) this.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder()
				.build();
		av.loadAd(adRequest);
		av.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				alertDialog.hide();
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				alertDialog.hide();
			}
		});


		alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setMessage("Please wait... Now loading ...");

		alertDialog = alertDialogBuilder.create();
		// Shown on every creation of the activity; only the ad listener above hides it.
		alertDialog.show();
	}

	public void GetRom() {
		// An existing list file is used as is. Only its absence leads to a full scan, and only
		// after the user confirms.
		File listRomfile = new File(listRomTxt);
		if (!listRomfile.exists()) {
			new AlertDialog.Builder(this)
					.setTitle("Rom list not found!")
					.setMessage("FreeGBA will scan your sdcard to find roms. It'll take a few seconds to scan.")
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface arg0,
										int arg1) {
									CreateRomList(listRomTxt);
								}
							})
					.setIcon(android.R.drawable.ic_dialog_alert)
					.show();
		} else {
			GetListFromFile();
		}
	}

	private boolean CheckGBARom(File iRomPath) {
		boolean result = false;
		try {
			// The binary ROM is read as text in the platform charset, so the "first line" is
			// whatever comes before the first line-break byte.
			FileInputStream fis = new FileInputStream(iRomPath);
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(fis));
			// Closed however the check ends, also when reading fails.
			try {
				String currentRom;
				currentRom = reader.readLine();
				// An empty file has no first line to inspect
				if (currentRom == null) {
					reader.close();
					return false;
				}
				Log.w("EmuDebugScan",
						"1st row of gba rom " + iRomPath.getPath() + ": "
								+ hexadecimal(currentRom, "UTF-8"));
				// The first line is re-encoded as UTF-8, hex-encoded, and searched for a fixed hex
				// pattern. A match anywhere in that line marks the file as a GBA ROM.
				if (hexadecimal(currentRom, "UTF-8").indexOf(
						"efbfbdefbfbd5169efbfbdefbfbd213defbfbdefbfbd") != -1) {
					reader.close();
					result = true;
				} else {
					reader.close();
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
		} catch (NumberFormatException e) {
		}
		return result;
	}

	/**
	 * Returns the hex of the string's bytes in the given charset. An unknown charset name raises
	 * UnsupportedEncodingException.
	 */
	public static String hexadecimal(String input, String charsetName)
			throws UnsupportedEncodingException {
		if (input == null)
			throw new NullPointerException();
		return asHex(input.getBytes(charsetName));
	}

	public static String asHex(byte[] buf) {
		char[] chars = new char[2 * buf.length];
		for (int i = 0; i < buf.length; ++i) {
			// Masking with 0xF0 and 0x0F strips sign extension. So byte -1 (0xFF) gives "ff" and
			// 0x0A gives "0a", and the output is always twice as long as the byte count.
			chars[2 * i] = HEX_CHARS[(buf[i] & 0xF0) >>> 4];
			chars[2 * i + 1] = HEX_CHARS[buf[i] & 0x0F];
		}
		return new String(chars);
	}

	/**
	 * Fills a new adapter with one entry per line of the cached list. It then shows the entries in
	 * a single-choice dialog whose title gives their count.
	 */
	private void GetListFromFile() {
		final AlertDialog.Builder builderSingle = new AlertDialog.Builder(
				MainActivity.this);
		fileList = new ArrayAdapter<String>(MainActivity.this,
				android.R.layout.select_dialog_singlechoice);
		File romList = new File(listRomTxt);
		try {
			FileInputStream fis = new FileInputStream(romList);
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(fis));
			String currentRom;
			while ((currentRom = reader.readLine()) != null) {
				fileList.add(currentRom);
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		String builderTitle = "Found " + fileList.getCount() + " rom(s)";
		builderSingle.setTitle(builderTitle);
		builderSingle.setPositiveButton("Rescan",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						CreateRomList(listRomTxt);
					}
				});
		builderSingle.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builderSingle.setAdapter(fileList,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Each entry is checked when tapped, because the cached list can name
						// files deleted or moved since the scan. A missing file leads to
						// AlertFileNF and its offer to rescan.
						if (new File(fileList.getItem(which)).exists()) {
							StartGame(fileList.getItem(which));
						} else {
							AlertFileNF();
						}
					}
				});
		builderSingle.create();
		// The long-press handler is attached to the list view of the dialog that show() returns.
		setRomLongClick(builderSingle.show());
	}

	/**
	 * Depth-first walk: subdirectories recurse and plain files go to addRomToList. A null
	 * directory, or a null result from listFiles, is skipped.
	 */
	private void scanDirectory(File directory) {
		if (directory != null) {
			File[] listFiles = directory.listFiles();
			if (listFiles != null && listFiles.length > 0) {
				for (File file : listFiles) {
					if (file.isDirectory()) {
						scanDirectory(file);
					} else {
						addRomToList(file);
					}

				}
			}
		}
	}

	private void addRomToList(File rom) {
		// Extensions are matched case-insensitively with Locale.US, so "GAME.GBA" counts. The .bin
		// and .gba files must also pass CheckGBARom, while .zip files are listed without being
		// opened.
		if (rom.getName().toLowerCase(java.util.Locale.US).endsWith(".bin")
				|| rom.getName().toLowerCase(java.util.Locale.US)
						.endsWith(".zip")
				|| rom.getName().toLowerCase(java.util.Locale.US)
						.endsWith(".gba")) {
			if (rom.getName().toLowerCase(java.util.Locale.US).endsWith(".bin")
					|| rom.getName().toLowerCase(java.util.Locale.US)
							.endsWith(".gba")) {
				if (CheckGBARom(rom)) {
					fileList.add(rom.getPath());
				}
			} else if (rom.getName().toLowerCase(java.util.Locale.US)
					.endsWith(".zip")) {
				fileList.add(rom.getPath());
			}
		}
	}

	/**
	 * Appends every match under the primary storage root, then under SECONDARY_STORAGE if it is
	 * set. The two trees are not compared, so a file reachable from both roots is listed twice.
	 */
	public void getRomList() {
		if (MEDIA_PATH != null) {
			File home = new File(MEDIA_PATH);
			File[] listFiles = home.listFiles();
			if (listFiles != null && listFiles.length > 0) {
				for (File file : listFiles) {
					if (file.isDirectory()) {
						scanDirectory(file);
					} else {
						addRomToList(file);
					}
				}
			}
		}
		if (MEDIA_PATH2 != null) {
			File home = new File(MEDIA_PATH2 + "/");
			File[] listFiles = home.listFiles();
			if (listFiles != null && listFiles.length > 0) {
				for (File file : listFiles) {
					if (file.isDirectory()) {
						scanDirectory(file);
					} else {
						addRomToList(file);
					}

				}
			}
		}

	}

	private void CreateRomList(String romlistPath) {
		// Null means the default cache path; the dialog handlers pass null.
		if (romlistPath == null) {
			romlistPath = listRomTxt;
		}
		AlertDialog.Builder builderSingle = new AlertDialog.Builder(
				MainActivity.this);
		fileList = new ArrayAdapter<String>(MainActivity.this,
				android.R.layout.select_dialog_singlechoice);
		File newList = new File(romlistPath);
		// The old cache is deleted before scanning. If the scan finds nothing or writing fails, no
		// list file remains, and GetRom offers a scan next time.
		if (newList.exists()) {
			newList.delete();
			newList = new File(romlistPath);
		}
		final File listFile = newList;
		// The scan reads every file on the card, so it runs off the main thread; the list is
		// written and shown back on the main thread.
		new Thread(new Runnable() {
			public void run() {
				getRomList();
				runOnUiThread(new Runnable() {
					public void run() {
						// The activity may have closed during the scan, and no dialog is built for
						// a finishing activity.
						if (isFinishing())
							return;
						// Only a non-empty result is written, one path per line, in the same
						// format GetListFromFile reads.
						if (fileList.getCount() > 0) {
							try {
								// Creates the DCGBA folder, which may not exist yet on the first
								// scan.
								listFile.getParentFile().mkdirs();
								FileOutputStream fos = new FileOutputStream(listFile);
								OutputStreamWriter out = new OutputStreamWriter(fos);
								try {
									for (int i = 0; i < fileList.getCount(); i++) {
										out.write(fileList.getItem(i).toString() + "\n");
									}
								} finally {
									out.close();
								}
							} catch (IOException e) {
								e.printStackTrace();
								// A partial list is not kept, so the next GetRom offers a scan again.
								listFile.delete();
							}
							String builderTitle = "Found " + fileList.getCount() + " rom(s)";
							builderSingle.setTitle(builderTitle);
							builderSingle.setPositiveButton("Rescan",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											CreateRomList(null);
										}
									});
							builderSingle.setNegativeButton("Cancel",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									});
							builderSingle.setAdapter(fileList,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											if (new File(fileList.getItem(which)).exists()) {
												StartGame(fileList.getItem(which));
											} else {
												AlertFileNF();
											}
										}
									});
							builderSingle.create();
							setRomLongClick(builderSingle.show());

						} else {
							// When nothing is found, no list file is written and only a notice is
							// shown.
							new AlertDialog.Builder(MainActivity.this)
									.setTitle("GBA Rom not found!")
									.setMessage(
											"Please copy the .bin, .zip, .7z file to your sdcard and try again.")
									.setPositiveButton(android.R.string.yes,
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface arg0,
														int arg1) {
												}
											})
									.setIcon(android.R.drawable.ic_dialog_alert)
									.show();

						}
					}
				});
			}
		}).start();
	}

	/**
	 * A long press on a listed ROM offers to delete it.
	 */
	private void setRomLongClick(AlertDialog dialog) {
		// Returning true consumes the long press, so it does not also count as a tap that would
		// start the ROM.
		dialog.getListView().setOnItemLongClickListener(
				new AdapterView.OnItemLongClickListener() {
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						showDialog(DeleteRomDialog.newInstance(new File(
								fileList.getItem(position))));
						return true;
					}
				});
	}

	private void AlertFileNF() {
		// The OK button rescans with the default path, which rebuilds the cache from what is
		// currently on storage.
		new AlertDialog.Builder(this)
				.setTitle("GBA Rom not found!")
				.setMessage(
						"File not found. Please rescan your sdcard to update rom list.")
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
								CreateRomList(null);
							}
						})
				.setIcon(android.R.drawable.ic_dialog_alert)
				.show();
	}

	private void StartGame(String romPath) {
		File romFile = new File(romPath);
		launchRom(romFile);
	}

	public void GotoOptions() {
		Intent intent02 = new Intent(MainActivity.this, EmulatorSettings.class);
		startActivity(intent02);
	}

	public void MoreApp() {
		try {
			// The store app's URI scheme is tried first. If no app can handle it, the
			// ActivityNotFoundException falls back to the web address.
			Intent intent01 = new Intent(Intent.ACTION_VIEW, Uri.parse("market://developer?id=Example+Developer"));
			startActivity(intent01);
		} catch (ActivityNotFoundException e) {
			Intent intent02 = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/developer?id=Example+Developer"));
			startActivity(intent02);
		}
	}
	public void RateApp() {
		// The flag goes into the default preferences, which is a different file from prefs. It is
		// set before the store opens, whether or not the user then rates.
		SharedPreferences mSharedPreference = PreferenceManager.
				getDefaultSharedPreferences(MainActivity.this);
			SharedPreferences.Editor mEditor = mSharedPreference.edit();
			mEditor.putBoolean("GBA_user_rate", true);
			mEditor.commit();
		try {
			Intent intent01 = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.ixravio.free.gba"));
			startActivity(intent01);
		} catch (ActivityNotFoundException e) {
			Intent intent02 = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.ixravio.free.gba"));
			startActivity(intent02);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		// Code 1 is the request code used by requestStoragePermission.
		case 1 :
			if ((grantResults.length > 0) &&
					(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				requestStoragePermission();
			}
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Cleared before the dialog is shown. The intro therefore appears once, and the guard in
		// requestStoragePermission passes when the intro closes.
		if (permissionRequested) {
			permissionRequested = false;
			showDialog(new AppInfoDialog());
		}
	}

	public static class AppInfoDialog extends DialogFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Not cancelable, so the intro can only be left through OK. OK dismisses it and so
			// reaches onDismiss.
			setCancelable(false);
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return new AlertDialog.Builder(getActivity())
					.setIcon(R.drawable.app_icon)
					.setTitle(R.string.app_name)
					.setMessage(R.string.app_intro)
					.setPositiveButton(android.R.string.ok, null)
					.create();
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			super.onDismiss(dialog);
			// Storage access is asked for once the intro is closed (not when the activity goes).
			if (getActivity() != null)
				((MainActivity) getActivity()).requestStoragePermission();
		}
	}

	public static class DeleteRomDialog extends DialogFragment
			implements
			DialogInterface.OnClickListener {
		/**
		 * As with RenameShortcutDialog, the path is kept in the arguments so romFile survives
		 * recreation.
		 */
		public static DeleteRomDialog newInstance(File file) {
			DeleteRomDialog dialog = new DeleteRomDialog();
			Bundle args = new Bundle();
			args.putString("file", file.getAbsolutePath());
			dialog.setArguments(args);
			return dialog;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			romFile = new File(getArguments().getString("file"));
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			View view = getActivity().getLayoutInflater().inflate(
					R.layout.delete_rom_dialog, null);
			TextView confirm = (TextView) view
					.findViewById(R.id.delete_rom_confirm);
			// The file name is placed into the delete_rom_confirm format string.
			confirm.setText(getResources().getString(R.string.delete_rom_confirm,
					romFile.getName()));
			return new AlertDialog.Builder(getActivity())
					.setTitle(R.string.delete_rom).setView(view)
					.setPositiveButton(android.R.string.ok, this)
					.setNegativeButton(android.R.string.cancel, null).create();
		}

		@Override
		public void onClick(DialogInterface dialogInterface, int i) {
			Dialog dialog = (Dialog) dialogInterface;
			CheckBox deleteSaves = (CheckBox) dialog
					.findViewById(R.id.delete_saves);
			// The ROM is deleted first. deleteSaveFile needs only the name and parent folder, so
			// it still finds the save files.
			romFile.delete();
			if (deleteSaves.isChecked())
				((MainActivity) getActivity()).deleteSaveFile(romFile);
		}

		private File romFile;
	}

	native void initEmu();
}
