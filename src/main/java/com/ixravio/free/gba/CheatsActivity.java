package com.ixravio.free.gba;

import android.app.Activity;

/**
 * The cheat list of the current ROM.
 */
public class CheatsActivity extends Activity
{
}
