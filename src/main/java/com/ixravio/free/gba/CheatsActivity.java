/*
 * Shows the current console's cheats as a multiple-choice list, adds one from the two text fields
 * and deletes one after a confirm dialog. The adapter wraps the session's own list, so each edit
 * goes through the session first, then save writes the file, and notifyDataSetChanged with
 * updateChecks redraws the rows and sets their check marks from each cheat's enabled flag.
 */
package com.ixravio.free.gba;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixravio.free.gba.compat.ListBaseActivity;
import com.ixravio.libs.gba.Console;
import com.ixravio.libs.gba.Link;

/**
 * The cheat list of the current ROM. A checked row is an enabled cheat; a long press deletes
 * one. Every change is saved and reaches the running consoles through the session.
 */
public class CheatsActivity extends ListBaseActivity
{
	private Console console;
	private ConsoleSession session;
	private ArrayAdapter<ConsoleSession.Cheat> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cheats);
		console = Link.getInstance().current;
		session = console.getSession();
		adapter = new ArrayAdapter<ConsoleSession.Cheat>(this, android.R.layout.simple_list_item_multiple_choice, session.getCheats());
		setListAdapter(adapter);
		// The list view keeps check states apart from the adapter, so they have to be set from the
		// cheats here and again after each change to the list.
		updateChecks();

		findViewById(R.id.add_cheat).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				addCheat();
			}
		});
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				confirmDelete(position);
				return true;
			}
		});
	}

	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id)
	{
		// The list view has already toggled the row when this runs, so isItemChecked gives the new
		// state; the row position is also the cheat's index in the session and its consoles.
		session.enableCheat(position, listView.isItemChecked(position));
		session.save();
	}

	private void addCheat()
	{
		TextView nameView = (TextView) findViewById(R.id.cheat_name);
		TextView codeView = (TextView) findViewById(R.id.cheat_code);
		String name = nameView.getText().toString().trim();
		String code = codeView.getText().toString().trim();
		if (name.length() == 0 || code.length() == 0)
		{
			Toast.makeText(this, R.string.cheat_empty_field, Toast.LENGTH_SHORT).show();
		} else if (!session.addCheat(console, name, code))
		{
			Toast.makeText(this, R.string.cheat_invalid_code, Toast.LENGTH_SHORT).show();
		} else
		{
			session.save();
			adapter.notifyDataSetChanged();
			updateChecks();
			// The fields are cleared only after a successful add.
			nameView.setText(null);
			codeView.setText(null);
		}
	}

	private void confirmDelete(final int position)
	{
		new AlertDialog.Builder(this).setMessage(getString(R.string.delete_cheat_confirm, adapter.getItem(position)))
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// A delete shifts the later rows up by one, so updateChecks resets every
						// row's check rather than just the removed one.
						session.removeCheat(position);
						session.save();
						adapter.notifyDataSetChanged();
						updateChecks();
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}

	private void updateChecks()
	{
		ListView listView = getListView();
		for (int i = 0; i < adapter.getCount(); i++)
			listView.setItemChecked(i, adapter.getItem(i).enabled);
	}
}
