/*
 * Keeps, for each widget provider class name, the list of app widget ids last seen. When none of
 * the current ids appears in that list, it moves each old id's stored settings, app entries and
 * icon files onto the new ids. quickFix compares the ids from AppWidgetManager with the saved
 * list, pairs them in order through moveWidgetData, and records the current ids with saveData.
 * deleteFix drops the record for a class name.
 */
package com.melroza.multicon;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class Wildfire {
	/**
	 * Name of the preferences file holding one pipe-joined id list per provider class name.
	 */
	private static final String WILDPREFS = "dirtyfix";

	public static void quickFix (Context context, AppWidgetManager awm, String clname) {
		Log.d("h9k", "Wildfire fix: Starting to fix");

		ComponentName cn = new ComponentName(context, clname);
		int[] ids = awm.getAppWidgetIds(cn);

		// With no placed widgets there is nothing to compare, and the saved list is left
		// unchanged.
		if (ids.length == 0) {
			Log.d("h9k", "Wildfire fix: No IDs?");
			return;
		}

		SharedPreferences pref = context.getSharedPreferences(WILDPREFS, Context.MODE_PRIVATE);
		String fixer = pref.getString(clname, null);

		// With no saved list yet, the current ids are recorded as the baseline and no data is
		// moved.
		if (fixer == null) {
			// First time?

			saveData(pref.edit(), clname, ids);
			Log.d("h9k", "Wildfire fix: Nothing to fix, first time after update?");
			return;
		}

		String[] splits = fixer.split("\\|");
		if (splits == null || splits.length == 0) {
			return; // No data
		}

		int[] oldids = new int[splits.length];
		for (int i = 0; i < splits.length; i++) {
			try {
				oldids[i] = Integer.parseInt(splits[i]);
				// A single stored id that still exists is taken to mean the ids did not change.
				// The current list is saved and the method returns without parsing the remaining
				// entries.
				for (int t = 0; t < ids.length; t++) {
					if (oldids[i] == ids[t]) {
						// Already correct IDs
						Log.d("h9k", "Wildfire fix: Found matching IDs, exit.");

						saveData(pref.edit(), clname, ids);

						return; // IDs not changed, nothing to do here
					}
				}
			} catch (NumberFormatException e) {
				// An unparsable entry is marked -1, so it still takes a place in the pairing below
				// but moves no data.
				oldids[i] = -1;
			}
		}

		// Move the stored data to the current IDs
		for (int i = 0; i < ids.length; i++) {
			// Pairs each current id with the first old entry not yet used and marks that entry -2.
			// With stored "10|11" and current ids 20 and 21, data moves from 10 to 20 and from 11
			// to 21. Current ids beyond the length of the old list get nothing.
			for (int t = 0; t < oldids.length; t++) {
				if (oldids[t] == -2) {
					continue;
				}

				if (oldids[t] == -1) {
					// Sorry, corrupted data
				} else {
					moveWidgetData(context, oldids[t], ids[i]);
				}

				oldids[t] = -2; // Used to find first unused correct ID
				break;
			}
		}

		// Save the new IDs
		saveData(pref.edit(), clname, ids);
	}

	/**
	 * Joins the ids with "|", so 20 and 21 become "20|21", and commits the result synchronously
	 * under the class name.
	 */
	private static void saveData(SharedPreferences.Editor editor, String clname, int[] ids) {
		if (editor == null)
			return;

		String savedata = null;

		for (int i = 0; i < ids.length; i++ ) {
			if (savedata == null) {
				savedata = String.valueOf(ids[i]);
			} else {
				savedata =  savedata + "|" + String.valueOf(ids[i]);
			}
		}

		// And finally save data
		editor.putString(clname, savedata);
		editor.commit();
	}

	public static void deleteFix(Context context, String clname) {
		SharedPreferences.Editor pref = context.getSharedPreferences(WILDPREFS, Context.MODE_PRIVATE).edit();
		if (pref != null) {
			pref.remove(clname);
			pref.commit();
		}
	}

	/**
	 * Copies the old id's settings string, widget-fix string and 40 app and name slots to keys
	 * built on the new id, then removes the old keys. Forty slots cover the 36 cells of the
	 * largest 3 by 12 grid the setup screen allows. Slot keys are a prefix, the id, a dot and the
	 * position, so id 10 slot 3 uses "10.3".
	 */
	private static void moveWidgetData(Context context, int oldid, int newid) {
		Log.d("h9k", "Wildfire fix: Moving data " + oldid + " -> " + newid);

		SharedPreferences pref = context.getSharedPreferences(Globals.PREFS, Context.MODE_PRIVATE);
		if (pref == null) {
			return;
		}

		String settings = pref.getString(Globals.PREFS_SETTINGS + String.valueOf(oldid), null);
		String widgetfix = pref.getString(Globals.PREFS_WIDGETFIX + String.valueOf(oldid), null);
		String[] apk = new String[40];
		String[] name = new String[40];
		for (int pos = 0; pos < 40; pos ++) {
			apk[pos] = pref.getString(Globals.PREFS_APK + String.valueOf(oldid) + "." + String.valueOf(pos), null);
			name[pos] = pref.getString(Globals.PREFS_NAME + String.valueOf(oldid) + "." + String.valueOf(pos), null);
		}

		SharedPreferences.Editor editor = pref.edit();
		if (editor == null) {
			return;
		}

		if (settings != null) {
			editor.putString(Globals.PREFS_SETTINGS + String.valueOf(newid), settings);
		}

		if (widgetfix != null) {
			editor.putString(Globals.PREFS_WIDGETFIX + String.valueOf(newid), widgetfix);
		}


		editor.remove(Globals.PREFS_SETTINGS + String.valueOf(oldid)); // Settings
		editor.remove(Globals.PREFS_WIDGETFIX + String.valueOf(oldid)); // Widget fix

		// Each old slot key is removed, and a key under the new id is written only if the old slot
		// held a value. Nothing is stored until the single commit at the end.
		for (int pos = 0; pos < 40; pos ++) {
			editor.remove(Globals.PREFS_APK + String.valueOf(oldid) + "." + String.valueOf(pos));
			editor.remove(Globals.PREFS_NAME + String.valueOf(oldid) + "." + String.valueOf(pos));

			if (apk[pos] != null) {
				editor.putString(Globals.PREFS_APK + String.valueOf(newid) + "." + String.valueOf(pos), apk[pos]);
			}

			if (name[pos] != null) {
				editor.putString(Globals.PREFS_NAME + String.valueOf(newid) + "." + String.valueOf(pos), name[pos]);
			}

			// An icon file is copied only for slots that have an app. A missing source file is
			// caught and printed, and in that case the old file is not deleted.
			if (apk[pos] != null) {
				FileInputStream fis = null;
				FileOutputStream fos = null;

				try {
					fis = context.openFileInput(Globals.PREFS_ICON + String.valueOf(oldid) + "." + String.valueOf(pos));
					fos = context.openFileOutput(Globals.PREFS_ICON + String.valueOf(newid) + "." + String.valueOf(pos), Context.MODE_PRIVATE);

					byte[] buffer = new byte[1024];

					if (fis != null) {
						int readed = 0;
						// Copies in 1024-byte chunks until read returns -1 at the end of the
						// stream.
						while ( readed != -1) {
							readed = fis.read(buffer);
							if (readed != -1) {
								fos.write(buffer, 0, readed);
							}
						}
					}

					fis.close();
					fis = null;

					fos.close();
					fos = null;

					context.deleteFile(Globals.PREFS_ICON + String.valueOf(oldid) + "." + String.valueOf(pos));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				// Closes any stream left open after a failed copy.
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		editor.commit();
	}
}
