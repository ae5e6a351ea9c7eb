/*
 * Builds the RemoteViews for one multi-icon widget and stores the entries behind its cells.
 * setWidget walks the sizeX*sizeY cells from the saved WidgetSettings and asks readData for each
 * one. It sets the returned bitmap and click PendingIntent, or a placeholder that opens
 * WidgetSetup when a cell is empty. Entries live in SharedPreferences under a prefix plus the key
 * "widgetId.position"; saveOneItem writes them and readData reads them back as a built-in
 * function, a shortcut or a plain activity. Function icons are composed by loadFunctionIcon, other
 * icons are scaled through copyDrawableIntoCanvas, and some are cached as PNG files under the same
 * key.
 */
package com.melroza.multicon;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.Intent.ShortcutIconResource;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.content.res.Resources.NotFoundException;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;

public class WidgetItem {
	/**
	 * The FUNCTIONS_* keys are stored in place of a package name under PREFS_APK, and readData and
	 * saveOneItem match them with equals, so changing a value stops existing saved cells from
	 * being recognised.
	 */
	public static final String FUNCTIONS_BLANK = "com.melroza.multicon.f.blank";
	public static final String FUNCTIONS_WIFI = "com.melroza.multicon.f.wifi";
	public static final String FUNCTIONS_BLUETOOTH = "com.melroza.multicon.f.bluetooth";
	public static final String FUNCTIONS_SYNC = "com.melroza.multicon.f.sync";
	public static final String FUNCTIONS_EDIT = "com.melroza.multicon.f.edit";
	public static final String FUNCTIONS_PLANE = "com.melroza.multicon.f.airplanemode";
	public static final String FUNCTIONS_RINGER = "com.melroza.multicon.f.ringer";
	public static final String FUNCTIONS_LIGHT = "com.melroza.multicon.f.brightness";
	public static final String FUNCTIONS_GPS = "com.melroza.multicon.f.gps";
	public static final String FUNCTIONS_MNET = "com.melroza.multicon.f.mnet";
	
	/**
	 * Marks a cell whose PREFS_NAME value holds a serialized intent URI rather than an activity
	 * class name.
	 */
	public static final String FUNCTIONS_SHORTCUT = "com.melroza.multicon.shortcut";
	
	public static final String FUNCTIONS_DESC_WIFI = "";
	public static final String FUNCTIONS_DESC_BLUETOOTH = "";
	public static final String FUNCTIONS_DESC_SYNC = "Not supported on all 1.6 devices.";
	public static final String FUNCTIONS_DESC_EDIT = "Put all Multicon widgets into edit mode.";
	public static final String FUNCTIONS_DESC_PLANE = "";
	public static final String FUNCTIONS_DESC_RINGER = "Toggle Vibration/Sound on incoming calls.";
	public static final String FUNCTIONS_DESC_LIGHT = "Change backlight of your screen.";
	public static final String FUNCTIONS_DESC_BLANK = "A blank (transparent) icon";
	public static final String FUNCTIONS_DESC_MNET = "Bring you to the network setup page";
	
	/**
	 * These names are the labels saveOneItem puts in its "added" toast when a function is
	 * assigned.
	 */
	public static final String FUNCTIONS_NAME_EDIT = "Edit mode";
	public static final String FUNCTIONS_NAME_SYNC = "Auto sync on/off";
	public static final String FUNCTIONS_NAME_WIFI = "WiFi on/off";
	public static final String FUNCTIONS_NAME_BLUETOOTH = "Bluetooth on/off";
	public static final String FUNCTIONS_NAME_PLANE = "Airplane mode on/off";
	public static final String FUNCTIONS_NAME_BLANK = "<Blank>";
	public static final String FUNCTIONS_NAME_RINGER = "Ring mode toggler";
	public static final String FUNCTIONS_NAME_LIGHT = "Brightness toggler";
	public static final String FUNCTIONS_NAME_MNET = "Network settings";
	
	/**
	 * Index i is the cell number, so a layout with sizeX*sizeY above 36 would index past the end
	 * of this array in setWidget.
	 */
	static final int[] view_ids = { R.id.ImageView01, R.id.ImageView02,
			R.id.ImageView03, R.id.ImageView04, R.id.ImageView05,
			R.id.ImageView06, R.id.ImageView07, R.id.ImageView08,
			R.id.ImageView09, R.id.ImageView10, R.id.ImageView11,
			R.id.ImageView12, R.id.ImageView13, R.id.ImageView14,
			R.id.ImageView15, R.id.ImageView16, R.id.ImageView17,
			R.id.ImageView18, R.id.ImageView19, R.id.ImageView20,
			R.id.ImageView21, R.id.ImageView22, R.id.ImageView23,
			R.id.ImageView24, R.id.ImageView25, R.id.ImageView26,
			R.id.ImageView27, R.id.ImageView28, R.id.ImageView29,
			R.id.ImageView30, R.id.ImageView31, R.id.ImageView32,
			R.id.ImageView33, R.id.ImageView34, R.id.ImageView35,
			R.id.ImageView36 };

