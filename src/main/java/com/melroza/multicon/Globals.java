/*
 * Holds the preference file names, key prefixes and intent-extra suffixes shared across the app,
 * plus static helpers built on them. Edit mode is a boolean in the "widget_globals" file, mirrored
 * by an ongoing notification that setEditmode and checkNotification keep in step. Per-widget
 * settings live in "widget_settings" as one string per widget id, written by saveOneWidget and
 * read back by loadOneWidget. forceUpdate and updateWith redraw a widget from that same file
 * through WidgetItem.setWidget.
 */
package com.melroza.multicon;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class Globals
{		
	public static final String PREFS = "widget_settings";
	public static final String PREFSAPK = "apk_cache";	
	public static final String PREFS2 = "widget_globals";
	public static final String PREFS2_EDITMODE = "editmode";
	
	/**
	 * These are key prefixes with the widget id appended, so widget 42 uses "settings42" and
	 * "widgetfix42".
	 */
	public static final String PREFS_WIDGETFIX = "widgetfix";
	public static final String PREFS_ICON = "icon";
	public static final String PREFS_APK = "apk";
	public static final String PREFS_SETTINGS = "settings";
	public static final String PREFS_NAME = "name";
	
	/**
	 * Suffixes appended to getPackageName() to form intent extra keys.
	 */
	public static final String EXTRA_WIDGET_ACTION = ".widget_action";
	public static final String EXTRA_WIDGET_POS = ".widget_pos";
	public static final String EXTRA_WIDGET_ID = ".widget_id";
	/**
	 * A value, not a key: the edit-mode notification sends it under the action extra.
	 */
	public static final String EXTRA_WIDGET_ACTION_EDITOFF = ".widget_editoff";
	
	public static void setEditmode(Context c, boolean on)
	{
		SharedPreferences prefs = c.getSharedPreferences(PREFS2, Context.MODE_PRIVATE);
		if (prefs!=null){
			boolean mode = prefs.getBoolean(PREFS2_EDITMODE, false);
			// The flag is written only when it changes, but the notification is refreshed on every
			// call.
			if (mode!=on){
				SharedPreferences.Editor edit = prefs.edit();
				if (edit!=null){
					edit.putBoolean(PREFS2_EDITMODE, on);
					edit.commit();
				}
			}
			
			checkNotification(c, on);
		}
	}
	
	public static boolean getEditmode(Context c)
	{
		SharedPreferences prefs = c.getSharedPreferences(PREFS2, Context.MODE_PRIVATE);
		if (prefs!=null) return prefs.getBoolean(PREFS2_EDITMODE, false);
		return false;
	}	
	
	public static void checkNotification(Context c)
	{
		checkNotification(c, getEditmode(c));
	}
	
	private static void checkNotification(Context c, boolean on)
	{
		NotificationManager service = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
		if (service!=null){
			// When off, cancelAll removes every notification this app posted, not only id 1.
			if (on){
				Intent intent = new Intent(c, MasterReciver.class);
				intent.setAction("com.melroza.multicon.function");
				intent.putExtra(c.getPackageName()+Globals.EXTRA_WIDGET_ACTION,
						Globals.EXTRA_WIDGET_ACTION_EDITOFF);
				// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces
				// its extras on each call.
				PendingIntent pendintent = PendingIntent.getBroadcast(c, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				
				Notification noti = new Notification(R.drawable.icon, "Multicon is in edit mode", 0);
				noti.setLatestEventInfo(c, "Multicon edit mode", "Press this to put it back into normal mode.", pendintent);
				// Assignment replaces any other flags; the ongoing flag keeps the notice from
				// being cleared by the user while edit mode lasts.
				noti.flags = Notification.FLAG_ONGOING_EVENT;
				service.notify(1 , noti);
			}else service.cancelAll();
		}
	}
	
	public static WidgetSettings loadOneWidget( Context context, int appWidgetId )
	{
		SharedPreferences prefs = context.getSharedPreferences(Globals.PREFS, Context.MODE_PRIVATE);
        if (prefs!=null){
        	String settingsname = Globals.PREFS_SETTINGS+String.valueOf(appWidgetId);
        	String settings = prefs.getString(settingsname, null);
        	if (settings!=null){
        		return new WidgetSettings(settings);
        	}
        }
        // no saved settings: pick the size from the widget class
        String classname = prefs.getString(Globals.PREFS_WIDGETFIX+String.valueOf(appWidgetId), null);
        WidgetSettings ws = new WidgetSettings();
        if (classname==null){
			ws.sizeX = 2;
			ws.sizeY = 2;
		}else{
	        if (classname.equals(MultiWidget.class.getSimpleName())){
				ws.sizeX = 2;
				ws.sizeY = 2;
	        }
	        if (classname.equals(MultiWidget2.class.getSimpleName())){
				ws.sizeX = 2;
				ws.sizeY = 4;
			}
	        if (classname.equals(MultiWidget3.class.getSimpleName())){
				ws.sizeX = 2;
				ws.sizeY = 6;
			}
	        if (classname.equals(MultiWidget4.class.getSimpleName())){
				ws.sizeX = 2;
				ws.sizeY = 8;
			}
        }
        return ws;
	}
	
	public static void saveOneWidget( Context context, int appWidgetId, WidgetSettings settings )
	{
		SharedPreferences prefs = context.getSharedPreferences(Globals.PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		if (edit!=null){
			String settingsname = Globals.PREFS_SETTINGS+String.valueOf(appWidgetId);
			// settings.toString() must round-trip through the WidgetSettings(String) constructor
			// that loadOneWidget calls.
			edit.putString(settingsname, settings.toString());
			edit.commit();
		}
	}

	public static void forceUpdate(Context context, int wid_id)
	{
		SharedPreferences prefs = context.getSharedPreferences(Globals.PREFS, Context.MODE_PRIVATE);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		WidgetItem.setWidget(context, appWidgetManager, wid_id, prefs);
	}
	
	/**
	 * Runs the same steps as forceUpdate.
	 */
	public static void updateWith(Context context, int wid_id )
	{
		SharedPreferences prefs = context.getSharedPreferences(Globals.PREFS, Context.MODE_PRIVATE);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		WidgetItem.setWidget(context, appWidgetManager, wid_id, prefs);
	}
}
