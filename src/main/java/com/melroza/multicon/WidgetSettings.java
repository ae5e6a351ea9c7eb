/*
 * Holds a widget's grid size as columns (sizeX) and rows (sizeY), converts it to and from a
 * "columns|rows" string, and picks the layout resource for that size. The string constructor reads
 * what toString writes, so a stored "3|5" comes back as 3 columns and 5 rows, and getView then
 * turns that pair into one layout.
 */
package com.melroza.multicon;

public class WidgetSettings {
	/**
	 * Column count, read and changed directly by other classes in the package; it stays 2 unless
	 * parsing replaces it.
	 */
	int sizeX = 2;
	/**
	 * Row count; it keeps its default of 2 when the text has no second part.
	 */
	int sizeY = 2;

	public WidgetSettings() {
		// Empty constructor
	}

	/**
	 * The pipe is escaped because split takes a regular expression. For example, "4" sets sizeX to
	 * 4 and leaves sizeY at 2, and "3|5" sets both values.
	 */
	public WidgetSettings(String s) {
		String[] splits = s.split("\\|");

		if (splits != null) {
			try {
				if (splits.length >= 0)
					sizeX = Integer.parseInt(splits[0]);

				if (splits.length >= 2)
					sizeY = Integer.parseInt(splits[1]);
			} catch (NumberFormatException e) {
				// Any part that is not a whole number resets both values, even after sizeX was
				// parsed, so "3|x" ends as 2 by 2.
				sizeX = 2;
				sizeY = 2;
			}
		}
	}

	@Override
	public String toString() {
		// Writes the same pipe-separated form the string constructor parses, so a round trip keeps
		// both values.
		return sizeX + "|" + sizeY;
	}

	/**
	 * Tests each pair in turn for columns 1 to 3 and rows 1 to 12. The pair 1 by 1 maps to
	 * widget1, and any pair outside those ranges, such as 4 by 2 or 0 by 5, falls back to
	 * widget1x1. The setup screen clamps sizes to these same ranges.
	 */
	public static int getView(WidgetSettings ws) {
		return (ws.sizeX == 1 && ws.sizeY == 1) ? R.layout.widget1
				: (ws.sizeX == 1 && ws.sizeY == 2) ? R.layout.widget1x2
						: (ws.sizeX == 1 && ws.sizeY == 3) ? R.layout.widget1x3
								: (ws.sizeX == 1 && ws.sizeY == 4) ? R.layout.widget1x4
										: (ws.sizeX == 1 && ws.sizeY == 5) ? R.layout.widget1x5
												: (ws.sizeX == 1 && ws.sizeY == 6) ? R.layout.widget1x6
														: (ws.sizeX == 1 && ws.sizeY == 7) ? R.layout.widget1x7
																: (ws.sizeX == 1 && ws.sizeY == 8) ? R.layout.widget1x8
																		: (ws.sizeX == 1 && ws.sizeY == 9) ? R.layout.widget1x9
																				: (ws.sizeX == 1 && ws.sizeY == 10) ? R.layout.widget1x10
																						: (ws.sizeX == 1 && ws.sizeY == 11) ? R.layout.widget1x11
																								: (ws.sizeX == 1 && ws.sizeY == 12) ? R.layout.widget1x12
																										: (ws.sizeX == 2 && ws.sizeY == 1) ? R.layout.widget2x1
																												: (ws.sizeX == 2 && ws.sizeY == 2) ? R.layout.widget2x2
																														: (ws.sizeX == 2 && ws.sizeY == 3) ? R.layout.widget2x3
																																: (ws.sizeX == 2 && ws.sizeY == 4) ? R.layout.widget2x4
																																		: (ws.sizeX == 2 && ws.sizeY == 5) ? R.layout.widget2x5
																																				: (ws.sizeX == 2 && ws.sizeY == 6) ? R.layout.widget2x6
																																						: (ws.sizeX == 2 && ws.sizeY == 7) ? R.layout.widget2x7
																																								: (ws.sizeX == 2 && ws.sizeY == 8) ? R.layout.widget2x8
																																										: (ws.sizeX == 2 && ws.sizeY == 9) ? R.layout.widget2x9
																																												: (ws.sizeX == 2 && ws.sizeY == 10) ? R.layout.widget2x10
																																														: (ws.sizeX == 2 && ws.sizeY == 11) ? R.layout.widget2x11
																																																: (ws.sizeX == 2 && ws.sizeY == 12) ? R.layout.widget2x12
																																																		: (ws.sizeX == 3 && ws.sizeY == 1) ? R.layout.widget3x1
																																																				: (ws.sizeX == 3 && ws.sizeY == 2) ? R.layout.widget3x2
																																																						: (ws.sizeX == 3 && ws.sizeY == 3) ? R.layout.widget3x3
																																																								: (ws.sizeX == 3 && ws.sizeY == 4) ? R.layout.widget3x4
																																																										: (ws.sizeX == 3 && ws.sizeY == 5) ? R.layout.widget3x5
																																																												: (ws.sizeX == 3 && ws.sizeY == 6) ? R.layout.widget3x6
																																																														: (ws.sizeX == 3 && ws.sizeY == 7) ? R.layout.widget3x7
																																																																: (ws.sizeX == 3 && ws.sizeY == 8) ? R.layout.widget3x8
																																																																		: (ws.sizeX == 3 && ws.sizeY == 9) ? R.layout.widget3x9
																																																																				: (ws.sizeX == 3 && ws.sizeY == 10) ? R.layout.widget3x10
																																																																						: (ws.sizeX == 3 && ws.sizeY == 11) ? R.layout.widget3x11
																																																																								: (ws.sizeX == 3 && ws.sizeY == 12) ? R.layout.widget3x12
																																																																										: R.layout.widget1x1;
	}
}