	/**
	 * Shared placeholder for empty cells, drawn once per setWidget call and reused for every empty
	 * cell in that call; its look depends on managerMode, which is why setWidget clears it first.
	 */
	private static Bitmap setupBitmap = null;

	/**
	 * Fills every cell and pushes the views in one updateAppWidget call; with a null pref no cell
	 * is read and every cell gets the placeholder.
	 */
	public static void setWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, SharedPreferences pref) {
		PackageManager pm = context.getPackageManager();
		
		// Reset the placeholder icon so it is redrawn for the current mode
		setupBitmap = null; 
		
		boolean managerMode = Globals.getEditmode(context);
		
        WidgetSettings setup = Globals.loadOneWidget(context, appWidgetId);

        // For a 4 by 2 widget this gives 8, so cells 0 to 7 are read.
        int maxtoread = setup.sizeX * setup.sizeY;
        RemoteViews views = new RemoteViews(context.getPackageName(),
                WidgetSettings.getView(setup));

        
        
        for (int i = 0; i < maxtoread; i++) {
        	
            // Widget 17, cell 3 gives "17.3", the same suffix that saveOneItem uses for the
            // preference keys and the icon cache file.
            String nr = String.valueOf(appWidgetId)+"."+String.valueOf(i);
            
            OneItem item = null;
            // realicons is true here, so function icons show the live system state; a cell with no
            // PREFS_APK key is treated as empty.
            if ( (pref!=null) && (pref.contains(Globals.PREFS_APK+nr)) ) {
                item = readData(pm, context, pref, appWidgetId, i, nr, managerMode, true);
            }	
            // Getting the app icon, name and other information

            if (item != null) {
                // We have something useful
                if (item.bitmap != null)
                    views
                            .setImageViewBitmap(view_ids[i],
                                    item.bitmap);
                // Items such as GPS come back with no pendingIntent, and then no click handler is
                // set for that ImageView.
                if (item.pendingIntent != null)
                    views
                            .setOnClickPendingIntent(view_ids[i],
                                    item.pendingIntent);
            } else {
            	
				if (setupBitmap == null) {
					// Draw our own version of android.R.drawable.sym_def_app_icon
					Drawable db = context.getResources().getDrawable(android.R.drawable.sym_def_app_icon);
					// The placeholder uses the default app icon's minimum size so it matches the
					// size of the icons drawn by readData.
					setupBitmap = Bitmap.createBitmap(db.getMinimumWidth(), db
							.getMinimumHeight(), Bitmap.Config.ARGB_8888);

					Canvas canvas = new Canvas(setupBitmap);

					db.setBounds(0, 0, db.getMinimumWidth(), db
							.getMinimumHeight());
					db.setAlpha(255);
					if (managerMode) {
						Paint p = new Paint();
						// Red background of empty icon
						p.setAlpha(255);
						// A half-transparent dark red fill, then the icon drawn at alpha 192 so it
						// shows dimmed over the tint.
						canvas.drawARGB(128, 128, 0, 0);
						db.setAlpha(192);
						db.draw(canvas);
						db.setAlpha(255);

						p.setStrokeWidth(1);
						p.setAlpha(255);
						p.setColor(Color.RED);
						p.setStyle(Style.STROKE);
						// Inset by one pixel on each side so the stroke stays inside the bitmap.
						canvas.drawRect(1, 1, setupBitmap.getWidth() - 2,
								setupBitmap.getHeight() - 2, p);
					} else {
						db.setBounds(0, 0, db.getMinimumWidth(), db.getMinimumHeight());
						db.setAlpha(255);
						db.draw(canvas);
					}
					
				}

                if (setupBitmap != null)
                    views.setImageViewBitmap(view_ids[i],
                            setupBitmap);
                // Empty cells always open the setup activity for their position so the user can
                // assign them.
                views.setOnClickPendingIntent(view_ids[i],
                        getEditIntent(context, appWidgetId, i));
            }
        }
        
        // Tell the AppWidgetManager to perform an update on the current app
		// widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
	}
    /**
     * Builds the click target that opens WidgetSetup for one cell, used for empty cells and for
     * every item in edit mode.
     */
    public static PendingIntent getEditIntent(Context context, int id, int pos) {
        Intent intent = new Intent(context, WidgetSetup.class);
        // The data keeps the pending intents of different positions apart
        intent.setData(Uri.parse(String.valueOf(id)+"."+String.valueOf(pos)));
        // Only the widget id goes in as an extra, under a key prefixed with the package name; the
        // position travels only in the data URI.
        intent.putExtra(context.getPackageName()+Globals.EXTRA_WIDGET_ID, id);
        // Every call uses request code 0, so without the distinct data URI all cells would share
        // one PendingIntent and FLAG_UPDATE_CURRENT would overwrite its extras.
        return PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Convenience entry that reads the default preferences with edit mode and realicons off, so
     * function icons come out in their neutral state with no edit overlay.
     */
    public static OneItem readData(Context context, int widid, int widpos) {
        PackageManager pm = context.getPackageManager();
		SharedPreferences pref = context.getSharedPreferences(Globals.PREFS,
				Context.MODE_PRIVATE);
		return readData(pm, context, pref, widid, widpos, String
				.valueOf(widid)
				+ "." + String.valueOf(widpos), false, false);
    }
    
    /**
     * Resolves one cell in a fixed order: function keys, the cached icon file, a shortcut, a plain
     * activity, the alert fallback, then icon caching and the edit overlay. It returns null only
     * when no PREFS_APK value is stored.
     */
    private static OneItem readData(PackageManager pm, Context context, SharedPreferences pref, int widid, int widpos, String nr, boolean managerMode, boolean realicons) {
		// This will be an APK, or a function/shortcut key of this program
        String apk = pref.getString(Globals.PREFS_APK + nr, null);
		// Activity class name, or the intent URI of a shortcut
		String tasker = pref.getString(Globals.PREFS_NAME + nr, null);

		// Allocated up front and replaced with null when the cell has no entry.
		OneItem returnitem = new OneItem();
		
		if (apk == null) {
			returnitem = null;
		} else {

			// done stops later branches once an entry type has been handled, and cacheicon becomes
			// true only when an app icon was looked up through the package manager.
			boolean done = false;
			boolean cacheicon = false;
			
			// Function keys are only checked when no name is stored for the cell.
			if (tasker == null) {
				if (apk.equals(FUNCTIONS_BLANK)) {
					returnitem.bitmap = loadFunctionIcon(context, apk, managerMode, realicons);
					Canvas c = new Canvas(returnitem.bitmap);
					c.drawColor(0); // Clear to transparent
					Intent intent = new Intent(context, MultiWidget.class);
					// A blank cell still gets a broadcast with a no-op action, and the data URI
					// keeps each cell's PendingIntent distinct.
					intent.setAction("com.melroza.multicon.noop");
					intent.setData(Uri.parse(String.valueOf(widid) + "." + String.valueOf(widpos)));
					returnitem.pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
					done = true;
				}

				// Toggle functions send a broadcast when pushed, the icon is set when the multicon is reloaded
				if ((apk.equals(FUNCTIONS_WIFI)) || (apk.equals(FUNCTIONS_BLUETOOTH)) || (apk.equals(FUNCTIONS_SYNC)) || (apk.equals(FUNCTIONS_EDIT)) || (apk.equals(FUNCTIONS_PLANE)) || (apk.equals(FUNCTIONS_RINGER)) || (apk.equals(FUNCTIONS_LIGHT))) {
					returnitem.bitmap = loadFunctionIcon(context, apk, managerMode, realicons);
					Intent intent = new Intent(context, MasterReciver.class);
					intent.setAction("com.melroza.multicon.function");
					intent.setData(Uri.parse(String.valueOf(widid) + "." + String.valueOf(widpos)));
					// The function key goes in as an extra under the package name plus
					// EXTRA_WIDGET_ACTION, so the receiver learns which toggle was pressed.
					intent.putExtra(context.getPackageName()+Globals.EXTRA_WIDGET_ACTION, apk);
					returnitem.pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
					done = true;
				}
				
				// GPS only gets an icon, no click action
				if ((apk.equals(FUNCTIONS_GPS))) {
					returnitem.bitmap = loadFunctionIcon(context, apk, managerMode, realicons);
					done = true;
				}

				if (apk.equals(FUNCTIONS_MNET)) {
					returnitem.bitmap = loadFunctionIcon(context, apk, managerMode, realicons);
					// No data is set, so every network-settings cell resolves to the same
					// PendingIntent; nothing in it is specific to a cell.
					Intent intent = new Intent("android.settings.WIRELESS_SETTINGS");
					returnitem.pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
					done = true;
				}

			}

			// For anything that is not a function, a cached PNG under PREFS_ICON plus "id.pos"
			// takes priority over any lookup. A missing file only logs a FileNotFoundException and
			// leaves tempmap null.
			if (! done) {
				// Use our own stored copy of the icon if there is one
				Bitmap tempmap = null;
				FileInputStream fis = null;
				try {
					fis = context.openFileInput(Globals.PREFS_ICON+String.valueOf(widid)+"."+String.valueOf(widpos));
					// decodeStream yields null for data it cannot decode, and then the lookups
					// below proceed as if no file existed.
					tempmap = BitmapFactory.decodeStream(fis);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				if (fis != null)
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				
				// Set icon to be the read one
				if (tempmap != null) {
					returnitem.bitmap = tempmap;
					// The icon came from the file, so there is no need to write it back.
					cacheicon = false;
				}
				
			}

			// We are not doing a function, maybe the item is a shortcut?
			if ((! done) && (apk.equals(FUNCTIONS_SHORTCUT))) {
				// Parse the shortcut intent
				Intent intent = null;
				try {
					// URI_INTENT_SCHEME is the flag saveOneItem uses with toUri when it stores the
					// shortcut.
					intent = Intent.parseUri(tasker, Intent.URI_INTENT_SCHEME);
					if ((intent != null) && (returnitem.bitmap == null)) {
						// Check for places where is is the component so we can get an icon...
						try {
							// Resolves the activity the shortcut points to and throws
							// NameNotFoundException when nothing matches.
							Drawable db = pm.getActivityIcon(intent);
							if (db != null) {
								// It seems we got an icon, lets switch it!
								Drawable db2 = context.getResources().getDrawable(android.R.drawable.sym_def_app_icon);
								returnitem.bitmap = Bitmap.createBitmap(db2.getMinimumWidth(), db2.getMinimumHeight(), Bitmap.Config.ARGB_8888);
								Canvas c = new Canvas(returnitem.bitmap);
								db.setAlpha(255);
								copyDrawableIntoCanvas(c, db);
								// readData never writes shortcut icons to the cache; saveOneItem
								// already stored one when the shortcut was added.
								cacheicon = false;
							}
						} catch (NameNotFoundException e) {
							// It wasn't to be!
						}
					}
					// Save the pendingIntent
					Uri u = intent.getData();
					// Shortcuts with no data of their own get "id.pos" so each cell keeps its own
					// PendingIntent; a shortcut that carries a data URI keeps it.
					if (u == null)
						intent.setData(Uri.parse(String.valueOf(widid) + "." + String.valueOf(widpos)));
					returnitem.pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

				} catch (URISyntaxException e1) {
					// With a malformed URI the cell gets no click action, and done is still set so
					// the plain-app path is skipped.
					e1.printStackTrace();
					intent = null;
					returnitem.pendingIntent = null;
				}
				done = true;
			}

			// A plain activity: with a stored class name this builds an explicit launcher intent
			// for package and class, otherwise it uses the package's launch intent, which can be
			// null.
			if (! done) {
				Intent intent = null; 
				if (tasker != null)  
				{ 
					intent = new Intent(Intent.ACTION_MAIN);
					intent.addCategory(Intent.CATEGORY_LAUNCHER);
					// These are the same flags saveOneItem adds to shortcut intents, so both kinds
					// launch the same way.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					ComponentName name = new ComponentName(apk, tasker);
					intent.setComponent(name); 
				}    
				else 
					intent = pm.getLaunchIntentForPackage(apk); 
	
				if (intent != null)
					returnitem.pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	
				// We got an intent for this app, maybe we can lookup an icon?
				if ((intent != null) && (returnitem.bitmap == null)) {
					try {
						Drawable db = pm.getActivityIcon(intent);
						if (db != null) {
							// It seems we got an icon, lets switch it!
							Drawable db2 = context.getResources().getDrawable(android.R.drawable.sym_def_app_icon);
							returnitem.bitmap = Bitmap.createBitmap(db2.getMinimumWidth(), db2.getMinimumHeight(), Bitmap.Config.ARGB_8888);
							Canvas c = new Canvas(returnitem.bitmap);
							db.setAlpha(255);
							copyDrawableIntoCanvas(c, db);
							// This is the only path that writes to the cache, so the next readData
							// finds the file and skips the package lookup.
							cacheicon = true;
						}
					} catch (NameNotFoundException e) {
						// It wasn't to be!
					}
				}	
				
			}
	
			
			// Nothing produced an icon, so an alert icon is scaled to app-icon size; it is not
			// cached, so a later lookup can still find a real icon.
			if (returnitem.bitmap == null) {
				// Draw an alert icon in the size of android.R.drawable.sym_def_app_icon
				Drawable db = context.getResources().getDrawable(android.R.drawable.ic_dialog_alert);
				Drawable db2 = context.getResources().getDrawable(android.R.drawable.sym_def_app_icon);
				returnitem.bitmap = Bitmap.createBitmap(db2.getMinimumWidth(), db2.getMinimumHeight(), Bitmap.Config.ARGB_8888);
				Canvas c = new Canvas(returnitem.bitmap);
				db.setAlpha(255);
				copyDrawableIntoCanvas(c, db);
				cacheicon = false;
			}
			

			// Ok, now back to our save-icon-internally-solution
			if (cacheicon) {
				FileOutputStream fos = null;
				try {
					// Same file name that is read above and deleted by saveOneItem when the cell
					// is reassigned.
					fos = context.openFileOutput(Globals.PREFS_ICON+String.valueOf(widid)+"."+String.valueOf(widpos), Context.MODE_PRIVATE);
					// Then compress and save
					// PNG because it will support transparancy
					returnitem.bitmap.compress(CompressFormat.PNG, 100, fos);
					fos.flush();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (fos != null)
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
			}
			
			
			// This can not be stored since it is transient
			if (managerMode) {
				// The overlay is applied after caching, so the saved PNG never contains the edit
				// tint.
				Bitmap tbitmap = Bitmap.createBitmap(returnitem.bitmap
						.getWidth(), returnitem.bitmap.getHeight(),
						Bitmap.Config.ARGB_8888);
				Canvas c = new Canvas(tbitmap);
				Paint p = new Paint();
				p.setAlpha(255);
				// Half-transparent red fill first, then the real icon at alpha 192 over it, then a
				// 2-pixel red border.
				c.drawARGB(128, 128, 0, 0);
				p.setAlpha(192);
				c.drawBitmap(returnitem.bitmap, 0, 0, p);
	
				p.setStrokeWidth(2);
				p.setAlpha(255);
				p.setColor(Color.RED);
				p.setStyle(Style.STROKE);
				c.drawRect(1, 1, returnitem.bitmap.getWidth() - 2,
						returnitem.bitmap.getHeight() - 2, p);
	
				returnitem.bitmap = tbitmap;
				// In edit mode every item, functions included, opens the setup activity for its
				// cell instead of its normal action.
				returnitem.pendingIntent = getEditIntent(context,
						widid, widpos);
			}
		}
		return returnitem;
    }
    
    /**
     * Assigns a cell. A null bundle means an app or function stored as package and name; otherwise
     * the bundle is read as shortcut extras. The cached icon is deleted in every case, and a
     * bundle without EXTRA_SHORTCUT_INTENT leaves the preferences unchanged.
     */
    public static void saveOneItem(Context context, int id, int pos, String apk, String name, Bundle b) {
		// Store package name and activity name in storage
		SharedPreferences pref = context.getSharedPreferences(Globals.PREFS, Context.MODE_PRIVATE);
		// Get the editor
		Editor editor = pref.edit();
		if (editor != null) {
			String nr = String.valueOf(id)+"."+String.valueOf(pos); 
			
			// Clean up the cached icon
			context.deleteFile(Globals.PREFS_ICON+nr);
			if (b == null) {
				// We have no extended parameters, so we have an ordinary application
				editor.putString(Globals.PREFS_APK + nr, apk);
				editor.putString(Globals.PREFS_NAME + nr, name);
				boolean done = false;
				
				// Functions use a fake application name; their icon is set at draw time
				if (apk != null) {
					// The checks are independent, but the keys differ, so at most one sets the
					// label.
					String lab = "";
					if (apk.equals(FUNCTIONS_BLANK)) {
						lab = FUNCTIONS_NAME_BLANK;
						done = true;
					}
					if (apk.equals(FUNCTIONS_WIFI)) {
						lab = FUNCTIONS_NAME_WIFI;
						done = true;
					}
					if (apk.equals(FUNCTIONS_BLUETOOTH)) {
						lab = FUNCTIONS_NAME_BLUETOOTH;
						done = true;
					}
					if (apk.equals(FUNCTIONS_SYNC)) {
						lab = FUNCTIONS_NAME_SYNC;
						done = true;
					}
					if (apk.equals(FUNCTIONS_EDIT)) {
						lab = FUNCTIONS_NAME_EDIT;
						done = true;
					}
					if (apk.equals(FUNCTIONS_PLANE)) {
						lab = FUNCTIONS_NAME_PLANE;
						done = true;
					}
					if (apk.equals(FUNCTIONS_RINGER)) {
						lab = FUNCTIONS_NAME_RINGER;
						done = true;
					}
					if (apk.equals(FUNCTIONS_LIGHT)) {
						lab = FUNCTIONS_NAME_LIGHT;
						done = true;
					}
					if (apk.equals(FUNCTIONS_MNET)) {
						lab = FUNCTIONS_NAME_MNET;
						done = true;
					}
					if (done)
						Toast.makeText(context,
								lab + " added.", Toast.LENGTH_SHORT).show();
				}
				
				// Not a function, so the toast uses the activity's label from the package manager,
				// or the raw class name when the component cannot be found.
				if (! done) {
					PackageManager pm = context.getPackageManager();
					try {
						ActivityInfo ai = pm.getActivityInfo(new ComponentName(
								apk, name), 0);
						Toast.makeText(context,
								ai.loadLabel(pm) + " added.", Toast.LENGTH_SHORT)
								.show();
					} catch (NameNotFoundException e) {
						Toast.makeText(context,
								name + " added.", Toast.LENGTH_SHORT)
								.show();
					}
	
				}
			} else {
				// Lookup is it a shortcut?
				Intent ret = (Intent) b
						.get(Intent.EXTRA_SHORTCUT_INTENT);
				Intent.ShortcutIconResource r = (ShortcutIconResource) b
						.get(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
				Bitmap icon = (Bitmap) b.get(Intent.EXTRA_SHORTCUT_ICON);
				
				// Only a bundle that carries a shortcut intent stores anything.
				if (ret != null) {
					ret.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

					editor.putString(Globals.PREFS_APK + nr, 
							FUNCTIONS_SHORTCUT);

					// Changing the call to a dial intent so that the user can safely abort the call...
					if ((ret.getAction() != null) && Intent.ACTION_CALL.equals(ret.getAction()))
						ret.setAction(Intent.ACTION_DIAL);
					// Serialized with URI_INTENT_SCHEME to match parseUri in readData; the flags
					// added above are kept in the stored URI.
					editor.putString(Globals.PREFS_NAME + nr, 
							ret.toUri(Intent.URI_INTENT_SCHEME));

					// Just to get the default icon
					Drawable db = context.getResources().getDrawable(android.R.drawable.sym_def_app_icon);
					// The cached shortcut icon has the default app icon's size, like the icons
					// readData draws.
					Bitmap tbitmap = Bitmap.createBitmap(db.getMinimumWidth(), db.getMinimumHeight(), Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(tbitmap);
					if (icon == null) // Didn't give an icon so we have to lookup ourselves
					{
						PackageManager pm = context
								.getPackageManager();
						boolean gotpicture = false;
						// The icon is looked up by name in the other app's resources;
						// getIdentifier returns 0 when the name is unknown, and then nothing is
						// drawn from it.
						if (r != null) {
							try {
								Resources res = pm
										.getResourcesForApplication(r.packageName);
								if (res != null) {
									int ident = res
											.getIdentifier(r.resourceName, null,
													null);
									if (ident != 0) {
										try {
											Drawable db2 = res
													.getDrawable(ident);
											db2.setAlpha(255);
											copyDrawableIntoCanvas(canvas, db2);
											gotpicture = true;
										} catch (NotFoundException e1) {
										}
									}
								}
							} catch (NameNotFoundException e2) {
								// Just ignore...
							}
						}
						// The fallback is the icon of the activity the intent resolves to; when
						// none resolves, the canvas gets a half-transparent green fill instead.
						if (gotpicture == false) {
							try {
								Drawable db2 = pm.getActivityIcon(ret);
								db2.setAlpha(255);
								copyDrawableIntoCanvas(canvas, db2);
							} catch (NameNotFoundException e) {
								canvas.drawColor(0x8080FF80);
							}
						}
					} else {
						Paint p = new Paint();
						p.setAntiAlias(true);
						p.setColor(Color.WHITE);
						
						Rect src = new Rect(0,0,icon.getWidth(),icon.getHeight());
						Rect dst = new Rect(0,0,tbitmap.getWidth(),tbitmap.getHeight());
						// The supplied bitmap is stretched from its full size to the full canvas,
						// so a 96x96 icon fills a 48x48 bitmap.
						canvas.drawBitmap(icon, src, dst, p);
						
					}
					
					// Cache the icon
						FileOutputStream fos = null;
						try {
							fos = context.openFileOutput(Globals.PREFS_ICON+nr, Context.MODE_PRIVATE);
							// Then compress and save
							// PNG because it will support transparancy
							tbitmap.compress(CompressFormat.PNG, 100, fos);
							fos.flush();
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						if (fos != null)
							try {
								fos.close();
							} catch (IOException e) {
								e.printStackTrace();
							}

					// The toast falls back to "Shortcut" when no name was supplied.
					String app = b
							.getString(Intent.EXTRA_SHORTCUT_NAME);
					if (app == null)
						app = "Shortcut";

					Toast.makeText(
							context,
							app
									+ " added.\n",
							Toast.LENGTH_SHORT).show();
				}
				
			}

			// Both keys are written in one commit, and the preferences change only if an editor
			// was obtained.
			editor.commit();
		}
    }
    
    /**
     * Draws the drawable at its minimum size into a temporary bitmap, then scales that to fill the
     * whole canvas; a 48x48 drawable on a 72x72 canvas is stretched 1.5 times.
     */
    public static void copyDrawableIntoCanvas(Canvas canvas, Drawable db) {
		Bitmap tempmap = Bitmap.createBitmap(db.getMinimumWidth(),
				db.getMinimumHeight(), Bitmap.Config.ARGB_8888);
		// MakeSure the minimum is set
		db.setBounds(0, 0, db.getMinimumWidth(), db.getMinimumHeight());
		Canvas tempcanvas = new Canvas(tempmap);
		db.draw(tempcanvas);
		Paint p = new Paint();
		p.setAlpha(255);
		p.setAntiAlias(true);
		canvas.drawBitmap(tempmap, new Rect(0, 0, tempmap.getWidth(), tempmap
				.getHeight()), new Rect(0, 0, canvas.getWidth(), canvas
				.getHeight()), p);
	}
    
	/**
	 * Composes a function icon from a background (on, 50 or off) and a symbol. With state false
	 * most keys show the on background; with state true the live system state is read. Keys with
	 * no branch here, GPS among them, keep the alert symbol on the on background.
	 */
	public static Bitmap loadFunctionIcon(Context context, String fakeapk, boolean managerMode, boolean state) {
		int back = R.drawable.wid_on;
		// backalpha is applied to the symbol drawn on top; the background is always drawn opaque.
		int backalpha = 255;
		int icon = android.R.drawable.ic_dialog_alert;

		if (fakeapk.equals(FUNCTIONS_WIFI)) {
			icon = R.drawable.wid_wifi;
			back = R.drawable.wid_on;
			backalpha = 255;
			if (state) {
				// WifiState
				back = R.drawable.wid_off;
				// The starting state is off at alpha 170; only enabled, enabling and disabling
				// change it, so other Wi-Fi states stay off.
				backalpha = 170;
				WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				if (wifi != null) {
					int wifistate = wifi.getWifiState();
					if (wifistate == WifiManager.WIFI_STATE_ENABLED) {
						back = R.drawable.wid_on;
						backalpha = 255;
					}
					if (wifistate == WifiManager.WIFI_STATE_ENABLING) {
						back = R.drawable.wid_50;
						backalpha = 255;
					}
					if (wifistate == WifiManager.WIFI_STATE_DISABLING) {
						back = R.drawable.wid_50;
						backalpha = 170;
					}
				}
			}
		}

		if (fakeapk.equals(FUNCTIONS_LIGHT)) {
			icon = R.drawable.wid_brightness;
			if (state) {
				ContentResolver cr = context.getContentResolver();
				if (cr != null) {
					int now =
						Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS, 0);
					// A missing setting reads as 0; for example 40 gives off at 192, 100 gives 50
					// and 200 gives on.
					if (now < 50) {
						back = R.drawable.wid_off;
						backalpha = 192;
					} else if (now < 129) {
						back = R.drawable.wid_50;
						backalpha = 255;
					} else {
						back = R.drawable.wid_on;
						backalpha = 255;
					}
				}
			}
		}

		if (fakeapk.equals(FUNCTIONS_MNET)) {
			icon = R.drawable.wid_mobilnet;
			back = R.drawable.wid_on;
			backalpha = 255;
			if (state) {
				// No active network stays off; an active Wi-Fi network gives on, and any other
				// network type gives 50.
				back = R.drawable.wid_off;
				backalpha = 170;
				ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
				if (cm != null) {
					NetworkInfo ni = cm.getActiveNetworkInfo();
					if (ni != null) {
						if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
							// Connected through wifi
							back = R.drawable.wid_on;
							backalpha = 255;
						} else {
							// Connected through another network
							back = R.drawable.wid_50;
							backalpha = 255;
						}
					}
				}
			}
		}
		
		if (fakeapk.equals(FUNCTIONS_RINGER)) {
			// wid_ringer0: silent
			// wid_ringer1: vibration only
			// wid_ringer2: sound only
			// wid_ringer3: sound and vibration
			icon = R.drawable.wid_ringer3;
			back = R.drawable.wid_on;
			backalpha = 255;
			if (state) {
				// Need detection of modes
				AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				if (am != null) {
					int ringmode = am.getRingerMode();
					// The ringer vibrate setting only matters in normal mode, where it picks
					// between ringer3 and ringer2.
					int vibmode = am.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
					if (ringmode == AudioManager.RINGER_MODE_SILENT)
						icon = R.drawable.wid_ringer0;
					if (ringmode == AudioManager.RINGER_MODE_VIBRATE)
						icon = R.drawable.wid_ringer1;
					// Sound is on, vibration depends on the ringer vibrate setting
					if (ringmode == AudioManager.RINGER_MODE_NORMAL) {
						if (vibmode == AudioManager.VIBRATE_SETTING_ON)
							icon = R.drawable.wid_ringer3;
						else
							icon = R.drawable.wid_ringer2;
					}
				}
			}
		}

		if (fakeapk.equals(FUNCTIONS_BLUETOOTH)) {
			icon = R.drawable.wid_bluetooth;
			back = R.drawable.wid_on;
			backalpha = 255;
			if (state) {
				// Any exception while querying, or a null mBluetoothControl, leaves the off
				// background at alpha 170.
				try {
					// Bluetooth state
					back = R.drawable.wid_off;
					backalpha = 170;
					BluetoothFix bf = new BluetoothFix(context);
						if (bf.mBluetoothControl != null) {
							int bluenow = bf.getState();
							if (bluenow == BluetoothFix.BLUETOOTH_STATE_ON) {
								back = R.drawable.wid_on;
								backalpha = 255;
							}
							if (bluenow == BluetoothFix.BLUETOOTH_STATE_TURNING_ON) {
								back = R.drawable.wid_50;
								backalpha = 255;
							}
							if (bluenow == BluetoothFix.BLUETOOTH_STATE_TURNING_OFF) {
								back = R.drawable.wid_50;
								backalpha = 170;
							}
					}
				} catch (Exception e) {
					// Ignore, the state can not be read on this system
				}
			}

		}

		if (fakeapk.equals(FUNCTIONS_PLANE)) {
			icon = R.drawable.wid_airplane;
			if (state) {
				back = R.drawable.wid_off;
				backalpha = 170;
				// Only a stored value of 1 counts as on; a missing setting reads as 0, which is
				// off.
				if (Settings.System.getInt(context.getContentResolver(),
						Settings.System.AIRPLANE_MODE_ON, 0) == 1) {
					back = R.drawable.wid_on;
					backalpha = 255;
				}
			}
		}

		if (fakeapk.equals(FUNCTIONS_EDIT)) {
			// Edit mode has no state to show, so it always keeps the on background.
			icon = R.drawable.wid_editmode;
		}

		if (fakeapk.equals(FUNCTIONS_SYNC)) {
			icon = R.drawable.wid_sync;
			if (state) {
				back = R.drawable.wid_off;
				backalpha = 170;
				// Throwable is caught, so even errors raised while querying sync leave the off
				// background.
				try {
					SyncFix sf = new SyncFix(context);
					if (sf != null) {
						boolean syncnow = sf.getEnabled();
						if (syncnow == true) {
							back = R.drawable.wid_on;
							backalpha = 255;
						}
					}
				} catch (Throwable t) {
					// NOP 
				}
			}
		}

		// Draw the icon in the size of android.R.drawable.sym_def_app_icon
		Drawable db = context.getResources().getDrawable(android.R.drawable.sym_def_app_icon);
		// Function icons use the default app icon's size, like every other cell.
		Bitmap bitmap = Bitmap.createBitmap(db.getMinimumWidth(), db
				.getMinimumHeight(), Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(bitmap);

		Bitmap backmap = BitmapFactory.decodeResource(context
				.getResources(), back);
		Bitmap iconmap = BitmapFactory.decodeResource(context
				.getResources(), icon);

		// For the blank key the decoded background and symbol are not drawn; state true stays
		// transparent and false gets a half-transparent grey fill.
		if (fakeapk.equals(FUNCTIONS_BLANK)) {
			if (state)
				canvas.drawColor(0); // Clear to transparent
			else
				canvas.drawColor(0x80808080);
		} else {

			Paint p = new Paint();
			p.setAlpha(255);
			Rect dest = new Rect(0, 0, bitmap.getWidth(), bitmap
					.getHeight());
			// Background and symbol are both stretched to the full bitmap, the symbol drawn with
			// backalpha.
			canvas
					.drawBitmap(backmap, new Rect(0, 0, backmap.getWidth(),
							backmap.getHeight()), dest, p);
			p.setAlpha(backalpha);
			canvas.drawBitmap(iconmap, new Rect(0, 0, iconmap.getWidth(),
					iconmap.getHeight()), dest, p);

		}

		return bitmap;
		
	}
	
}
