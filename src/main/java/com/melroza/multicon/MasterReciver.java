/*
 * Reacts to system broadcasts and to the app's own widget-button broadcast. WiFi, connectivity,
 * ringer, airplane mode, Bluetooth and sync changes make it redraw only those widgets that hold a
 * cell bound to the matching function. The custom "function" action instead changes a device
 * setting (brightness, ringer, airplane mode, sync, Bluetooth, WiFi) or switches edit mode.
 * Redrawing walks all four provider classes and reads the preferences file Globals.PREFS to learn
 * which functions each widget's cells hold. It then hands each matching widget to
 * WidgetItem.setWidget.
 */
package com.melroza.multicon;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

public class MasterReciver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		String action = intent.getAction();
		
		// Every branch below calls equals on the action, so a broadcast without one is dropped
		// here.
		if (action == null) {
			return;
		}
		
		Log.d("h9k", "MasterReceive: " + action);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		// Any WiFi or connectivity event refreshes both WiFi and mobile-network cells in one pass,
		// since one event may reflect a change to either.
		if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION) || 
			action.equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION) || 
			action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			updateWith(context, appWidgetManager, WidgetItem.FUNCTIONS_WIFI, WidgetItem.FUNCTIONS_MNET);
		}
		if (action.equals(AudioManager.RINGER_MODE_CHANGED_ACTION) || 
			action.equals(AudioManager.VIBRATE_SETTING_CHANGED_ACTION)){
			updateWith(context, appWidgetManager, WidgetItem.FUNCTIONS_RINGER);
		}
		if (action.equals(Intent.ACTION_AIRPLANE_MODE_CHANGED)) {
			updateWith(context, appWidgetManager, WidgetItem.FUNCTIONS_PLANE);
		}
       	if (action.equals("android.bluetooth.adapter.action.STATE_CHANGED")) {
			updateWith(context, appWidgetManager, WidgetItem.FUNCTIONS_BLUETOOTH);
       	}
       	if (action.equals("com.android.sync.SYNC_CONN_STATUS_CHANGED")) {
			updateWith(context, appWidgetManager, WidgetItem.FUNCTIONS_SYNC);
       	}
       	// Button presses carry the chosen function in an extra keyed by the package name plus
       	// Globals.EXTRA_WIDGET_ACTION. The checks below are independent ifs, so each value runs
       	// only its own branch.
       	if (action.equals("com.melroza.multicon.function")) {
    		String act = intent.getStringExtra(context.getPackageName() + Globals.EXTRA_WIDGET_ACTION);
	    	if (act != null) {
	    		if (act.equals(WidgetItem.FUNCTIONS_LIGHT)) {
					ContentResolver cr = context.getContentResolver();
					if (cr != null) {
						// An unset brightness reads as -1 and falls into the lowest band. The
						// cycle has three steps: 40 becomes 128, 128 becomes 255, 200 becomes 25,
						// and 25 becomes 128 again.
						int now = Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS, -1);
						int next;
						if (now < 65) {
							next = 128;
						} else if (now < 129) {
							next = 255;
						} else {
							next = 25;
						}
						Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS, next);
						
						// for widget
						MasterReciver.updateWith(context, AppWidgetManager.getInstance(context), WidgetItem.FUNCTIONS_LIGHT);	
			            
					    // FakeDo gets the new level scaled to 0..1, e.g. 128/255 ≈ 0.502. NEW_TASK
					    // is required because a receiver's context has no activity task to start
					    // into.
					    Intent fakedointent = new Intent(context, FakeDo.class);
					    fakedointent.putExtra(context.getPackageName() + Globals.EXTRA_WIDGET_ACTION, (float)next/255);
					    fakedointent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					    fakedointent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					    context.startActivity(fakedointent);
					}
	    		}
	    		if (act.equals(WidgetItem.FUNCTIONS_RINGER)) {
					AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
					if (am != null) {
						// -1 marks an unrecognised ringer mode, which leaves the mode unchanged.
						// Each test reads the old mode rather than newmode, so one press moves
						// exactly one step: silent to vibrate, vibrate to normal, normal to
						// silent.
						int newmode = -1;
						int ringmode = am.getRingerMode();
						if (ringmode == AudioManager.RINGER_MODE_SILENT) {
							newmode = AudioManager.RINGER_MODE_VIBRATE;
						}
						if (ringmode == AudioManager.RINGER_MODE_VIBRATE) {
							newmode = AudioManager.RINGER_MODE_NORMAL;
						}
						if (ringmode == AudioManager.RINGER_MODE_NORMAL) {
							newmode = AudioManager.RINGER_MODE_SILENT;
						}
						if (newmode != -1) {
							if (newmode == AudioManager.RINGER_MODE_SILENT) {
								Toast.makeText(context, "Ringmode: Silent", Toast.LENGTH_SHORT).show();
								am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
							}
							if (newmode == AudioManager.RINGER_MODE_VIBRATE) {
								Toast.makeText(context, "Ringmode: Vibrate", Toast.LENGTH_SHORT).show();
								am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
							}
							if (newmode == AudioManager.RINGER_MODE_NORMAL) {
								Toast.makeText(context, "Ringmode: Normal", Toast.LENGTH_SHORT).show();
								am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
								// Returning to normal also turns ringer vibration on.
								am.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_ON);
							}
						}
					} else {
						Toast.makeText(context, "Error setting ringer mode", Toast.LENGTH_SHORT).show();
					}
	    		}
	    		if (act.equals(WidgetItem.FUNCTIONS_PLANE)) {
			        // A missing setting counts as 0 (off), so the first press turns airplane mode
			        // on. After the setting is written, the change broadcast is sent by hand with
			        // a boolean "state" extra; this is the same action the top of this method
			        // reacts to.
			        if (Settings.System.getInt(context.getContentResolver(), 
			        		Settings.System.AIRPLANE_MODE_ON,
			        	0) == 0) {
			        	Toast.makeText(context, "Turning on Airplane mode", Toast.LENGTH_SHORT).show();
			        	Settings.System.putInt(context.getContentResolver(), 
			        			Settings.System.AIRPLANE_MODE_ON, 
			            1);
			        	Intent sendintent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
			        	sendintent.putExtra("state", true);
		                context.sendBroadcast(sendintent);
			        } else {
			        	Toast.makeText(context, "Turning off Airplane mode", Toast.LENGTH_SHORT).show();
			        	Settings.System.putInt(context.getContentResolver(), 
			        			Settings.System.AIRPLANE_MODE_ON, 
			            0);
			        	Intent sendintent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
			        	sendintent.putExtra("state", false);
		                context.sendBroadcast(sendintent);
			        }
	    			
	    		}
	    		// Edit mode is one global flag, so every widget of every provider is redrawn, not
	    		// only those holding a given function.
	    		if (act.equals(WidgetItem.FUNCTIONS_EDIT)){
	    			Globals.setEditmode(context, true);
	    			Toast.makeText(context, context.getString(R.string.app_name) + " " + context.getString(R.string.manager_on), Toast.LENGTH_SHORT).show();
	    			MasterReciver.updateAll(context, appWidgetManager);
	    		}
	    		// Leaving edit mode also redraws every widget, but shows no toast.
	    		if (act.equals(Globals.EXTRA_WIDGET_ACTION_EDITOFF)) {
	    			Globals.setEditmode(context, false);
	    			MasterReciver.updateAll(context, appWidgetManager);
	    		}
	    		if (act.equals(WidgetItem.FUNCTIONS_SYNC)) {
	    			// Throwable is caught, so any failure inside SyncFix, errors included, ends in
	    			// a toast instead of escaping the receiver.
	    			try {
		    			SyncFix sf = new SyncFix(context);
		    			if (sf != null) {
		    				boolean syncnow = !sf.getEnabled();
		    				if (syncnow) {
		    					Toast.makeText(context, "Turning on Autosync", Toast.LENGTH_SHORT).show();
		    				} else {
		    					Toast.makeText(context, "Turning off Autosync", Toast.LENGTH_SHORT).show();
		    				}
		    				sf.setEnabled(syncnow);
		    			}
	    			} catch (Throwable e) {
	    				Toast.makeText(context, "Unable to toggle Autosync", Toast.LENGTH_SHORT).show();
					}
	    		}
	    		if (act.equals(WidgetItem.FUNCTIONS_BLUETOOTH)) {
	    			try {
		    			BluetoothFix bf = new BluetoothFix(context);
		    			// When mBluetoothControl is null, nothing is toggled and no toast appears.
		    			if (bf!= null && bf.mBluetoothControl != null) {
		    				int bluenow = bf.getState();
		    				// Any state other than off or turning off, including turning on,
		    				// counts as on and is switched off.
		    				if (bluenow != BluetoothFix.BLUETOOTH_STATE_OFF && bluenow != BluetoothFix.BLUETOOTH_STATE_TURNING_OFF) {
		    					Toast.makeText(context, "Turning off Bluetooth", Toast.LENGTH_SHORT).show();
		    					bf.setState(false);
		    				} else {
		    					Toast.makeText(context, "Turning on Bluetooth", Toast.LENGTH_SHORT).show();
		    					bf.setState(true);
		    				}
		    			}
	    			} catch (Exception e) {
	    				Toast.makeText(context, "Unable to toggle Bluetooth", Toast.LENGTH_SHORT).show();
					}
	    		}
		    	if (act.equals(WidgetItem.FUNCTIONS_WIFI)) {
		    		WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
					if (wifi != null) {
						// wifinow is the target state, the inverse of the current one.
						boolean wifinow = !wifi.isWifiEnabled();
						if (wifinow) {
							Toast.makeText(context, "Turning on WiFi", Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(context, "Turning off WiFi", Toast.LENGTH_SHORT).show();
						}
						wifi.setWifiEnabled(wifinow);
					} else {
						Log.e("h9k", "WifiManager is NULL");
						Toast.makeText(context, "Error changing WiFi", Toast.LENGTH_LONG).show();
					}
		    	}
	    	}
       	}
       	if (action.equals("com.melroza.multicon.changed")){
       		intent.getStringExtra(context.getPackageName() + Globals.EXTRA_WIDGET_ACTION);
       	}
       	
	}
	
	/**
	 * Refreshes each widget, across the four provider classes, that has a cell bound to function
	 * apk. A provider class missing from these three fan-out methods is never refreshed by this
	 * receiver.
	 */
	public static void updateWith(Context context, AppWidgetManager appWidgetManager, String apk){
		updateWith(context, MultiWidget.class.getName(), appWidgetManager, apk);
		updateWith(context, MultiWidget2.class.getName(), appWidgetManager, apk);
		updateWith(context, MultiWidget3.class.getName(), appWidgetManager, apk);
		updateWith(context, MultiWidget4.class.getName(), appWidgetManager, apk);
	}
	
	/**
	 * Same fan-out, but matching a cell bound to either of two functions, as the
	 * WiFi/mobile-network branch needs.
	 */
	public static void updateWith(Context context, AppWidgetManager appWidgetManager, String apk, String apk2){
		updateWith(context, MultiWidget.class.getName(), appWidgetManager, apk, apk2);
		updateWith(context, MultiWidget2.class.getName(), appWidgetManager, apk, apk2);
		updateWith(context, MultiWidget3.class.getName(), appWidgetManager, apk, apk2);
		updateWith(context, MultiWidget4.class.getName(), appWidgetManager, apk, apk2);
	}
	
	/**
	 * Redraws every widget of the four providers with no check of their cells.
	 */
	public static void updateAll(Context context, AppWidgetManager appWidgetManager){
		updateAll(context, MultiWidget.class.getName(), appWidgetManager);
		updateAll(context, MultiWidget2.class.getName(), appWidgetManager);
		updateAll(context, MultiWidget3.class.getName(), appWidgetManager);
		updateAll(context, MultiWidget4.class.getName(), appWidgetManager);
	}
	
	/**
	 * Entry point for callers that hold only a Context, such as the main activity. It does nothing
	 * if getInstance returns null.
	 */
	public static void updateAll(Context context){
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		if (appWidgetManager != null) {
			updateAll(context, appWidgetManager);
		}
	}
	
	/**
	 * Cells are stored under keys PREFS_APK + widget id + "." + cell index. The scan covers sizeX
	 * * sizeY cells taken from the widget's saved settings: a 2x2 widget with id 7 checks cells 0
	 * to 3. A single match redraws the whole widget, and keys past that count are ignored.
	 */
	private static void updateWith(Context context, String classname, AppWidgetManager appWidgetManager, String apk){
		ComponentName cn = new ComponentName(context, classname);
		
		int[] ids = appWidgetManager.getAppWidgetIds(cn);
		if (ids != null) {
			SharedPreferences pref = context.getSharedPreferences(Globals.PREFS, Context.MODE_PRIVATE);
			if (pref != null) {
				for (int p=0; p<ids.length; p++) {
					int appWidgetId=ids[p];
					boolean found = false;
					WidgetSettings setup = Globals.loadOneWidget(context, appWidgetId);
					int maxcells = setup.sizeX * setup.sizeY;
					for (int i = 0; i < maxcells; i++) {
						String nr = String.valueOf(i);
						if (pref.contains(Globals.PREFS_APK + String.valueOf(appWidgetId) + "." + nr)) {
							String l_apk = pref.getString(Globals.PREFS_APK + String.valueOf(appWidgetId) + "." + nr, null);
							if (l_apk != null) {
								if (l_apk.equals(apk)) {
									found = true;
								}
							}
						}
					}
					if (found) {
						WidgetItem.setWidget(context, appWidgetManager, appWidgetId, pref);
					}
				}
			}
		}
	}

	/**
	 * Same scan as the one-function version, except a cell holding either apk or apk2 counts as a
	 * match.
	 */
	private static void updateWith(Context context, String classname, AppWidgetManager appWidgetManager, String apk, String apk2){
		ComponentName cn = new ComponentName(context, classname);
		
		int[] ids = appWidgetManager.getAppWidgetIds(cn);
		if (ids != null) {
			SharedPreferences pref = context.getSharedPreferences(Globals.PREFS, Context.MODE_PRIVATE);
			if (pref != null) {
				for (int p=0; p<ids.length; p++) {
					int appWidgetId=ids[p];
					boolean found = false;
					WidgetSettings setup = Globals.loadOneWidget(context, appWidgetId);
					int maxcells = setup.sizeX * setup.sizeY;
					for (int i = 0; i < maxcells; i++) {
						String nr = String.valueOf(i);
						if (pref.contains(Globals.PREFS_APK + String.valueOf(appWidgetId) + "." + nr)) {
							String l_apk = pref.getString(Globals.PREFS_APK + String.valueOf(appWidgetId) + "." + nr, null);
							if (l_apk != null) {
								if (l_apk.equals(apk) || l_apk.equals(apk2)) {
									found = true;
								}
							}
						}
					}
					if (found) {
						WidgetItem.setWidget(context, appWidgetManager, appWidgetId, pref);
					}
				}
			}
		}
	}

	/**
	 * No cell scan here: every id of this provider is redrawn from the shared preferences.
	 */
	private static void updateAll(Context context, String classname, AppWidgetManager appWidgetManager){
		ComponentName cn = new ComponentName(context, classname);
		SharedPreferences pref = context.getSharedPreferences(Globals.PREFS, Context.MODE_PRIVATE);
		
		int[] ids = appWidgetManager.getAppWidgetIds(cn);
		if (ids != null) {
			for (int i=0;i<ids.length;i++)
			{
				WidgetItem.setWidget(context, appWidgetManager, ids[i], pref);
			}
		}
	}
}
