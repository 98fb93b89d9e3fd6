/*
 * Fills a list with the paired devices of the default Bluetooth adapter, and when a row is tapped
 * finishes with RESULT_OK and that device's address in EXTRA_DEVICE_ADDRESS. The shown names and
 * the addresses field are filled in the same loop, so a row's position is also the index of its
 * address.
 */
package com.ixravio.free.gba;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ixravio.free.gba.compat.ListBaseActivity;

import java.util.ArrayList;

/**
 * Lists the paired Bluetooth devices and returns the chosen one's address.
 */
public class BluetoothDeviceListActivity extends ListBaseActivity
{
	public static final String EXTRA_DEVICE_ADDRESS = "device_address";

	private final ArrayList<String> addresses = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(R.string.bluetooth_client);
		final ArrayList<String> names = new ArrayList<String>();
		final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Without a Bluetooth adapter the list stays empty, so no row can be picked.
		if (adapter != null)
		{
			for (final BluetoothDevice device : adapter.getBondedDevices())
			{
				addresses.add(device.getAddress());
				names.add(device.getName() + '\n' + device.getAddress());
			}
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id)
	{
		setResult(RESULT_OK, new Intent().putExtra(EXTRA_DEVICE_ADDRESS, addresses.get(position)));
		finish();
	}
}
