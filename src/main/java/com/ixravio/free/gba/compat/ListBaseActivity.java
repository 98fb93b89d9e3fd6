/*
 * Rebuilds ListActivity behaviour on top of FragmentActivity. Whenever content is set,
 * onContentChanged finds the list and optional empty view by their android.R ids, wires item
 * clicks to onListItemClick, reapplies any stored adapter and posts a focus request. getListView
 * and setListAdapter load a default layout when no content has been set yet.
 */
package com.ixravio.free.gba.compat;

import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ixravio.free.gba.R;

public abstract class ListBaseActivity extends FragmentActivity
{
	private Handler handler = new Handler();
	/**
	 * False until the first onContentChanged; after that each content change rebinds the stored
	 * adapter to the new ListView.
	 */
	private boolean contentSet = false;
	
	protected ListAdapter adapter;
	protected ListView listView;
	
	/**
	 * Posted rather than run directly, so focus is requested after onContentChanged returns.
	 */
	private Runnable focusRunnable = new Runnable() {
		@Override
		public void run()
		{
			listView.focusableViewAvailable(listView);
		}
	};
	
	/**
	 * setContentView triggers onContentChanged, which assigns listView; any layout used must
	 * contain a view with id android.R.id.list.
	 */
	private void ensureListView()
	{
		if (listView == null)
			setContentView(R.layout.list_content_simple);
	}
	
	public synchronized void setListAdapter(final ListAdapter adapter)
	{
		ensureListView();
		
		// The adapter is kept so that a later content change can attach it to the replacement
		// list.
		this.adapter = adapter;
		listView.setAdapter(adapter);
	}

	/**
	 * Empty by default; subclasses override it to react to clicks.
	 */
	protected void onListItemClick(ListView listView, View view, int position, long id)
	{
		
	}
	
	public ListView getListView()
	{
		ensureListView();
		return listView;
	}
	
	private OnItemClickListener itemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id)
		{
			onListItemClick((ListView)parent, view, position, id);
		}
		
	};
	
	@Override
	public void onContentChanged()
	{
		super.onContentChanged();
		
		View emptyView = findViewById(android.R.id.empty);
		listView = (ListView) findViewById(android.R.id.list);

		if (emptyView != null)
			listView.setEmptyView(emptyView);
		listView.setOnItemClickListener(itemClickListener);
		
		// Skipped on the first content change, including the one raised by setListAdapter itself,
		// which then binds the adapter right after.
		if (contentSet)
			setListAdapter(adapter);
		handler.post(focusRunnable);
		contentSet = true;
	}
	
	@Override
	protected void onDestroy()
	{
		// Stops a pending focus request from touching the list after the activity is destroyed.
		handler.removeCallbacks(focusRunnable);
		super.onDestroy();
	}
}
