/*
 * Manages named control-layout profiles on top of ProfilesActivity, with the profile list kept in
 * layouts.xml under the layout directory. The chosen profile is stored in the "layoutProfile"
 * preference, deleting a profile removes its per-size layout files, and editing opens LayoutEditor
 * for that profile.
 */
package com.ixravio.free.gba.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.ixravio.free.gba.AppStorage;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

public class LayoutsActivity extends ProfilesActivity {
    // Matches the per-size layout files of one profile, e.g. "<name>-800x480.xml"
    private static final class ProfileFileFilter implements FilenameFilter {
        /**
         * Besides a width-by-height size, an optional "-kbopen" suffix is accepted before ".xml".
         */
        private final Pattern sizePattern = Pattern.compile("[0-9]+x[0-9]+(-kbopen)?\\.xml");
        private final String profilePrefix;

        public ProfileFileFilter(String profileName) {
            // The name is URI-encoded to match file names on disk, so "My Pad" gives the prefix
            // "My%20Pad-".
            this.profilePrefix = new StringBuilder(String.valueOf(Uri.encode(profileName))).append("-").toString();
        }

        @Override
        public boolean accept(File dir, String filename) {
            // The rest after the prefix must be exactly a size part, so for "Default" a file
            // "Default-2-800x480.xml" of another profile is not matched.
            return filename.startsWith(this.profilePrefix) && this.sizePattern.matcher(filename.substring(this.profilePrefix.length())).matches();
        }
    }

    public LayoutsActivity() {
        super(new File(AppStorage.getLayoutDir(), "layouts.xml"));
    }

    public static String getProfile(SharedPreferences prefs) {
        // Falls back to "Default" when no profile has been chosen.
        return prefs.getString("layoutProfile", "Default");
    }

    @Override
    protected String ensureListView() {
        return getProfile(PreferenceManager.getDefaultSharedPreferences(this));
    }

    @Override
    protected void selectProfile(String profileName) {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("layoutProfile", profileName).commit();
    }

    @Override
    protected void releaseProfile(String profileName) {
        File[] profileFiles = AppStorage.getLayoutDir().listFiles(new ProfileFileFilter(profileName));
        // listFiles returns null when the directory is missing or unreadable, leaving nothing to
        // delete.
        if (profileFiles != null) {
            for (File file : profileFiles) {
                file.delete();
            }
        }
    }

    @Override
    protected void editProfile(String profileName) {
        startActivity(new Intent(this, LayoutEditor.class).putExtra("profile-name", profileName));
    }
}
