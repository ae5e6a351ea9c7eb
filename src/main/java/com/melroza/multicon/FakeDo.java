/*
 * Brightness is set in onCreate, but finish() waits until the window is attached, so the window
 * carrying the new attributes exists before the activity closes.
 */
package com.melroza.multicon;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

// applies the screen brightness passed in the intent, then closes itself
public class FakeDo extends Activity
{
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Intent it = getIntent();
		float value = 0.5f;
		// The key is the package name plus ".widget_action"; with no intent or no extra the value
		// is 0.5, half brightness.
		if (it != null) value = it.getFloatExtra(getPackageName()+Globals.EXTRA_WIDGET_ACTION, 0.5f);
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.screenBrightness = value;
		getWindow().setAttributes(params);
	}
	
	@Override
	public void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		finish();
	}
}
