/*
 * Lets the user arrange on-screen controls and the video area for one layout profile, then writes
 * the arrangement to an XML file chosen by view size and the keyboard flag. Control images are
 * cropped once from a keypad sprite sheet into a static map shared by every editor instance, and
 * restoreLayout turns a key-to-Rect map into items on the ControlLayoutView. Each size change
 * saves the layout of the old size before loading the new one. Edits only set layoutDirty, so
 * saveLayout writes nothing until something has changed. Menus and dialogs add, remove or reset
 * controls, and move or rescale the video item.
 */
package com.ixravio.free.gba.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Xml;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixravio.free.gba.R;
import com.ixravio.free.gba.compat.DeviceCompat;
import com.ixravio.free.gba.layout.DefaultLayoutProvider;
import com.ixravio.free.gba.layout.LayoutProvider;
import com.ixravio.free.gba.layout.SkinLayoutProvider;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlSerializer;

public class LayoutEditor extends Activity implements
		ControlLayoutView.OnSizeChangeListener,
		ControlLayoutView.OnItemChangeListener
{
	/**
	 * Key strings stored as the type attribute in saved layouts; index i here lines up with
	 * controlLabels[i] and controlBounds[i].
	 */
	private static final String[] controlKeys =
	{ "dpad", "ab", "turbo_ab", "start", "tl", "tr", "a", "b", "a+b",
			"tl+tr", "tl+a", "tl+b", "tr+a", "tr+b", "load", "save", "ff",
			"ss", "menu" };

	private static final int[] controlLabels =
	{ R.string.gamepad_dpad, R.string.gamepad_ab,
			R.string.gamepad_ab_turbo, R.string.gamepad_start, R.string.key_TL,
			R.string.key_TR, R.string.key_A, R.string.key_B, R.string.key_AB,
			R.string.key_TL_TR, R.string.key_TL_A, R.string.key_TL_B,
			R.string.key_TR_A, R.string.key_TR_B, R.string.quick_load,
			R.string.quick_save, R.string.fast_forward, R.string.screenshot,
			R.string.key_menu };

	/**
	 * Source rectangles within the vkeypad sheet, cropped into each key's picture in
	 * loadControlBitmaps.
	 */
	private static final Rect[] controlBounds =
	{ LayoutProvider.dpad, LayoutProvider.abButton,
			LayoutProvider.rightShoulderArea, LayoutProvider.startButton,
			LayoutProvider.leftShoulder, LayoutProvider.rightShoulder,
			LayoutProvider.bButton, LayoutProvider.selectButton,
			LayoutProvider.keyRow2Col0, LayoutProvider.keyRow2Col1,
			LayoutProvider.keyRow2Col2, LayoutProvider.keyRow2Col3,
			LayoutProvider.keyRow2Col4, LayoutProvider.keyRow1Col4,
			LayoutProvider.keyRow3Col1, LayoutProvider.keyRow3Col2,
			LayoutProvider.keyRow3Col0, LayoutProvider.keyRow3Col4,
			LayoutProvider.menuButton };

	/**
	 * Key-to-Bitmap cache, filled on the first onCreate and cleared in onDestroy when the activity
	 * finishes; it also holds a "video" entry that has no slot in the arrays above.
	 */
	private static Map controlBitmaps;

	static
	{
		// Runs at class load, so mismatched parallel arrays fail at once instead of as an index
		// error in the add dialog.
		final int nControls = controlKeys.length;

		if ((controlLabels.length != nControls)
				|| (controlBounds.length != nControls))
			throw new AssertionError("Controls are not consistent");
	}

	private static Bitmap cropBitmap(Bitmap map, Rect bounds)
	{
		final Bitmap cropped = Bitmap.createBitmap(bounds.width(),
				bounds.height(), Bitmap.Config.ARGB_8888);
		// Copies the sheet's density so the crop keeps the same scaling when wrapped in a
		// BitmapDrawable.
		cropped.setDensity(map.getDensity());
		new Canvas(cropped).drawBitmap(map, bounds, new Rect(0, 0,
				bounds.width(), bounds.height()), null);
		return cropped;
	}

	private DisplayMetrics displayMetrics;
	private ControlLayoutView layoutView;
	private SkinLayoutProvider layoutFiles;

	private boolean layoutDirty;
	private boolean landscape;
	private boolean fullScreen;

	private ControlLayoutView.LayoutControl addControl(String controlKey,
			Bitmap map, Rect bounds)
	{
		ControlLayoutView.LayoutControl control = layoutView.addItem(map, bounds);
		control.setType(controlKey);
		// Minimum size is half the bitmap's pixel size, halved as an integer first, then scaled by
		// density; a 65x40 bitmap at density 2 gets 64x40.
		control.setMinimumSize((int) ((float) (map.getWidth() / 2) * displayMetrics.density),
				(int) ((float) (map.getHeight() / 2) * displayMetrics.density));
		return control;
	}

	private static String formatBounds(Rect bounds)
	{
		// Locale.US keeps the digits ASCII whatever the device language, e.g. Rect(10,20,110,70)
		// becomes "10,20,110,70".
		return String.format(Locale.US, "%d,%d,%d,%d", bounds.left, bounds.top,
				bounds.right, bounds.bottom);
	}

	private static Map loadControlBitmaps(Resources res)
	{
		final HashMap map = new HashMap();
		final BitmapFactory.Options opts = new BitmapFactory.Options();
		// With scaling off and a default density, bitmaps decode at their raw pixel size, so
		// controlBounds address sheet pixels directly.
		opts.inScaled = false;
		opts.inDensity = DisplayMetrics.DENSITY_DEFAULT;

		map.put("video",
				BitmapFactory.decodeResource(res, R.drawable.video, opts));

		final Bitmap source = BitmapFactory.decodeResource(res,
				R.drawable.vkeypad, opts);

		for (int i = 0;
	i < controlKeys.length;
	i++)map.put(controlKeys[i], cropBitmap(source, controlBounds[i]));
		// The crops are separate bitmaps drawn through a Canvas, so the sheet can be freed here.
		source.recycle();
		return map;
	}

	private void saveLayout(int width, int height)
	{
		// The flag is cleared only after the whole document is written, so a failed write leaves
		// it set and the next save tries again.
		if (layoutDirty)
		{
			BufferedOutputStream writer = null;

			try
			{
				writer = new BufferedOutputStream(new FileOutputStream(
						layoutFiles.getLayoutFile(width, height, landscape)));
				final XmlSerializer serializer = Xml.newSerializer();

				// Indentation is optional; a serializer that rejects the feature still writes
				// unindented XML.
				try
				{
					serializer.setFeature(
							"http://xmlpull.org/v1/doc/features.html#indent-output",
							true);
				}
				catch (IllegalStateException ignored)
				{
				}

				serializer.setOutput(writer, "UTF-8");
				serializer.startDocument(null, null);
				// Output is one screen element holding a control element per item, in the view's
				// item order, each with type and bounds attributes.
				serializer.startTag(null, "screen");
				Iterator items = layoutView.getAllItems().iterator();

				while (items.hasNext())
				{
					ControlLayoutView.LayoutControl c = (ControlLayoutView.LayoutControl) items
							.next();
					serializer.startTag(null, "control");
					serializer.attribute(null, "type", c.getType().toString());
					serializer.attribute(null, "bounds",
							formatBounds(c.getBounds()));
					serializer.endTag(null, "control");
				}
				serializer.endTag(null, "screen");
				serializer.endDocument();
				layoutDirty = false;
			}
			catch (Throwable e)
			{
				// Failures are only logged; the in-memory layout is untouched and the editor keeps
				// running.
				e.printStackTrace();
			}
			finally
			{
				if (writer != null)
					try
					{
						writer.close();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
			}
		}
	}

	private void restoreLayout(Map controls)
	{
		// Clears existing items first, so a call replaces the layout rather than merging into it.
		layoutView.removeAllItems();
		ControlLayoutView.LayoutControl videoControl = null;
		Iterator iter = controls.keySet().iterator();

		while (iter.hasNext())
		{
			final String controlKey = (String) iter.next();
			final Bitmap controlBitmap = (Bitmap) controlBitmaps
					.get(controlKey);
			// Keys with no cached bitmap are skipped silently, so unknown types in a layout file
			// do not appear in the editor.
			if (controlBitmap != null)
			{
				final ControlLayoutView.LayoutControl control = addControl(
						controlKey, controlBitmap, (Rect) controls.get(controlKey));
				if ((videoControl == null) && ("video".equals(controlKey)))
					videoControl = control;
			}
		}

		// The video item locks its current aspect ratio and goes behind the other controls, so
		// buttons placed over the picture stay on top.
		if (videoControl != null)
		{
			videoControl.captureAspectRatio();
			layoutView.sendToBack(videoControl);
		}
	}

	// Largest power-of-two multiple of the 240x160 screen that fits the view
	private int bestScale()
	{
		final int viewWidth = layoutView.getWidth();
		final int viewHeight = layoutView.getHeight();

		int scale = 1;
		int width = 240;
		int height = 160;

		// Each pass doubles both sizes and keeps the scale only if both fit; an 800x480 view
		// passes at 480x320 and stops at 960x640, giving 2. Any view smaller than 480x320 gets 1.
		while (((width <<= 1) <= viewWidth) && ((height <<= 1) <= viewHeight))
			scale <<= 1;
		return scale;
	}

	private Dialog createResetDialog()
	{
		// Reset asks for confirmation; only the positive button acts.
		return new AlertDialog.Builder(this)
				.setTitle(R.string.reset_controls)
				.setMessage(R.string.reset_controls_prompt)
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog,
									int button)
							{
								resetLayout();
							}
						}).setNegativeButton(android.R.string.no, null)
				.create();
	}

	private Dialog createRemoveDialog()
	{
		return new AlertDialog.Builder(this)
				.setTitle(R.string.remove_controls)
				.setMessage(R.string.remove_controls_prompt)
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog,
									int button)
							{
								removeControls();
							}
						}).setNegativeButton(android.R.string.no, null)
				.create();
	}

	private Dialog createAddDialog()
	{
		return new AlertDialog.Builder(this).setTitle(R.string.add_control)
				.setAdapter(new LayoutEditor.ControlItemAdapter(),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog,
									int which)
							{
								// The adapter's getItem returns the control key, so toString gives
								// the key string directly.
								final String controlKey = ((AlertDialog) dialog)
										.getListView()
										.getItemAtPosition(which).toString();
								addControlByName(controlKey);
							}
						}).setNegativeButton(android.R.string.cancel, null)
				.create();
	}

	void resetLayout()
	{
		// Loads the default arrangement for the current view size and marks it dirty so the next
		// save overwrites the stored file.
		restoreLayout(layoutFiles.getDefaultLayout(layoutView.getWidth(),
				layoutView.getHeight(), landscape));
		layoutDirty = true;
		layoutView.invalidate();
	}

	@Override
	public void onSizeChanged(int newWidth, int newHeight, int oldWidth,
			int oldHeight)
	{
		// A zero old size means the first layout pass, with nothing yet to save; saving must come
		// before restoreLayout, which discards the current items.
		if ((oldWidth != 0) && (oldHeight != 0)) saveLayout(oldWidth, oldHeight);
		restoreLayout(layoutFiles.getLayout(newWidth, newHeight, landscape));
	}

	@Override
	public void onItemChanged(ControlLayoutView.LayoutControl item)
	{
		// A move or resize only flags the layout; writing waits for a size change or onPause.
		layoutDirty = true;
	}

	void addControlByName(String controlKey)
	{
		// Size is the bitmap's pixel size times the default layout scale and the screen density,
		// then centered; with a product of 1.5, a 100x50 bitmap in an 800x480 view gets 150x75 at
		// left 325, top 202.
		final float baseScaleFactor = DefaultLayoutProvider.scaleFactor;
		final float screenScaleFactor = baseScaleFactor
				* this.displayMetrics.density;
		final Bitmap controlBitmap = (Bitmap) controlBitmaps.get(controlKey);
		final int w = (int) (controlBitmap.getWidth() * screenScaleFactor);
		final int h = (int) (controlBitmap.getHeight() * screenScaleFactor);

		final Rect bounds = new Rect(0, 0, w, h);
		final int centerX = layoutView.getWidth();
		final int centerY = layoutView.getHeight();
		bounds.offsetTo((centerX - w) / 2, (centerY - h) / 2);
		ControlLayoutView.LayoutControl control = addControl(controlKey,
				controlBitmap, bounds);
		// Selects the new control so it can be moved straight away.
		this.layoutView.setCurrentItem(control);
		layoutDirty = true;
	}

	void removeControls()
	{
		// Iterates over a copy so removeItem can change the view's own collection during the loop;
		// the video item is kept.
		Iterator iter = new ArrayList(layoutView.getAllItems()).iterator();

		while (iter.hasNext())
		{
			ControlLayoutView.LayoutControl control = (ControlLayoutView.LayoutControl) iter
					.next();
			if (!control.getType().equals("video"))
				layoutView.removeItem(control);
		}
		layoutDirty = true;
	}

	@Override
	public void onBackPressed()
	{
		// Back does not leave the editor; it drops low-profile mode and opens the options menu,
		// where Quit lives.
		DeviceCompat.clearLowProfile(layoutView);
		openOptionsMenu();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		final ControlLayoutView.LayoutControl control = ((ControlLayoutView.ControlContextInfo) item
				.getMenuInfo()).control;

		// Ids match those added in onCreateContextMenu: 1 removes a control, 2 toggles aspect
		// locking, 3 to 5 resize or move the video item.
		switch (item.getItemId())
		{
		case 1:
			layoutDirty = true;
			layoutView.removeItem(control);
			return true;

		case 3:
			// Aspect locking is turned off first so the video can stretch to the view's full size.
			control.setKeepAspectRatio(false);
			control.setBounds(0, 0, layoutView.getWidth(),
					layoutView.getHeight());
			return true;

		case 4:
			Rect bounds = control.getBounds();
			// Keeps the current size and moves the item so its center matches the view's.
			int centerX = (layoutView.getWidth() - bounds.width()) / 2;
			int centerY = (layoutView.getHeight() - bounds.height()) / 2;
			control.setBounds(centerX, centerY, bounds.width(),
					bounds.height());
			return true;

		case 5:
			// Sizes the video to the power-of-two multiple from bestScale and centers it; scale 2
			// in an 800x480 view gives 480x320 at 160,80.
			int scale = bestScale();
			int w = scale * 240;
			int h = scale * 160;

			centerX = (layoutView.getWidth() - w) / 2;
			centerY = (layoutView.getHeight() - h) / 2;
			control.setBounds(centerX, centerY, w, h);
			return true;

		case 2:
			// Flips aspect locking; the menu label chosen in onCreateContextMenu names the state
			// this switches to.
			boolean enable = !control.isKeepAspectRatio();
			control.setKeepAspectRatio(enable);
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		DeviceCompat.hideTitleBar(this);

		final Resources res = getResources();
		this.displayMetrics = res.getDisplayMetrics();

		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Orientation comes from the screenOrientation preference, parsed by EmulatorSettings,
		// with "sensor" as the default.
		setRequestedOrientation(EmulatorSettings.parseOrientation(prefs
				.getString("screenOrientation", "sensor")));
		fullScreen = prefs.getBoolean("fullScreenMode", true);
		if (fullScreen) getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// After the window flag is set, fullScreen is narrowed to mean immersive mode, which is
		// what setLowProfile receives here and in onWindowFocusChanged.
		fullScreen &= prefs.getBoolean("fullScreenImmersive", false);

		layoutView = new ControlLayoutView(this);
		// Grid step is the base layout unit in dp converted to pixels.
		layoutView
				.setGridSize((int) (DefaultLayoutProvider.baseUnitDp * displayMetrics.density));
		layoutView.setOnSizeChangeListener(this);
		layoutView.setOnItemChangeListener(this);

		layoutView.setBackgroundColor(0xff000000);
		setContentView(layoutView);

		registerForContextMenu(layoutView);
		DeviceCompat.setLowProfile(layoutView, fullScreen);

		// The keyboard state becomes the landscape flag that picks which stored layout file is
		// read and written.
		landscape = DeviceCompat.hasHardwareKeyboard(res
				.getConfiguration());
		// The profile name sent by LayoutsActivity picks which set of layout files this editor
		// edits.
		layoutFiles = new SkinLayoutProvider(getIntent()
				.getStringExtra("profile-name"), this);

		// Bitmaps are decoded only when the static cache is empty, so a recreated activity reuses
		// them.
		if (controlBitmaps == null)
			controlBitmaps = loadControlBitmaps(res);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo)
	{
		final ControlLayoutView.LayoutControl control = ((ControlLayoutView.ControlContextInfo) menuInfo).control;
		// The video item gets sizing options; every other control only offers removal.
		if (!"video".equals(control.getType()))
		{
			menu.add(0, 1, 0, R.string.remove_control);
		}
		else
		{
			menu.add(0, 3, 0, R.string.make_fullscreen);
			menu.add(0, 4, 0, R.string.make_centered);
			// The label shows the scale that the best-scaling item will apply.
			menu.add(0, 5, 0,
					getString(R.string.best_scaling, Integer.valueOf(bestScale())));

			final int id = control.isKeepAspectRatio() ? R.string.break_aspect_ratio : R.string.keep_aspect_ratio;
			menu.add(0, 2, 0, id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.layout_editor, menu);
		return true;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Only a real finish drops the cache; a recreation for a configuration change keeps it.
		if (isFinishing()) controlBitmaps = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.menu_add_control:
			(createAddDialog()).show();
			return true;

		case R.id.menu_reset_controls:
			(createResetDialog()).show();
			return true;

		case R.id.menu_remove_controls:
			(createRemoveDialog()).show();
			return true;

		case R.id.menu_quit:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saves under the current view size; saveLayout returns early when nothing changed.
		saveLayout(layoutView.getWidth(), layoutView.getHeight());
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		// Low-profile mode is reapplied when focus returns, for example after a dialog or menu
		// closes.
		if (hasFocus) DeviceCompat.setLowProfile(layoutView, fullScreen);
	}

	/**
	 * Lists only controls not yet on screen; each position maps through availableIndices to an
	 * index into the parallel key, label and bounds arrays.
	 */
	private final class ControlItemAdapter extends BaseAdapter
	{
		private final ArrayList availableIndices = new ArrayList();
		private final Resources resources = getResources();
		private final LayoutInflater inflater;

		public ControlItemAdapter()
		{
			inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

			// Collects the types already placed so the dialog never offers one of them again.
			HashSet existing = new HashSet();
			Iterator unused = layoutView.getAllItems().iterator();

			while (unused.hasNext())
				existing.add(((ControlLayoutView.LayoutControl) unused.next())
						.getType().toString());

			for (int i = 0;
		i < controlKeys.length;
		i++)if (!existing.contains(controlKeys[i]))
				availableIndices.add(Integer.valueOf(i));
		}

		@Override
		public int getCount()
		{
			return availableIndices.size();
		}

		@Override
		public Object getItem(int position)
		{
			return controlKeys[((Integer) availableIndices.get(position))
					.intValue()];
		}

		@Override
		public long getItemId(int position)
		{
			// The id is the index into controlKeys, not the list position.
			return ((Integer) availableIndices.get(position)).intValue();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			TextView item = (TextView) convertView;
			// Reuses a recycled row when the list passes one in.
			if (item == null) item = (TextView) this.inflater.inflate(
					R.layout.add_control_item, null);
			int i = ((Integer) availableIndices.get(position)).intValue();

			Bitmap bitmap = (Bitmap) controlBitmaps.get(controlKeys[i]);
			item.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(
					this.resources, bitmap), null, null, null);
			item.setText(controlLabels[i]);
			return item;
		}
	}
}
