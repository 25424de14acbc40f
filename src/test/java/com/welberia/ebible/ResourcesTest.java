package com.welberia.ebible;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Color;

import com.welberia.ebible.scripture.data.HighlightColors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The aapt-built resources can be read the way the code reads them at app start. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

	@Test
	public void highlightColorsParseFromResources() {
		Context context = RuntimeEnvironment.getApplication();
		HighlightColors.getInstance().createInstance(context);
		assertEquals(Color.parseColor(context.getString(R.color.light_yellow)),
				HighlightColors.getInstance().color(HighlightColors.COLOR_HIGHLIGHTED_VERSE));
		// the "released" background of BasicOnTouchListener: fully transparent
		assertEquals(Color.TRANSPARENT, Color.parseColor(context.getString(R.color.transparency)));
	}
}
