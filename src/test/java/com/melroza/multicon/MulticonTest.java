/*
 * Drives the launcher activity's Manage button in the two cases it separates. With no widget
 * placed, the button shows the no-widget message in a dialog and the activity stays open with edit
 * mode off. With one widget placed, it turns edit mode on, finishes, redraws the widget's cells in
 * the edit look and posts an ongoing notification under id 1.
 */
package com.melroza.multicon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The main screen's Manage button, from the manifest's launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class MulticonTest {
	@Test
	public void manageWithNoWidgetTellsToPlaceOne() throws Exception {
		Activity main = Home.launch();
		assertTrue(main instanceof Multicon);
		main.findViewById(R.id.ButtonManage).performClick();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertEquals(main.getString(R.string.info_nowidget), shadowOf(dialog).getMessage().toString());
		assertFalse(Globals.getEditmode(main));
		assertFalse(main.isFinishing());
	}

	@Test
	public void manageWithAWidgetEntersEditModeAndCloses() throws Exception {
		// The widget is placed before the click; this is what moves the button from the dialog
		// case to the edit-mode case.
		int id = Home.place(MultiWidget.class);
		Activity main = Home.launch();
		main.findViewById(R.id.ButtonManage).performClick();

		assertTrue(Globals.getEditmode(main));
		assertTrue(main.isFinishing());
		assertTrue("cells drawn in the edit look", Home.editLook(id, 0));
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// Id 1 is the id the edit-mode notification is read under; WidgetTest reads the same id to
		// leave edit mode.
		Notification n = shadowOf(nm).getNotification(1);
		assertNotNull(n);
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
	}
}
