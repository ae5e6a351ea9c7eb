/*
 * Opens each secondary screen the way a user reaches it, then checks what gets saved, started and
 * redrawn. Every test begins with one MultiWidget placed. openSetup taps its empty first cell and
 * follows the started intent into WidgetSetup. openPicker goes one step further, clicking a setup
 * grid cell and following into SelectApk. Results are read back from the shared preferences, the
 * host's widget views, started intents and toasts, while addApp fills the shadow package manager
 * with fake activities for the picker to list.
 */
package com.melroza.multicon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The About, Donate, setup and picker screens, opened as the app opens them. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	final Context context = Home.context();
	final SharedPreferences pref = context.getSharedPreferences(Globals.PREFS, 0);
	int id;

	@Before
	public void placeAWidget() {
		// The background part of each AsyncTask runs on the calling thread, which leaves only
		// main-looper posts; Home.idle drains those, so list loads finish within a test step.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		id = Home.place(MultiWidget.class);
	}

	/** The setup screen as an empty cell's tap opens it. */
	ActivityController<WidgetSetup> openSetup() throws Exception {
		// Cell 0 of a freshly placed widget is empty, so the tap starts the setup screen rather
		// than an app.
		Home.tap(id, 0);
		return Home.follow(Home.nextStarted());
	}

	/** The picker as a tap on cell pos of the setup grid opens it. */
	ActivityController<SelectApk> openPicker(int pos) throws Exception {
		WidgetSetup setup = openSetup().get();
		GridView grid = setup.findViewById(R.id.GridViewWidget);
		// With a null view, pos is passed as both position and id, and the picker that starts
		// belongs to that cell, so later checks read apk<id>.<pos>.
		grid.performItemClick(null, pos, pos);
		return Home.follow(Home.nextStarted());
	}

	/**
	 * Depth-first walk that stops at the first TextView whose text equals the string exactly;
	 * contentEquals accepts styled CharSequence text too.
	 */
	static boolean shows(View v, String text) {
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return true;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
		return false;
	}

	static String label(ListView list, int pos) {
		// The row is built fresh from the adapter, so the label can be read whether or not the
		// ListView has laid out any children.
		View row = list.getAdapter().getView(pos, null, list);
		return ((TextView) row.findViewById(R.id.TextView01)).getText().toString();
	}

	static ResolveInfo addApp(Context c, String action, String category, String pkg, String label) {
		ResolveInfo ri = new ResolveInfo();
		// Registers pkg.Main as an activity; the ResolveInfo is then returned for intents with
		// this action and, when one is given, this category.
		ri.activityInfo = shadowOf(c.getPackageManager()).addActivityIfNotPresent(new ComponentName(pkg, pkg + ".Main"));
		// The label is set directly, so a test can change it later to see whether the picker
		// reloads it or keeps a cached copy.
		ri.nonLocalizedLabel = label;
		Intent intent = new Intent(action);
		if (category != null) intent.addCategory(category);
		shadowOf(c.getPackageManager()).addResolveInfoForIntent(intent, ri);
		return ri;
	}

	/** Opens the Shortcuts tab and picks its first app: that app's create-shortcut screen starts. */
	static Intent startShortcut(SelectApk picker) {
		picker.findViewById(R.id.ButtonCuts).performClick();
		Home.idle();
		ListView list = picker.findViewById(R.id.ListView01);
		// Checks that the tab loaded the one shortcut creator the caller added before clicking it.
		assertEquals("Direct call", label(list, 0));
		list.performItemClick(null, 0, 0);
		// The create-shortcut screen is started for a result; the test later feeds that same
		// intent back through receiveResult.
		return shadowOf(picker).getNextStartedActivityForResult().intent;
	}

	@Test
	public void aboutOpensFromTheMainScreenAndTheSetupMenu() throws Exception {
		Activity main = Home.launch();
		main.findViewById(R.id.ButtonAbout).performClick();
		Activity about = Home.follow(Home.nextStarted()).get();
		assertTrue(about instanceof About);
		// Checks that the big-print text is really in the About view tree, not only that the
		// activity started.
		assertTrue(shows(about.getWindow().getDecorView(), about.getString(R.string.about_bigprint)));

		// The setup screen's options menu must reach the same About class; only the started
		// component's name is compared.
		shadowOf(openSetup().get()).clickMenuItem(R.id.menuitem_about);
		assertEquals(About.class.getName(), Home.nextStarted().getComponent().getClassName());
	}

	@Test
	public void donateOpensTheDonationPageInABrowser() throws Exception {
		Activity main = Home.launch();
		main.findViewById(R.id.ButtonDonate).performClick();
		Activity donate = Home.follow(Home.nextStarted()).get();
		donate.findViewById(R.id.ImageButtonDonate).performClick();
		Intent page = Home.nextStarted();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		// Only the scheme is checked, so the page address can change without breaking the test.
		assertTrue(page.getDataString().startsWith("https://"));

		shadowOf(openSetup().get()).clickMenuItem(R.id.menuitem_donate);
		assertEquals(Donate.class.getName(), Home.nextStarted().getComponent().getClassName());
	}

	@Test
	public void sizeButtonsKeepColumnsAndRowsWithinLimits() throws Exception {
		WidgetSetup setup = openSetup().get();
		Button subCol = setup.findViewById(R.id.ButtonSubCol), addCol = setup.findViewById(R.id.ButtonAddCol);
		Button subRow = setup.findViewById(R.id.ButtonSubRow), addRow = setup.findViewById(R.id.ButtonAddRow);
		EditText cols = setup.findViewById(R.id.EditTextCols), rows = setup.findViewById(R.id.EditTextRows);
		GridView grid = setup.findViewById(R.id.GridViewWidget);
		// A new widget's setup starts at 2 columns by 2 rows, which gives 4 grid cells.
		assertEquals("2", cols.getText().toString());
		assertEquals(4, grid.getAdapter().getCount());

		// Columns stay within 1 to 3. One press down reaches 1 and disables the minus button.
		// Three presses up from 1 end at 3, not 4, so the last press is past the limit and is
		// ignored.
		subCol.performClick();
		assertEquals("1", cols.getText().toString());
		assertFalse(subCol.isEnabled());
		for (int i = 0; i < 3; i++) addCol.performClick();
		assertEquals("3", cols.getText().toString());
		assertFalse(addCol.isEnabled());
		assertTrue(subCol.isEnabled());

		// Rows stay within 1 to 12. Eleven presses from 2 end at 12, the last one past the limit,
		// giving 3 × 12 = 36 cells. Twelve presses down end at 1, giving 3 × 1 = 3 cells.
		for (int i = 0; i < 11; i++) addRow.performClick();
		assertEquals("12", rows.getText().toString());
		assertFalse(addRow.isEnabled());
		assertEquals(36, grid.getAdapter().getCount());
		for (int i = 0; i < 12; i++) subRow.performClick();
		assertEquals("1", rows.getText().toString());
		assertFalse(subRow.isEnabled());
		assertTrue(addRow.isEnabled());
		assertEquals(3, grid.getAdapter().getCount());
	}

	@Test
	public void doneSavesLeavesEditModeAndRedrawsInTheNewGrid() throws Exception {
		// Edit mode is switched on first so the test can see Done switch it off.
		Globals.setEditmode(context, true);
		WidgetSetup setup = openSetup().get();
		setup.findViewById(R.id.ButtonAddCol).performClick();
		setup.findViewById(R.id.ButtonDone).performClick();
		Home.idle();
		// Sizes are stored under settings<id> as columns|rows; one column added to the default 2×2
		// gives 3|2.
		assertEquals("3|2", pref.getString("settings" + id, null));
		assertFalse(Globals.getEditmode(context));
		// Cell 5 exists only in a grid of at least six cells, so finding it proves the redraw used
		// the new size, drawn in the normal look.
		assertNotNull(Home.cell(id, 5));
		assertFalse(Home.editLook(id, 5));
		assertTrue(setup.isFinishing());
	}

	@Test
	public void moreSavesAndEntersEditMode() throws Exception {
		WidgetSetup setup = openSetup().get();
		setup.findViewById(R.id.ButtonAddRow).performClick();
		setup.findViewById(R.id.ButtonMore).performClick();
		// One row added to 2×2 gives 2|3. Unlike Done, More leaves edit mode on, and the new cell
		// 5 is drawn in the edit look.
		assertEquals("2|3", pref.getString("settings" + id, null));
		assertTrue(Globals.getEditmode(context));
		assertTrue(Home.editLook(id, 5));
		assertTrue(setup.isFinishing());
	}

	@Test
	public void leavingByBackSavesAndRedraws() throws Exception {
		ActivityController<WidgetSetup> c = openSetup();
		c.get().findViewById(R.id.ButtonSubCol).performClick();
		// No save button is pressed. Back, followed by the pause, stop and destroy the system
		// would run, must be enough to save.
		c.get().onBackPressed();
		c.pause().stop().destroy();
		assertEquals("1|2", pref.getString("settings" + id, null));
		// A 1|2 grid has only view ids 0 and 1, so index 2 is absent once the widget is redrawn.
		assertNull("redrawn as 1 column", shadowOf(Home.widgets()).getViewFor(id).findViewById(WidgetItem.view_ids[2]));
	}

	@Test
	public void menuClearsTheLabelCacheAndShowsHelp() throws Exception {
		// zebra is added first but expected last, so the order comes from the labels, not from the
		// order the apps were added.
		ResolveInfo zebra = addApp(context, Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER, "com.example.zebra", "zebra");
		addApp(context, Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER, "com.example.alpha", "Alpha");
		ListView list = openPicker(0).get().findViewById(R.id.ListView01);
		assertEquals("Alpha", label(list, 0));
		assertEquals("zebra", label(list, list.getAdapter().getCount() - 1));
		SharedPreferences cache = context.getSharedPreferences("apk_cache", 0);
		// Labels are cached in the apk_cache preferences, keyed by package@class.
		assertEquals("zebra", cache.getString("com.example.zebra@com.example.zebra.Main", null));

		// Changing the label after the first load lets the second picker prove it read the cache
		// rather than the package manager.
		zebra.nonLocalizedLabel = "Yak";
		list = openPicker(0).get().findViewById(R.id.ListView01);
		assertEquals("the cached label stays", "zebra", label(list, list.getAdapter().getCount() - 1));

		WidgetSetup setup = openSetup().get();
		// The clear-cache item empties apk_cache, and the picker opened after it shows the new
		// label.
		shadowOf(setup).clickMenuItem(R.id.menuitem_clearcache);
		assertEquals("Application cache cleared", ShadowToast.getTextOfLatestToast());
		assertTrue(cache.getAll().isEmpty());
		list = openPicker(0).get().findViewById(R.id.ListView01);
		assertEquals("Yak", label(list, list.getAdapter().getCount() - 1));

		// The help item shows the FAQ string as an alert message.
		shadowOf(setup).clickMenuItem(R.id.menuitem_help);
		assertEquals(setup.getString(R.string.faq),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void choosingAnAppSavesTheCellAndRedraws() throws Exception {
		addApp(context, Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER, "com.example.alpha", "Alpha");
		// The picker opens on the Apps tab: the list is visible and the Apps button is disabled as
		// the current tab.
		SelectApk picker = openPicker(2).get();
		ListView list = picker.findViewById(R.id.ListView01);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertFalse(picker.findViewById(R.id.ButtonApps).isEnabled());
		list.performItemClick(null, 0, 0);
		// A chosen app is stored as the package under apk<id>.<pos> and the activity class under
		// name<id>.<pos>.
		assertEquals("com.example.alpha", pref.getString("apk" + id + ".2", null));
		assertEquals("com.example.alpha.Main", pref.getString("name" + id + ".2", null));
		assertTrue(picker.isFinishing());
		// The cell no longer opens setup; a tap now starts the chosen package.
		Home.tap(id, 2);
		assertEquals("com.example.alpha", Home.nextStarted().getComponent().getPackageName());
	}

	@Test
	public void aTouchWhileTheNextTabLoadsKeepsTheList() throws Exception {
		addApp(context, Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER, "com.example.alpha", "Alpha");
		addApp(context, Intent.ACTION_CREATE_SHORTCUT, null, "com.example.contacts", "Direct call");
		SelectApk picker = openPicker(0).get();
		ListView list = picker.findViewById(R.id.ListView01);
		// The click starts loading the Shortcuts tab, and the idle below completes it after the
		// touch-mode change.
		picker.findViewById(R.id.ButtonCuts).performClick();
		// The tab was picked with the trackball; the user touches the screen before the list is loaded.
		list.onTouchModeChanged(true);
		// Both the touch-mode change and the load have happened by now, and the list must hold the
		// shortcut creator, not the old Apps rows.
		Home.idle();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Direct call", label(list, 0));
	}

	@Test
	public void aShortcutIsSavedWithItsIconAndACallBecomesADial() throws Exception {
		addApp(context, Intent.ACTION_CREATE_SHORTCUT, null, "com.example.contacts", "Direct call");
		SelectApk picker = openPicker(1).get();
		// The started intent must carry the create-shortcut action and target the fake creator's
		// activity.
		Intent create = startShortcut(picker);
		assertEquals(Intent.ACTION_CREATE_SHORTCUT, create.getAction());
		assertEquals("com.example.contacts.Main", create.getComponent().getClassName());

		Intent result = new Intent();
		// A call intent is returned on purpose; a later tap on the cell must turn it into a dial
		// with the same tel data.
		result.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_CALL, Uri.parse("tel:5550100")));
		result.putExtra(Intent.EXTRA_SHORTCUT_NAME, "Call Bob");
		result.putExtra(Intent.EXTRA_SHORTCUT_ICON, Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888));
		// Delivers the result as onActivityResult would, matched to the intent that was started
		// for a result.
		shadowOf(picker).receiveResult(create, Activity.RESULT_OK, result);
		// A shortcut cell is marked by FUNCTIONS_SHORTCUT in apk<id>.<pos>, and its icon bitmap is
		// written to the private file icon<id>.<pos>.
		assertEquals(WidgetItem.FUNCTIONS_SHORTCUT, pref.getString("apk" + id + ".1", null));
		assertTrue(context.getFileStreamPath("icon" + id + ".1").exists());
		// The toast text is the shortcut name followed by " added." and a newline.
		assertEquals("Call Bob added.\n", ShadowToast.getTextOfLatestToast());
		assertTrue(picker.isFinishing());
		Home.tap(id, 1);
		Intent dial = Home.nextStarted();
		// The saved ACTION_CALL comes back as ACTION_DIAL, with the same data.
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:5550100", dial.getDataString());
	}

	@Test
	public void aResultWithNoShortcutOnlySaysSo() throws Exception {
		addApp(context, Intent.ACTION_CREATE_SHORTCUT, null, "com.example.contacts", "Direct call");
		SelectApk picker = openPicker(1).get();
		// The result carries a name but no EXTRA_SHORTCUT_INTENT.
		Intent result = new Intent().putExtra(Intent.EXTRA_SHORTCUT_NAME, "nothing");
		shadowOf(picker).receiveResult(startShortcut(picker), Activity.RESULT_OK, result);
		// Nothing is saved for cell 1, and the picker stays open.
		assertEquals("Multicon Empty shortcut.", ShadowToast.getTextOfLatestToast());
		assertFalse(pref.contains("apk" + id + ".1"));
		assertFalse(picker.isFinishing());
	}

	@Test
	public void otherListsTheFunctionsAndSavesTheChoice() throws Exception {
		SelectApk picker = openPicker(3).get();
		picker.findViewById(R.id.ButtonOther).performClick();
		Home.idle();
		ListView list = picker.findViewById(R.id.ListView01);
		// With Robolectric's default Bluetooth adapter, the Other tab lists 9 functions, with WiFi
		// at position 8.
		assertEquals(9, list.getAdapter().getCount());
		assertEquals("WiFi on/off", label(list, 8));
		list.performItemClick(null, 8, 0);
		assertEquals(WidgetItem.FUNCTIONS_WIFI, pref.getString("apk" + id + ".3", null));
		assertTrue(picker.isFinishing());

		// Without Bluetooth support getDefaultAdapter returns null, and the tab then lists one
		// entry fewer.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		assertNull(BluetoothAdapter.getDefaultAdapter());
		picker = openPicker(3).get();
		picker.findViewById(R.id.ButtonOther).performClick();
		Home.idle();
		list = picker.findViewById(R.id.ListView01);
		assertEquals("no Bluetooth entry without an adapter", 8, list.getAdapter().getCount());
	}
}
