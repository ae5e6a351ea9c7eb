/*
 * Prints what a first start shows rather than asserting anything. It launches the main screen and
 * lists its buttons, then places one MultiWidget. For that widget it reports the stored widgetfix
 * value and the grid size. For each cell it reports the stored package, or that the cell is empty,
 * and whether an icon drawable is set.
 */
package com.melroza.multicon;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts Multicon under Robolectric as a home screen would: the launcher activity, then one
 * MultiWidget bound and updated. Run with: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		Activity main = Home.launch();
		System.out.println("Main screen: " + main.getTitle());
		printButtons(main.getWindow().getDecorView());

		int id = Home.place(MultiWidget.class);
		// The size saved for this id drives the loop, so it visits exactly sizeX × sizeY cells,
		// which is 4 for a new 2×2 widget.
		WidgetSettings ws = Globals.loadOneWidget(main, id);
		SharedPreferences pref = main.getSharedPreferences(Globals.PREFS, 0);
		System.out.println("Widget " + id + " (" + pref.getString(Globals.PREFS_WIDGETFIX + id, null)
				+ "): " + ws.sizeX + " columns x " + ws.sizeY + " rows");
		for (int i = 0; i < ws.sizeX * ws.sizeY; i++) {
			ImageView cell = Home.cell(id, i);
			String apk = pref.getString(Globals.PREFS_APK + id + "." + i, null);
			System.out.println("  cell " + i + ": " + (apk == null ? "empty (tap opens setup)" : apk)
					+ (cell.getDrawable() != null ? ", icon shown" : ", no icon"));
		}
	}

	private static void printButtons(View v) {
		// Walks the whole view tree, printing each Button's text; recursion continues only into
		// ViewGroups.
		if (v instanceof Button) System.out.println("  [" + ((Button) v).getText() + "]");
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printButtons(((ViewGroup) v).getChildAt(i));
	}
}
