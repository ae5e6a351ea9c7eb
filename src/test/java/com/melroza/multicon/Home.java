package com.melroza.multicon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** A home screen's part under Robolectric: starts the launcher activity, places widgets, taps cells. */
class Home {
	private static int nextId = 1;

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	static AppWidgetManager widgets() {
		return AppWidgetManager.getInstance(context());
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the activity that the manifest names as the launcher. */
	static Activity launch() throws ClassNotFoundException {
		return follow(context().getPackageManager().getLaunchIntentForPackage(context().getPackageName())).get();
	}

	/** Starts the activity that an intent names, as the system would. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> ActivityController<T> follow(Intent intent) throws ClassNotFoundException {
		Class<T> cl = (Class<T>) Class.forName(intent.getComponent().getClassName());
		ActivityController<T> c = Robolectric.buildActivity(cl, intent).setup();
		idle();
		return c;
	}

	/** Binds a new widget id to the provider and sends the provider the update a home screen sends. */
	static int place(Class<? extends AppWidgetProvider> provider) {
		return place(provider, nextId++);
	}

	/** The same with the id the host hands out. */
	static int place(Class<? extends AppWidgetProvider> provider, int id) {
		ComponentName cn = new ComponentName(context(), provider);
		shadowOf(widgets()).setAllowedToBindAppWidgets(true);
		widgets().bindAppWidgetIdIfAllowed(id, cn);
		send(provider, AppWidgetManager.ACTION_APPWIDGET_UPDATE, id);
		return id;
	}

	/**
	 * Sends a widget broadcast to the one provider, as the system does. (Robolectric's sendBroadcast
	 * would hand it to every provider whose filter has the action, whatever the component.)
	 */
	static void send(Class<? extends AppWidgetProvider> provider, String action, int... ids) {
		Intent intent = new Intent(action).setComponent(new ComponentName(context(), provider));
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
		if (ids.length == 1) intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ids[0]); // as in a delete
		try {
			provider.getDeclaredConstructor().newInstance().onReceive(context(), intent);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		idle();
	}

	/** The view that the host shows for cell pos of widget id. */
	static ImageView cell(int id, int pos) {
		return (ImageView) shadowOf(widgets()).getViewFor(id).findViewById(WidgetItem.view_ids[pos]);
	}

	/** The next activity that the app started. */
	static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The colour at x, y of the icon that cell pos of widget id shows. */
	static int pixel(int id, int pos, int x, int y) {
		return ((BitmapDrawable) cell(id, pos).getDrawable()).getBitmap().getPixel(x, y);
	}

	/** Edit mode frames every cell in red. */
	static boolean editLook(int id, int pos) {
		int p = pixel(id, pos, 1, 1);
		return Color.red(p) > 200 && Color.green(p) < 40 && Color.blue(p) < 40;
	}

	/** Taps a cell: the host sends the cell's PendingIntent. */
	static void tap(int id, int pos) {
		cell(id, pos).performClick();
		idle();
	}
}
