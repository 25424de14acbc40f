package com.welberia.ebible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	@Test
	public void aNewUserSkipsTheLoginAndReadsGenesis1() {
		Activity app = Host.launch();
		assertTrue(app instanceof App);
		app.findViewById(R.id.skipThisStep).performClick();
		try { Host.idleUntil(() -> ((TextView) app.findViewById(R.id.textViewTitle)).getText().toString().startsWith("Genesis 1"), 20000); } finally { Host.screenshot(app, "main"); System.out.println("TITLE=" + ((TextView) app.findViewById(R.id.textViewTitle)).getText()); }
		Host.screenshot(app, "main");
	}
}
