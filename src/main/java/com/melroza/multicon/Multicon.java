/*
 * Main activity with Donate, About and Manage buttons; Donate and About each open their own
 * activity. Manage depends on whether the preferences file Globals.PREFS holds any entries. If it
 * is empty, a tap only shows an info dialog. Otherwise a tap switches widgets into edit mode,
 * redraws all of them and closes the activity.
 */
package com.melroza.multicon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import java.util.Map;

public class Multicon extends Activity {
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.main);
        
        Button but_donate = (Button)findViewById(R.id.ButtonDonate);
        // Each button is wired only if the layout contains it.
        if (but_donate != null) {
         	but_donate.setOnClickListener(new OnClickListener() {
            	 
								public void onClick(View v) {
									Intent intent = new Intent(Multicon.this, Donate.class);
									startActivity(intent);
								}
        	 });
        	}
         Button but_about = (Button)findViewById(R.id.ButtonAbout);
         if (but_about != null) {
          	but_about.setOnClickListener(new OnClickListener() {
             	 
 								public void onClick(View v) {
 									Intent intent = new Intent(Multicon.this, About.class);
 									startActivity(intent);
 								}
         	 });
         	}
         
        Button but = (Button)findViewById(R.id.ButtonManage);
        if (but != null) {
	        SharedPreferences pref = getSharedPreferences(Globals.PREFS, Context.MODE_PRIVATE);
			if (pref != null) {
		        Map<String, ?> checker = pref.getAll();
		 		// The listener is chosen once in onCreate. Entries saved while this activity stays
		 		// open do not change the button's behaviour until the activity is created again.
		 		if (checker.isEmpty()) {
		 			but.setOnClickListener(new OnClickListener() {
		             	 
								@Override
								public void onClick(View v) {
			 				   	 AlertDialog.Builder builder = new AlertDialog.Builder(Multicon.this);
			 				   
			 				   	 builder.setMessage(R.string.info_nowidget);
			 				   	 builder.setCancelable(true);
			 				   	 builder.setTitle(R.string.app_name);
				                 builder.setIcon(R.drawable.icon);
				                 // OK needs no action; an AlertDialog closes by itself when one of
				                 // its buttons is clicked.
				                 builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				                          public void onClick(DialogInterface dialog, int id) {
				                                    return;
				                          }
				                 });
				                 
				                 AlertDialog alert = builder.create();
				                 alert.show();
								}
		         	 });
		 		} else {
		 			but.setEnabled(true);
		 			but.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									// The flag is set before the redraw, so widgets are drawn
									// already in edit mode.
									Globals.setEditmode(Multicon.this, true);
					    			MasterReciver.updateAll(Multicon.this);
					    			finish();
								}
		 				
		         	 });
		 		}
            }
	   }
    }
}
