package com.ixravio.free.gba;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ixravio.free.gba.compat.ListBaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * Picks a file; extras "title" and "filters", data the file it opens at.
 */
public class FileBrowserActivity extends ListBaseActivity
{
	private static final String PARENT = "..";

	private String[] filters;
	private File directory;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		final Intent intent = getIntent();
		final String title = intent.getStringExtra("title");
		if (title != null)
			setTitle(title);
		filters = intent.getStringArrayExtra("filters");
		// The browser opens in the folder of the given file, or in the folder itself.
		final File start = new File(intent.getData().getPath());
		showDirectory(start.isDirectory() ? start : start.getParentFile());
	}

	/**
	 * Lists ".." (when there is a parent), then the folders with a trailing '/', then the files
	 * that pass the filters, each group sorted by name.
	 */
	private void showDirectory(File dir)
	{
		directory = dir;
		final ArrayList<String> folders = new ArrayList<String>();
		final ArrayList<String> files = new ArrayList<String>();
		final File[] entries = dir.listFiles();
		if (entries != null)
		{
			for (final File entry : entries)
			{
				if (entry.isDirectory())
					folders.add(entry.getName() + '/');
				else if (accepts(entry.getName()))
					files.add(entry.getName());
			}
		}
		Collections.sort(folders, String.CASE_INSENSITIVE_ORDER);
		Collections.sort(files, String.CASE_INSENSITIVE_ORDER);
		final ArrayList<String> names = new ArrayList<String>();
		if (dir.getParentFile() != null)
			names.add(PARENT);
		names.addAll(folders);
		names.addAll(files);
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	/**
	 * Filters are name endings (lower case, with the dot); without filters every file passes.
	 */
	private boolean accepts(String name)
	{
		if (filters == null)
			return true;
		final String lowerName = name.toLowerCase(Locale.US);
		for (final String filter : filters)
		{
			if (lowerName.endsWith(filter))
				return true;
		}
		return false;
	}

	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id)
	{
		final String name = (String) adapter.getItem(position);
		final File file = PARENT.equals(name) ? directory.getParentFile() : new File(directory, name);
		if (file.isDirectory())
		{
			showDirectory(file);
		} else
		{
			setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
			finish();
		}
	}
}
