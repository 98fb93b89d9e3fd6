/*
 * Builds MainActivity with Robolectric, collects the labels of its visible buttons from the
 * window's view tree, and prints them under the activity title, asserting that at least one
 * bracketed label was added.
 */
package com.ixravio.free.gba;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, Robolectric, from MainActivity and prints the main menu it shows.
 * README: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
	@Test
	public void showsMainMenu()
	{
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		StringBuilder menu = new StringBuilder(activity.getTitle() + "\n");
		collectButtons(activity.getWindow().getDecorView(), menu);
		System.out.println(menu);
		assertTrue(menu.indexOf("[") >= 0);
	}

	private static void collectButtons(View view, StringBuilder menu)
	{
		// Depth-first walk: a Button is listed when its own visibility is VISIBLE, whatever the
		// visibility of its parents.
		if (view instanceof Button && view.getVisibility() == View.VISIBLE)
			menu.append("  [").append(((Button) view).getText()).append("]\n");
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collectButtons(((ViewGroup) view).getChildAt(i), menu);
	}
}
