package com.ixravio.free.gba.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Xml;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixravio.free.gba.R;
import com.ixravio.free.gba.compat.ListBaseActivity;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

public abstract class ProfilesActivity extends ListBaseActivity {
	private ArrayAdapter adapter2;
	private final File profileFile;

	public ProfilesActivity(final File profileFile) {
		this.profileFile = profileFile;
	}

	/**
	 * Releases the profile before removing it from the list, and reads the checked row before
	 * removal, because the removal shifts every later row down by one.
	 */
	private void deleteProfile(final int item) {
		final String profile = (String) adapter2.getItem(item);

		releaseProfile(profile);
		final ListView listView = getListView();
		int selected = listView.getCheckedItemPosition();
		adapter2.remove(profile);
		saveProfiles();
		// Deleting the checked row falls back to row 0. Deleting a row above it moves the check up
		// one, so with row 3 checked, deleting row 1 checks row 2. Neither menu can delete row 0,
		// so row 0 still exists here.
		if (selected == item) {
			selected = 0;
		}
		else if (selected > item) {
			--selected;
		}
		listView.setItemChecked(selected, true);
		selectProfile((String) adapter2.getItem(selected));
	}

	/**
	 * Exact, case-sensitive match on the stored name; returns -1 when no row matches.
	 */
	private int indexOfProfile(final String key) {
		final int count = adapter2.getCount();
		for (int i = 0; i < count; ++i) {
			if (((String) adapter2.getItem(i)).equals(key)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Names come back in document order from every "profile" element. A missing file gives an
	 * empty list with no log. Any other failure is printed and returns whatever was read before
	 * it.
	 */
	private ArrayList<String> loadProfileNames() {
		final ArrayList profiles = new ArrayList();

		try {
			final Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(profileFile);
			final Element root = doc.getDocumentElement();
			final NodeList childs = root.getElementsByTagName("profile");

			for (int i = 0; i < childs.getLength(); ++i) {
				final Element profile = (Element) childs.item(i);
				profiles.add(profile.getAttribute("name"));
			}
		}
		catch (final FileNotFoundException ex) {
			// empty.
		}
		catch (final Exception ex) {
			ex.printStackTrace();
		}
		return profiles;
	}

	/**
	 * Rewrites the whole file from the adapter's current order. Errors are only printed, and the
	 * stream is always closed in the finally block.
	 */
	private void saveProfiles() {
		BufferedOutputStream stream = null;

		try {
			stream = new BufferedOutputStream(new FileOutputStream(profileFile));
			final XmlSerializer doc = Xml.newSerializer();
			// Indented output only changes layout, so an IllegalStateException from this feature
			// does not stop the write.
			try {
				doc.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
			}
			catch (final IllegalStateException ex) {
				// empty.
			}
			doc.setOutput(stream, "UTF-8");
			doc.startDocument(null, null);
			doc.startTag(null, "profiles");
			final int count = adapter2.getCount();
			for (int i = 0; i < count; ++i) {
				doc.startTag(null, "profile");
				doc.attribute(null, "name", (String) adapter2.getItem(i));
				doc.endTag(null, "profile");
			}
			doc.endTag(null, "profiles");
			doc.endDocument();
		}
		catch (final Throwable ex) {
			ex.printStackTrace();
		}
		finally {
			if (stream != null) {
				try {
					stream.close();
				}
				catch (final Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * The name is trimmed first. Empty names and exact duplicates are rejected with a toast and
	 * return false. On success the new row is appended last, saved, checked at count - 1, then
	 * selected and opened for editing.
	 */
	boolean addProfile(String profile) {
		profile = profile.trim();
		if (profile.length() == 0) {
			Toast.makeText(this, R.string.profile_name_invalid, Toast.LENGTH_LONG).show();
			return false;
		}
		else if (indexOfProfile(profile) >= 0) {
			Toast.makeText(this, R.string.profile_name_duplicated, Toast.LENGTH_LONG).show();
			return false;
		}
		adapter2.add(profile);
		saveProfiles();
		final int count = adapter2.getCount();
		getListView().setItemChecked(count - 1, true);
		selectProfile(profile);
		editProfile(profile);
		return true;
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		boolean handled;
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {
		case R.id.menu_edit_profile:
			editProfile((String) adapter2.getItem(info.position));
			handled = true;
			break;
		case R.id.menu_delete_profile:
			deleteProfile(info.position);
			handled = true;
			break;
		default:
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With no stored names, "Default" is added in memory only; it reaches the file on the next
		// save.
		final ArrayList<String> profiles = loadProfileNames();
		if (profiles.isEmpty()) {
			profiles.add("Default");
		}
		adapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, profiles);
		setListAdapter(adapter2);
		final ListView listView = getListView();
		listView.setOnCreateContextMenuListener(this);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView parent, final View view, final int position, final long id) {
				selectProfile((String) adapter2.getItem(position));
			}
		});
		// If the name from ensureListView is not in the list, row 0 is checked and "Default" is
		// selected.
		int index = indexOfProfile(ensureListView());
		if (index < 0) {
			index = 0;
			selectProfile("Default");
		}
		listView.setItemChecked(index, true);
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		getMenuInflater().inflate(R.menu.profiles_context, menu);
		// Row 0 cannot be deleted from the context menu.
		menu.findItem(R.id.menu_delete_profile).setEnabled(info.position > 0);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		super.onCreateOptionsMenu(menu);
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.profiles, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// -1 when no row is checked; the edit and delete cases do nothing then.
		final int selected = getListView().getCheckedItemPosition();
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.menu_new_profile:
			new NewProfileDialog().show(getSupportFragmentManager(), "newProfile");
			break;
		case R.id.menu_edit_profile:
			if (selected != -1) {
				editProfile((String) adapter2.getItem(selected));
			}
			break;
		case R.id.menu_delete_profile:
			if (selected != -1) {
				deleteProfile(selected);
			}
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		super.onPrepareOptionsMenu(menu);
		final MenuItem item = menu.findItem(R.id.menu_delete_profile);
		final int selected = getListView().getCheckedItemPosition();
		// Same rule as the context menu: delete is disabled for row 0 and when nothing is checked.
		item.setEnabled(selected > 0);
		return true;
	}
	protected abstract void selectProfile(String profile);

	protected abstract void releaseProfile(String profile);

	protected abstract void editProfile(String profile);

	protected abstract String ensureListView();

	public static class NewProfileDialog extends DialogFragment implements DialogInterface.OnClickListener {
		@Override
		public Dialog onCreateDialog(final Bundle savedInstanceState) {
			final View view = getActivity().getLayoutInflater().inflate(
					R.layout.rename_dialog, null);

			final TextView nameView = (TextView) view.findViewById(R.id.name);
			nameView.setText(R.string.profile_name_default);

			return new AlertDialog.Builder(getContext())
			.setTitle(R.string.new_profile)
			.setView(view)		
			.setPositiveButton(android.R.string.ok, this)
			.setNegativeButton(android.R.string.cancel, null)
			.create();
		
		}

		@Override
		public void onClick(final DialogInterface dialog, final int which) {
			// Passes the raw text on; addProfile does the trimming and validation. The host
			// context must be a ProfilesActivity for the cast.
			final String profileName = ((TextView) ((Dialog) dialog).findViewById(R.id.name)).getText().toString();
			((ProfilesActivity) getContext()).addProfile(profileName);
		}

		
	}
}
