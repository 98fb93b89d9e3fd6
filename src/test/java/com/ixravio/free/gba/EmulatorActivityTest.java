package com.ixravio.free.gba;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;

import com.ixravio.libs.gba.Link;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class EmulatorActivityTest
{
	@After
	public void tearDown()
	{
		TestRoms.closeAll();
	}

	@Test
	public void startsOnRom() throws Exception
	{
		ActivityController<EmulatorActivity> c = TestRoms.startEmulator(TestRoms.write("game.gba", "ABCD"));
		assertFalse(c.get().isFinishing());
		assertNotNull(Link.getInstance().current);
		c.pause().stop().destroy();
	}
}
