package com.melroza.multicon;

import android.app.Activity;
import android.os.Bundle;

// shows what Multicon is and how to use it
public class About extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
	}
}
