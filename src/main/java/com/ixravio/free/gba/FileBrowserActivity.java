package com.ixravio.free.gba;

import android.app.Activity;

/**
 * Picks a file; extras "title" and "filters", data the file it opens at.
 */
public class FileBrowserActivity extends Activity
{
}
