/*
 * Lists the eleven state files of one ROM, named romName plus .ss0 through .ss10 in the app
 * folder, each row showing the slot's label and either the file's modified time or an empty
 * marker. A tapped row returns its position as the slot number. isEnabled keeps empty slots from
 * being tapped unless in save mode, and hasSaveStates lets other code check for any state file
 * without opening the list.
 */
package com.ixravio.free.gba;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixravio.free.gba.compat.ListBaseActivity;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

/**
 * The save-state slots of one ROM. The extras are romName and saveMode; the chosen slot goes back
 * in saveSlot. Slot 0 is the quick-save slot and slot 10 the auto-save slot. In load mode an
 * empty slot can't be picked.
 */
public class SaveSlotsActivity extends ListBaseActivity
{
	private static final int SLOT_COUNT = 11;

	private boolean saveMode;

	public static File getStateFile(String romName, int slot)
	{
		// For example romName game and slot 3 give game.ss3.
		return new File(AppStorage.getDirectory(), romName + ".ss" + slot);
	}

	public static boolean hasSaveStates(String romName)
	{
		for (int slot = 0; slot < SLOT_COUNT; slot++)
		{
			if (getStateFile(romName, slot).exists())
				return true;
		}
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		String romName = getIntent().getStringExtra("romName");
		// Without the extra the screen opens in load mode.
		saveMode = getIntent().getBooleanExtra("saveMode", false);
		setTitle(saveMode ? R.string.save_state : R.string.load_state);

		SlotAdapter adapter = new SlotAdapter();
		for (int slot = 0; slot < SLOT_COUNT; slot++)
			adapter.add(getStateFile(romName, slot));
		setListAdapter(adapter);
	}

	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id)
	{
		// Rows are added in slot order 0 to 10, so the position is the slot; rows that isEnabled
		// refuses get no click.
		setResult(RESULT_OK, new Intent().putExtra("saveSlot", position));
		finish();
	}

	private final class SlotAdapter extends ArrayAdapter<File>
	{
		SlotAdapter()
		{
			// text1 is where ArrayAdapter puts the item's toString, the file path; getView
			// overwrites it with the label.
			super(SaveSlotsActivity.this, android.R.layout.simple_list_item_2, android.R.id.text1);
		}

		@Override
		public boolean isEnabled(int position)
		{
			return saveMode || getItem(position).exists();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = super.getView(position, convertView, parent);
			File file = getItem(position);
			String label;
			// Slot 0 and the last slot, 10, get fixed labels; slots 1 to 9 show their number.
			if (position == 0)
				label = getString(R.string.quick_save);
			else if (position == SLOT_COUNT - 1)
				label = getString(R.string.save_slot_auto);
			else
				label = getString(R.string.save_slot, position);
			((TextView) view.findViewById(android.R.id.text1)).setText(label);
			((TextView) view.findViewById(android.R.id.text2)).setText(file.exists()
					? DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(file.lastModified()))
					: getString(R.string.save_slot_empty));
			return view;
		}
	}
}
