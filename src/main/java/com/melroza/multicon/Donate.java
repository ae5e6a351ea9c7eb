/*
 * Shows the donate screen and, when its image button is tapped, opens a fixed web address through
 * an activity intent.
 */
package com.melroza.multicon;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import java.net.URISyntaxException;

public class Donate extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.donate);
		
		final ImageButton button = (ImageButton) findViewById(R.id.ImageButtonDonate);
        button.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                try {
					// With flags 0 a plain https string parses to a view intent on that address; a
					// URISyntaxException leaves the tap doing nothing.
					Intent myIntent = Intent.parseUri("https://www.paypal.com/cgi-bin/webscr?cmd=_s-xclick&hosted_button_id=YOUR_HOSTED_BUTTON_ID"
							, 0);
					startActivity(myIntent);
				} catch (URISyntaxException ex) {
					
				}
            }
        });
	}
}
