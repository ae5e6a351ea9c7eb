/*
 * Holds one widget cell's icon bitmap and the PendingIntent it fires.
 */
package com.melroza.multicon;

import android.app.PendingIntent;
import android.graphics.Bitmap;

public class OneItem {
	// icon
	Bitmap bitmap = null;
	// launch intent
	PendingIntent pendingIntent = null;

}
