package com.ixravio.free.gba;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	@Test
	public void waitDialogHidesWhenNoAdComes()
	{
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
		AlertDialog wait = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(wait.isShowing());
		controller.start().resume().visible();
		ShadowLooper.idleMainLooper();
		assertFalse(wait.isShowing());
	}
}
