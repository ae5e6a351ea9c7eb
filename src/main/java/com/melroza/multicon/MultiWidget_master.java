/*
 * Shared AppWidgetProvider behind the four widget classes. On update it records which provider
 * class owns each widget id and then draws each widget from the preferences file via
 * WidgetItem.setWidget. On deletion it erases that widget's stored cells, icon files and settings.
 * Wildfire helpers are called on each update batch and when the provider is disabled.
 */
package com.melroza.multicon;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class MultiWidget_master extends AppWidgetProvider {
	
	/**
	 * Resource ids of four image views, in order.
	 */
	static final int[] view_ids = 
        { R.id.ImageView01
        , R.id.ImageView02
        , R.id.ImageView03
        , R.id.ImageView04
        };
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		final int N = appWidgetIds.length;
		// delete settings
		for (int i=0; i<N; i++) {
			deleteWidget(context, appWidgetIds[i]);
		}
	    super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onDisabled(Context context){
		// The framework calls this once the last widget of this provider class is removed.
		Wildfire.deleteFix(context, getClass().getName());
		super.onDisabled(context);
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}


	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
	}


	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		final int N = appWidgetIds.length;

		SharedPreferences pref = context.getSharedPreferences(Globals.PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit(); 

		// Runs once per update batch, before any widget is drawn.
		Wildfire.quickFix(context, appWidgetManager, getClass().getName());

        for (int i=0; i<N; i++) {
        	// remember the provider class of this widget
			editor.putString(Globals.PREFS_WIDGETFIX + String.valueOf(appWidgetIds[i]), this.getClass().getSimpleName());
			// The commit happens inside the loop, so each id's owner class is saved before that
			// widget is drawn.
			editor.commit();
            WidgetItem.setWidget(context, appWidgetManager, appWidgetIds[i], pref);
        }

        Globals.checkNotification(context);
		
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	public void deleteWidget(Context context, int id) {
		SharedPreferences pref = context.getSharedPreferences(Globals.PREFS, Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			// A fixed 40 cell slots are cleared whatever the widget's real size. Removing absent
			// keys or files changes nothing.
			for (int pos=0; pos < 40; pos++) {
				editor.remove(Globals.PREFS_APK + id+ "." + pos);
				editor.remove(Globals.PREFS_NAME + id+ "." + pos);
				context.deleteFile(Globals.PREFS_ICON + id+ "." + pos);
			}
			editor.remove(Globals.PREFS_SETTINGS + id);
			editor.remove(Globals.PREFS_WIDGETFIX + id);
	
			editor.commit();
		}
	}	
}
