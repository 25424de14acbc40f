/*
 * A single shared map from highlight color names to color ints, parsed from the app's color
 * resources.
 */
package com.welberia.ebible.scripture.data;

import android.content.Context;
import android.graphics.Color;

import com.welberia.ebible.R;

import java.util.HashMap;

public class HighlightColors {
	public final static String COLOR_NONE = "none";
	public final static String COLOR_YELLOW = "yellow";
	public final static String COLOR_GREEN = "green";
	public final static String COLOR_RED = "red";
	public final static String COLOR_BLUE = "blue";
	public final static String COLOR_PINK = "pink";
	public final static String COLOR_PURPLE = "purple";

	public final static String COLOR_SELECTION = "selection";
	public final static String COLOR_SHADOW = "shadow";

	public final static String COLOR_HIGHLIGHTED_VERSE = "highlighted_verse";
	
	HashMap<String, Integer> colorMap = null;
	private HighlightColors() {
		colorMap = new HashMap<String, Integer>();
	}
	
	private static HighlightColors instance = null;
	/**
	 * Creates the instance on first call. Its map stays empty until createInstance is called.
	 */
	public static HighlightColors getInstance() {
		
		if(instance == null) {
			instance = new HighlightColors();
		}
		return instance;
	}
	
	/**
	 * Must run before color() is used. Each resource is read as a string and parsed, so an
	 * unparseable value makes Color.parseColor throw. Calling it again overwrites the same keys.
	 */
	public void createInstance(Context context) {
		// "none" maps to the same yellow resource as COLOR_YELLOW.
		colorMap.put(COLOR_NONE, Color.parseColor(context.getResources().getString(R.color.highlight_yellow)));
		colorMap.put(COLOR_YELLOW, Color.parseColor(context.getResources().getString(R.color.highlight_yellow)));
		colorMap.put(COLOR_GREEN, Color.parseColor(context.getResources().getString(R.color.highlight_green)));
		colorMap.put(COLOR_RED, Color.parseColor(context.getResources().getString(R.color.highlight_red)));
		colorMap.put(COLOR_BLUE, Color.parseColor(context.getResources().getString(R.color.highlight_blue)));
		colorMap.put(COLOR_PINK, Color.parseColor(context.getResources().getString(R.color.highlight_pink)));
		colorMap.put(COLOR_PURPLE, Color.parseColor(context.getResources().getString(R.color.highlight_purple)));

		colorMap.put(COLOR_SELECTION, Color.parseColor(context.getResources().getString(R.color.selection_highlight_color)));
		colorMap.put(COLOR_SHADOW, Color.parseColor(context.getResources().getString(R.color.shadow_highlight_color)));

		colorMap.put(COLOR_HIGHLIGHTED_VERSE, Color.parseColor(context.getResources().getString(R.color.light_yellow)));

	}

	/**
	 * A name not in the map gives a null Integer, and unboxing it to int throws
	 * NullPointerException. This covers every name before createInstance has run.
	 */
	public int color(String color) {
		return colorMap.get(color);
	}
}
