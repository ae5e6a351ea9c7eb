/*
 * Exercises the four widget providers and the function cells through the entry points a launcher
 * uses: Home.place binds and updates a widget, Home.tap clicks a cell's view, and real system
 * settings and broadcasts are changed under Robolectric. put saves a cell and forces an update, so
 * the next tap sees it. Results are read from preference keys such as apk<id>.<pos>, from private
 * icon files, and from icon pixels compared with ON, HALF and OFF. Later tests cover deletion,
 * host id changes, the widgetfix and dirtyfix records, and the settings text and layouts.
 */
package com.melroza.multicon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The widgets, driven as the host drives them. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	/**
	 * Expected icon background colours for on, partly on and off; background() reads them at pixel
	 * (2,2).
	 */
	static final int ON = 0xff2e7d32, HALF = 0xffffb300, OFF = 0xff616161;

	final Context context = Home.context();
	final SharedPreferences pref = context.getSharedPreferences(Globals.PREFS, 0);
	final WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	final AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

	void put(int id, int pos, String apk) {
		// Saving alone does not redraw; forceUpdate makes the widget show the new cell before the
		// test taps it.
		WidgetItem.saveOneItem(context, id, pos, apk, null, null);
		Globals.forceUpdate(context, id);
	}

	/** The extras a create-shortcut screen returns for a link. */
	static Bundle shortcut(String url) {
		Bundle cut = new Bundle();
		cut.putParcelable(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		return cut;
	}

	static int background(Bitmap b) {
		// Pixel (2,2) lies near the corner, where the background colour is read; center() reads
		// the middle of the icon instead.
		return b.getPixel(2, 2);
	}

	@Test
	public void eachProviderDrawsItsDefaultGridAndAnEmptyCellOpensSetup() {
		Class<?>[] providers = { MultiWidget.class, MultiWidget2.class, MultiWidget3.class, MultiWidget4.class };
		// Provider p has 2 × 2 × (p + 1) cells: 4, 8, 12 and 16.
		for (int p = 0; p < 4; p++) {
			@SuppressWarnings("unchecked")
			int id = Home.place((Class<? extends AppWidgetProvider>) providers[p]);
			// widgetfix<id> records the simple class name of the provider that placed the widget.
			assertEquals(providers[p].getSimpleName(), pref.getString("widgetfix" + id, null));
			int cells = 2 * 2 * (p + 1);
			for (int i = 0; i < cells; i++) assertNotNull(Home.cell(id, i).getDrawable());
			// The first index past the grid must have no view, so each provider's layout has
			// exactly its own number of cells.
			assertNull(shadowOf(Home.widgets()).getViewFor(id).findViewById(WidgetItem.view_ids[cells]));
		}
		int id = Home.place(MultiWidget.class);
		// Cell 3 of a new widget is empty, so the tap starts WidgetSetup with the widget id in a
		// package-prefixed extra.
		Home.tap(id, 3);
		Intent setup = Home.nextStarted();
		assertEquals(WidgetSetup.class.getName(), setup.getComponent().getClassName());
		assertEquals(id, setup.getIntExtra(context.getPackageName() + ".widget_id", -1));
	}

	@Test
	public void appShortcutBlankAndNetworkCellsDoTheirJob() {
		ComponentName notes = new ComponentName("com.example.notes", "com.example.notes.Notes");
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setComponent(notes);
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = shadowOf(context.getPackageManager()).addActivityIfNotPresent(notes);
		// The launcher intent must resolve for a tap on the app cell to start the notes activity.
		shadowOf(context.getPackageManager()).addResolveInfoForIntent(launcher, ri);

		int id = Home.place(MultiWidget2.class);
		WidgetItem.saveOneItem(context, id, 0, notes.getPackageName(), notes.getClassName(), null);
		// A null apk with a shortcut bundle saves a shortcut cell. Only the last save goes through
		// put, and its forced update draws all cells at once.
		WidgetItem.saveOneItem(context, id, 1, null, null, shortcut("http://localhost/page"));
		WidgetItem.saveOneItem(context, id, 2, WidgetItem.FUNCTIONS_BLANK, null, null);
		put(id, 3, WidgetItem.FUNCTIONS_MNET);
		// MultiWidget2 has 8 cells, so the four untouched ones must get a drawable too.
		for (int i = 0; i < 8; i++) assertNotNull(Home.cell(id, i).getDrawable());

		Home.tap(id, 0);
		assertEquals(notes, Home.nextStarted().getComponent());
		Home.tap(id, 1);
		Intent page = Home.nextStarted();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("http://localhost/page", page.getDataString());
		// The blank cell must start nothing and show no toast; the unchanged toast count proves
		// the second part.
		int toasts = ShadowToast.shownToastCount();
		Home.tap(id, 2);
		assertNull(Home.nextStarted());
		assertEquals(toasts, ShadowToast.shownToastCount());
		Home.tap(id, 3);
		// The mobile-network cell opens the wireless settings screen.
		assertEquals("android.settings.WIRELESS_SETTINGS", Home.nextStarted().getAction());
	}

	@Test
	public void cellsWhoseIdAndPositionReadAlikeKeepTheirOwnTaps() {
		wifi.setWifiEnabled(true);
		am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		// Widget 1 cell 12 and widget 11 cell 2 both join to "112"; cells 13 and 3 to "113".
		int one = Home.place(MultiWidget4.class, 1), eleven = Home.place(MultiWidget4.class, 11);
		// WiFi going off while the ringer stays normal shows that the tap reached widget 1 cell 12
		// and not widget 11 cell 2.
		put(one, 12, WidgetItem.FUNCTIONS_WIFI);
		put(eleven, 2, WidgetItem.FUNCTIONS_RINGER);
		Home.tap(one, 12);
		assertFalse(wifi.isWifiEnabled());
		assertEquals(AudioManager.RINGER_MODE_NORMAL, am.getRingerMode());
		// Cell 13 is empty, so the tap must open setup for widget 1, not for widget 11.
		Home.tap(one, 13);
		assertEquals(one, Home.nextStarted().getIntExtra(context.getPackageName() + ".widget_id", -1));
	}

	@Test
	public void wifiBluetoothSyncAndAirplaneCellsTurnOver() {
		wifi.setWifiEnabled(true);
		// Start states are chosen so that each first tap changes something: WiFi on, Bluetooth on,
		// sync off, and airplane mode at its default of 0.
		BluetoothAdapter.getDefaultAdapter().enable();
		ContentResolver.setMasterSyncAutomatically(false);
		int id = Home.place(MultiWidget.class);
		String[] functions = { WidgetItem.FUNCTIONS_WIFI, WidgetItem.FUNCTIONS_BLUETOOTH, WidgetItem.FUNCTIONS_SYNC, WidgetItem.FUNCTIONS_PLANE };
		for (int i = 0; i < 4; i++) put(id, i, functions[i]);

		Home.tap(id, 0);
		assertFalse(wifi.isWifiEnabled());
		assertEquals("Turning off WiFi", ShadowToast.getTextOfLatestToast());
		Home.tap(id, 1);
		// Bluetooth is tapped twice to cover both directions; its state is read right after each
		// tap.
		assertEquals(BluetoothAdapter.STATE_OFF, BluetoothAdapter.getDefaultAdapter().getState());
		assertEquals("Turning off Bluetooth", ShadowToast.getTextOfLatestToast());
		Home.tap(id, 1);
		assertEquals(BluetoothAdapter.STATE_ON, BluetoothAdapter.getDefaultAdapter().getState());
		assertEquals("Turning on Bluetooth", ShadowToast.getTextOfLatestToast());
		Home.tap(id, 2);
		assertTrue(ContentResolver.getMasterSyncAutomatically());
		assertEquals("Turning on Autosync", ShadowToast.getTextOfLatestToast());
		Home.tap(id, 3);
		// Airplane mode is stored as 1 or 0 in Settings.System.
		assertEquals(1, Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0));
		assertEquals("Turning on Airplane mode", ShadowToast.getTextOfLatestToast());
		// Reads pixel (2,2), the same background spot that background() reads.
		assertEquals("the airplane broadcast redraws it on", ON, Home.pixel(id, 3, 2, 2));
		Home.tap(id, 3);
		assertEquals(0, Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0));
	}

	@Test
	public void ringModeGoesSilentVibrateNormal() {
		am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		int id = Home.place(MultiWidget.class);
		put(id, 0, WidgetItem.FUNCTIONS_RINGER);
		// Each tap moves the ringer one step, normal to silent to vibrate and back to normal, with
		// a matching toast.
		int[] modes = { AudioManager.RINGER_MODE_SILENT, AudioManager.RINGER_MODE_VIBRATE, AudioManager.RINGER_MODE_NORMAL };
		String[] toasts = { "Ringmode: Silent", "Ringmode: Vibrate", "Ringmode: Normal" };
		for (int i = 0; i < 3; i++) {
			Home.tap(id, 0);
			assertEquals(modes[i], am.getRingerMode());
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void brightnessGoes25To128To255AndFakeDoAppliesIt() {
		ContentResolver cr = context.getContentResolver();
		Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS, 25);
		int id = Home.place(MultiWidget.class);
		put(id, 0, WidgetItem.FUNCTIONS_LIGHT);
		// Brightness cycles 25, 128, 255 and back to 25; each tap writes the next value and starts
		// FakeDo.
		int[] steps = { 128, 255, 25 };
		for (int next : steps) {
			Home.tap(id, 0);
			assertEquals(next, Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS, -1));
			Intent fakedo = Home.nextStarted();
			assertEquals(FakeDo.class.getName(), fakedo.getComponent().getClassName());
			// FakeDo is built by hand from the started intent, since a tap only records it. It
			// must set the window brightness to value / 255 (128 gives about 0.502) and finish.
			Activity a = Robolectric.buildActivity(FakeDo.class, fakedo).setup().get();
			assertEquals(next / 255f, a.getWindow().getAttributes().screenBrightness, 0.001f);
			assertTrue(a.isFinishing());
		}
	}

	@Test
	public void editModeCellEntersEditModeAndTheNotificationLeavesIt() throws Exception {
		wifi.setWifiEnabled(true);
		int id = Home.place(MultiWidget.class);
		put(id, 0, WidgetItem.FUNCTIONS_EDIT);
		put(id, 1, WidgetItem.FUNCTIONS_WIFI);
		// The edit cell switches edit mode on, and all four cells of the 2×2 widget get the edit
		// look.
		Home.tap(id, 0);
		assertTrue(Globals.getEditmode(context));
		assertEquals("Multicon edit mode is on", ShadowToast.getTextOfLatestToast());
		for (int i = 0; i < 4; i++) assertTrue(Home.editLook(id, i));

		Home.tap(id, 1);
		// WiFi staying on proves the toggle did not run in edit mode.
		assertTrue("in edit mode a function cell opens setup", wifi.isWifiEnabled());
		assertEquals(WidgetSetup.class.getName(), Home.nextStarted().getComponent().getClassName());

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Sending the notification's content intent stands for the user's tap. It must switch edit
		// mode off, clear the notifications and restore the normal look.
		shadowOf(nm).getNotification(1).contentIntent.send();
		Home.idle();
		assertFalse(Globals.getEditmode(context));
		assertEquals(0, shadowOf(nm).size());
		for (int i = 0; i < 4; i++) assertFalse(Home.editLook(id, i));
	}

	@Test
	public void systemBroadcastsRedrawOnlyTheWidgetsThatHoldTheFunction() {
		wifi.setWifiEnabled(true);
		BluetoothAdapter.getDefaultAdapter().enable();
		ContentResolver.setMasterSyncAutomatically(true);
		String[] functions = { WidgetItem.FUNCTIONS_WIFI, WidgetItem.FUNCTIONS_RINGER, WidgetItem.FUNCTIONS_PLANE,
				WidgetItem.FUNCTIONS_BLUETOOTH, WidgetItem.FUNCTIONS_SYNC };
		int[] ids = new int[5];
		// One widget per function, each in cell 0, so the effect of each broadcast on each widget
		// can be told apart.
		for (int w = 0; w < 5; w++) {
			ids[w] = Home.place(MultiWidget.class);
			put(ids[w], 0, functions[w]);
		}
		Runnable[] changes = {
				() -> wifi.setWifiEnabled(false),
				() -> am.setRingerMode(AudioManager.RINGER_MODE_SILENT),
				() -> Settings.System.putInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1),
				() -> BluetoothAdapter.getDefaultAdapter().disable(),
				() -> ContentResolver.setMasterSyncAutomatically(false) };
		// Each action matches the change at the same index in the array above; the sync action is
		// a plain string.
		String[] actions = { WifiManager.NETWORK_STATE_CHANGED_ACTION, AudioManager.RINGER_MODE_CHANGED_ACTION,
				Intent.ACTION_AIRPLANE_MODE_CHANGED, BluetoothAdapter.ACTION_STATE_CHANGED,
				"com.android.sync.SYNC_CONN_STATUS_CHANGED" };
		for (int w = 0; w < 5; w++) {
			Drawable[] before = new Drawable[5];
			// Drawables are captured before each change; a redraw sets a new drawable object, so
			// object identity shows which widgets were redrawn.
			for (int o = 0; o < 5; o++) before[o] = Home.cell(ids[o], 0).getDrawable();
			changes[w].run();
			// Unlike Home.send, this broadcast names no component, so every receiver matching the
			// action gets it, as with a system broadcast.
			context.sendBroadcast(new Intent(actions[w]));
			Home.idle();
			for (int o = 0; o < 5; o++) {
				if (o == w) assertNotSame(actions[w], before[o], Home.cell(ids[o], 0).getDrawable());
				else assertSame(actions[w] + " left " + functions[o] + " alone", before[o], Home.cell(ids[o], 0).getDrawable());
			}
		}
		// After all the changes, WiFi, Bluetooth and sync must show OFF and airplane mode ON; the
		// ringer widget is not checked by colour.
		assertEquals(OFF, Home.pixel(ids[0], 0, 2, 2));
		assertEquals(ON, Home.pixel(ids[2], 0, 2, 2));
		assertEquals(OFF, Home.pixel(ids[3], 0, 2, 2));
		assertEquals(OFF, Home.pixel(ids[4], 0, 2, 2));
	}

	@Test
	public void functionIconsShowOnHalfOrOff() {
		wifi.setWifiEnabled(false);
		// With the fourth argument false, the WiFi icon is drawn ON even though WiFi is off; only
		// true reflects the live state.
		assertEquals(OFF, background(WidgetItem.loadFunctionIcon(context, WidgetItem.FUNCTIONS_WIFI, false, true)));
		assertEquals("without live state a toggle shows on", ON,
				background(WidgetItem.loadFunctionIcon(context, WidgetItem.FUNCTIONS_WIFI, false, false)));
		wifi.setWifiEnabled(true);
		assertEquals(ON, background(WidgetItem.loadFunctionIcon(context, WidgetItem.FUNCTIONS_WIFI, false, true)));

		ContentResolver cr = context.getContentResolver();
		// Brightness 49 shows OFF, 50 and 128 show HALF, and 129 shows ON, so HALF covers 50 to
		// 128 inclusive.
		int[] levels = { 49, 50, 128, 129 };
		int[] shown = { OFF, HALF, HALF, ON };
		for (int i = 0; i < 4; i++) {
			Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS, levels[i]);
			assertEquals("brightness " + levels[i], shown[i],
					background(WidgetItem.loadFunctionIcon(context, WidgetItem.FUNCTIONS_LIGHT, false, true)));
		}

		am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		int silent = center(WidgetItem.FUNCTIONS_RINGER);
		am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		int vibrate = center(WidgetItem.FUNCTIONS_RINGER);
		am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		// With vibrate-on-ring off, normal mode gives the sound icon.
		am.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_OFF);
		int sound = center(WidgetItem.FUNCTIONS_RINGER);
		// The three ringer icons are told apart by their centre pixel, not by their background.
		assertEquals(0xff4e342e, silent);
		assertEquals(0xffec407a, vibrate);
		assertEquals(0xffff6d00, sound);
	}

	int center(String function) {
		Bitmap b = WidgetItem.loadFunctionIcon(context, function, false, true);
		// Reads the middle pixel, where the ringer icons differ.
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	@Test
	public void deletedWidgetLosesItsDataAndTheLastOneDropsTheIdRecord() {
		// Both widgets get the same shortcut with an icon and 3|4 settings, so deleting one can be
		// checked against the other that stays.
		int gone = Home.place(MultiWidget.class);
		int kept = Home.place(MultiWidget.class);
		Bundle cut = shortcut("http://localhost/");
		cut.putParcelable(Intent.EXTRA_SHORTCUT_ICON, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		for (int id : new int[] { gone, kept }) {
			WidgetItem.saveOneItem(context, id, 0, null, null, cut);
			Globals.saveOneWidget(context, id, new WidgetSettings("3|4"));
		}
		// With a single id, Home.send also sets EXTRA_APPWIDGET_ID, as a delete broadcast carries.
		Home.send(MultiWidget.class, AppWidgetManager.ACTION_APPWIDGET_DELETED, gone);
		// Keys must be exactly key+id or start with key+id+".", so a different widget with a
		// longer id, such as 12 versus 1, is not mistaken for the deleted one.
		for (String key : new String[] { "apk", "name", "settings", "widgetfix" })
			assertFalse(key, pref.getAll().keySet().stream().anyMatch(k -> k.equals(key + gone) || k.startsWith(key + gone + ".")));
		assertFalse(context.getFileStreamPath("icon" + gone + ".0").exists());
		assertTrue(pref.contains("apk" + kept + ".0"));
		assertTrue(context.getFileStreamPath("icon" + kept + ".0").exists());

		// dirtyfix keeps one record per provider class name; it exists while the provider has
		// widgets, and the disabled broadcast removes it.
		SharedPreferences fix = context.getSharedPreferences("dirtyfix", 0);
		assertTrue(fix.contains(MultiWidget.class.getName()));
		Home.send(MultiWidget.class, AppWidgetManager.ACTION_APPWIDGET_DISABLED);
		assertFalse(fix.contains(MultiWidget.class.getName()));
	}

	@Test
	public void idsChangedByTheHostTakeTheirCellsAlong() {
		int old = Home.place(MultiWidget.class);
		WidgetItem.saveOneItem(context, old, 4, null, null, shortcut("http://localhost/"));
		WidgetItem.saveOneItem(context, old, 0, WidgetItem.FUNCTIONS_WIFI, null, null);
		Globals.saveOneWidget(context, old, new WidgetSettings("3|2"));
		// The host takes the old id away from this provider and binds a new one.
		Home.widgets().bindAppWidgetIdIfAllowed(old, new ComponentName(context, MultiWidget4.class));
		// The old id now belongs to MultiWidget4, so placing a new MultiWidget moves the old id's
		// settings, cells and icon file to the new id.
		int now = Home.place(MultiWidget.class);

		assertEquals("3|2", pref.getString("settings" + now, null));
		assertEquals(WidgetItem.FUNCTIONS_WIFI, pref.getString("apk" + now + ".0", null));
		assertEquals(WidgetItem.FUNCTIONS_SHORTCUT, pref.getString("apk" + now + ".4", null));
		assertNotNull(pref.getString("name" + now + ".4", null));
		assertTrue(context.getFileStreamPath("icon" + now + ".4").exists());
		assertFalse(context.getFileStreamPath("icon" + old + ".4").exists());
		assertFalse(pref.contains("apk" + old + ".0"));
		assertFalse(pref.contains("settings" + old));
		// After the move, dirtyfix holds only the new id for MultiWidget.
		assertEquals(String.valueOf(now), context.getSharedPreferences("dirtyfix", 0).getString(MultiWidget.class.getName(), null));
		assertNotNull("redrawn in its 3x2 grid", Home.cell(now, 5));
	}

	@Test
	public void wildfireFirstRunAndKnownIdsMoveNothing() {
		// Id 99 is never bound, so its cell is a stray entry.
		WidgetItem.saveOneItem(context, 99, 0, WidgetItem.FUNCTIONS_SYNC, null, null);
		int first = Home.place(MultiWidget.class);
		// The first placement moves nothing from the stray id. A second placement, with the first
		// id still bound, moves nothing either, and dirtyfix then lists both ids joined by |.
		assertTrue("first run keeps a stray id's cells", pref.contains("apk99.0"));
		assertFalse(pref.contains("apk" + first + ".0"));
		put(first, 0, WidgetItem.FUNCTIONS_WIFI);
		int second = Home.place(MultiWidget.class);
		assertEquals(WidgetItem.FUNCTIONS_WIFI, pref.getString("apk" + first + ".0", null));
		assertFalse(pref.contains("apk" + second + ".0"));
		assertEquals(first + "|" + second,
				context.getSharedPreferences("dirtyfix", 0).getString(MultiWidget.class.getName(), null));
	}

	@Test
	public void settingsTextFormAndItsFallback() {
		// Text is parsed as columns|rows. A missing row count falls back to 2, and unparsable or
		// empty text gives 2|2.
		WidgetSettings ws = new WidgetSettings("3|5");
		assertEquals(3, ws.sizeX);
		assertEquals(5, ws.sizeY);
		assertEquals("3|5", ws.toString());
		ws = new WidgetSettings("3");
		assertEquals(3, ws.sizeX);
		assertEquals(2, ws.sizeY);
		for (String bad : new String[] { "3|x", "" }) {
			ws = new WidgetSettings(bad);
			assertEquals(2, ws.sizeX);
			assertEquals(2, ws.sizeY);
		}
	}

	@Test
	public void eachGridGetsALayoutWithItsCellsInRowOrder() {
		LayoutInflater li = LayoutInflater.from(context);
		for (int x = 1; x <= 3; x++)
			for (int y = 1; y <= 12; y++) {
				WidgetSettings ws = new WidgetSettings(x + "|" + y);
				View grid = li.inflate(WidgetSettings.getView(ws), null);
				String size = x + "x" + y;
				// For every size from 1–3 columns by 1–12 rows, the layout holds view_ids up to
				// x*y−1 and none at x*y; at 3×12 = 36 the next index is not checked.
				assertNotNull(size, grid.findViewById(WidgetItem.view_ids[x * y - 1]));
				if (x * y < 36) assertNull(size, grid.findViewById(WidgetItem.view_ids[x * y]));
				View firstOfLastRow = grid.findViewById(WidgetItem.view_ids[x * (y - 1)]);
				// The last cell and the first cell of the last row share a parent, so cells run in
				// row order: for 3×2, indices 3 and 5 sit in the same row.
				assertSame(size, grid.findViewById(WidgetItem.view_ids[x * y - 1]).getParent(), firstOfLastRow.getParent());
			}
		assertEquals(R.layout.widget1, WidgetSettings.getView(new WidgetSettings("1|1")));
		// 1|1 maps to widget1, while 4|1 maps to widget1x1.
		assertEquals(R.layout.widget1x1, WidgetSettings.getView(new WidgetSettings("4|1")));
	}
}
