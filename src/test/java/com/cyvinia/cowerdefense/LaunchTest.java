package com.cyvinia.cowerdefense;

import static org.junit.Assert.assertEquals;

import com.cyvinia.host.Engine;
import com.cyvinia.host.Shadows;

import net.hockeyapp.android.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void launchesAndGoesThroughItsLifecycle() throws Exception {
		ActivityController<GameActivity> controller = Engine.launch();
		assertEquals("setUpBreakpad(" + Constants.FILES_PATH + ")", Shadows.engineCalls.get(0));
		assertEquals(controller.get().getFilesDir().getAbsolutePath(), Constants.FILES_PATH);
		controller.pause().stop().destroy();
	}
}
