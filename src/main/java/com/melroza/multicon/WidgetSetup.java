/*
 * Lets the user set a home-screen widget's column and row counts and choose the app for each grid
 * cell. onResume reads the widget id from the launching intent, loads its WidgetSettings into
 * setup, and calls setNumbers, which clamps the sizes and redraws the grid of cell icons. The plus
 * and minus buttons change setup directly and call setNumbers again, and tapping a cell opens
 * SelectApk for that position. A changed size is passed to Globals.saveOneWidget when the user
 * leaves through the Done or More buttons or in onPause. The pickingapk flag decides whether
 * onPause also forces a widget refresh.
 */
package com.melroza.multicon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

public class WidgetSetup extends Activity {
	/**
	 * Replaced in onResume by the intent extra, or by -2 when that extra is absent.
	 */
	private int appWidgetId = -1;
	/**
	 * Shared by the adapter, the size buttons and onPause; onResume loads it, so it is set before
	 * any of them runs.
	 */
	WidgetSettings setup;
	private Button but_addx, but_addy, but_subx, but_suby;
	private EditText edit_x, edit_y;

	/**
	 * Supplies sizeX times sizeY cells. Because the grid's column count is set to sizeX, position
	 * 4 in a 3-column grid is the second cell of the second row.
	 */
	class GridAdapterWidget extends BaseAdapter {

		@Override
		public int getCount() {
			return setup.sizeX * setup.sizeY;
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			if (convertView == null) {
				LayoutInflater li = getLayoutInflater();
				view = li.inflate(R.layout.widgetsetup_item, null);
			} else {
				view = convertView;
			}

			ImageView iv = (ImageView) view.findViewById(R.id.ImageViewItem);
			if (iv != null) {
				// Looks up the stored item for this widget and cell position; when none exists,
				// the cell shows the platform's default app icon.
				OneItem oi = WidgetItem.readData(WidgetSetup.this, appWidgetId,
						position);

				if (oi == null) {
					iv.setImageDrawable(getResources().getDrawable(
							android.R.drawable.sym_def_app_icon));
				} else {
					iv.setImageBitmap(oi.bitmap);
				}
			}

			return view;
		}

	}

	GridAdapterWidget gadd = null;

	/**
	 * Each button moves one size by one step; setNumbers then pulls the value back into range, so
	 * no bounds check is needed here.
	 */
	View.OnClickListener clicklistner = new View.OnClickListener() {
		public void onClick(View v) {

			switch (v.getId()) {
			default:
				break;

			case R.id.ButtonSubCol:
				setup.sizeX -= 1;
				setNumbers();
				break;

			case R.id.ButtonAddCol:
				setup.sizeX += 1;
				setNumbers();
				break;

			case R.id.ButtonSubRow:
				setup.sizeY -= 1;
				setNumbers();
				break;

			case R.id.ButtonAddRow:
				setup.sizeY += 1;
				setNumbers();
				break;
			}
		}
	};

	/**
	 * Clamps sizeX to 1..3 and sizeY to 1..12, the ranges WidgetSettings.getView has layouts for,
	 * and disables a button once its limit is reached. A stored "5|2" therefore becomes 3 by 2
	 * here, which then differs from the saved value and is written back when the screen is left.
	 */
	private void setNumbers() {
		if (setup.sizeX <= 1) {
			setup.sizeX = 1;
			but_subx.setEnabled(false);
		} else {
			but_subx.setEnabled(true);
		}

		if (setup.sizeY <= 1) {
			setup.sizeY = 1;
			but_suby.setEnabled(false);
		} else {
			but_suby.setEnabled(true);
		}

		if (setup.sizeX >= 3) {
			setup.sizeX = 3;
			but_addx.setEnabled(false);
		} else {
			but_addx.setEnabled(true);
		}

		if (setup.sizeY >= 12) {
			setup.sizeY = 12;
			but_addy.setEnabled(false);
		} else {
			but_addy.setEnabled(true);
		}

		edit_x.setText(String.valueOf(setup.sizeX));
		edit_y.setText(String.valueOf(setup.sizeY));

		GridView gv = (GridView) findViewById(R.id.GridViewWidget);
		if (gv != null) {
			// The column count is set before the adapter is attached or refreshed, so the cells
			// wrap into rows of sizeX.
			gv.setNumColumns(setup.sizeX);

			if (gadd == null) {
				gadd = new GridAdapterWidget();
				gv.setAdapter(gadd);
			} else {
				gadd.notifyDataSetChanged();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.widgetsetup, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item != null) {
			if (item.getItemId() == R.id.menuitem_clearcache) {
				// Clearing removes every key in the PREFSAPK preferences file.
				SharedPreferences.Editor pref = getSharedPreferences(
						Globals.PREFSAPK, MODE_PRIVATE).edit();

				if (pref != null) {
					pref.clear();
					pref.commit();
					Toast.makeText(WidgetSetup.this,
							"Application cache cleared", Toast.LENGTH_SHORT)
							.show();
				} else {
					Toast.makeText(WidgetSetup.this,
							"Error clearing application cache",
							Toast.LENGTH_SHORT).show();
				}
				return true;
			}

			if (item.getItemId() == R.id.menuitem_about) {
				Intent intent = new Intent(this, About.class);
				startActivity(intent);
				return true;
			}

			if (item.getItemId() == R.id.menuitem_donate) {
				Intent intent = new Intent(this, Donate.class);
				startActivity(intent);
				return true;
			}

			if (item.getItemId() == R.id.menuitem_help) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.faq);
				builder.setCancelable(true);
				builder.setTitle(R.string.app_name);
				builder.setIcon(R.drawable.icon);
				builder.setPositiveButton("Ok",
						new DialogInterface.OnClickListener() {
							public void onClick(
									final DialogInterface dialog,
									final int id) {
							}
						});
				builder.show();
				return true;
			}
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.widgetsetup);

		Button but_1 = (Button) findViewById(R.id.ButtonDone);
		Button but_2 = (Button) findViewById(R.id.ButtonMore);

		but_1.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// See if user changed the setup (and not only edit
				// mode)
				WidgetSettings setuporg = Globals.loadOneWidget(
						WidgetSetup.this, appWidgetId);
				if (setup.sizeX != setuporg.sizeX
						|| setup.sizeY != setuporg.sizeY) {
					// Yes, save now
					Globals.saveOneWidget(WidgetSetup.this, appWidgetId, setup);
				}

				// If edit mode was on, Done switches it off and redraws every widget; otherwise
				// only this widget is forced to update.
				if (Globals.getEditmode(WidgetSetup.this)) {
					Globals.setEditmode(WidgetSetup.this, false);
					MasterReciver.updateAll(WidgetSetup.this);
				} else {
					Globals.forceUpdate(WidgetSetup.this, appWidgetId);
				}

				// Set before finishing so that the onPause which follows skips its own forced
				// update. The size was already saved above, so onPause finds no change anyway.
				pickingapk = true;
				WidgetSetup.this.finish();

			}
		});

		but_2.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// See if user changed the setup (and not only edit
				// mode)
				WidgetSettings setuporg = Globals.loadOneWidget(
						WidgetSetup.this, appWidgetId);
				if (setup.sizeX != setuporg.sizeX
						|| setup.sizeY != setuporg.sizeY) {
					// Yes, save now
					Globals.saveOneWidget(WidgetSetup.this, appWidgetId, setup);
				}

				// Mirrors the Done button: it turns edit mode on and redraws all widgets, or only
				// refreshes this widget when edit mode was already on.
				if (Globals.getEditmode(WidgetSetup.this) == false) {
					Globals.setEditmode(WidgetSetup.this, true);
					MasterReciver.updateAll(WidgetSetup.this);
				} else {
					Globals.forceUpdate(WidgetSetup.this, appWidgetId);
				}

				pickingapk = true;
				WidgetSetup.this.finish();
			}
		});

		GridView gv = (GridView) findViewById(R.id.GridViewWidget);
		if (gv != null) {
			gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {
					Context context = WidgetSetup.this;

					Intent intent = new Intent(context, SelectApk.class);
					// Make the intent unique, this includes position too
					intent.setData(Uri.parse(String.valueOf(appWidgetId)
							+ String.valueOf(position)));
					intent.putExtra(
							context.getPackageName() + Globals.EXTRA_WIDGET_ID,
							appWidgetId);
					intent.putExtra(context.getPackageName() + Globals.EXTRA_WIDGET_POS,
							position);

					startActivity(intent);
					// Marks the coming onPause as caused by opening the picker, so a changed size
					// is saved there without forcing a widget refresh.
					pickingapk = true;
				}

			});
		}
	}

	/**
	 * True while leaving for SelectApk or through the Done and More buttons; onResume resets it.
	 */
	private boolean pickingapk = false;

	@Override
	protected void onPause() {
		// Saves a changed size whenever the screen is left. It forces this widget to redraw only
		// when the user left some other way than the buttons or the picker.
		WidgetSettings setuporg = Globals.loadOneWidget(WidgetSetup.this,
				appWidgetId);
		if (setup.sizeX != setuporg.sizeX || setup.sizeY != setuporg.sizeY) {
			// Yes, save now
			Globals.saveOneWidget(WidgetSetup.this, appWidgetId, setup);
			if (!pickingapk)
				Globals.forceUpdate(WidgetSetup.this, appWidgetId);
		}

		super.onPause();
	}

	@Override
	protected void onResume() {
		// Everything is read again on each resume, so returning from SelectApk reloads the
		// settings and redraws the cell icons.
		pickingapk = false;
		Intent intent = getIntent();

		if (intent == null) {
			Toast.makeText(WidgetSetup.this, "Edit error!", Toast.LENGTH_SHORT)
					.show();
			finish();
		}

		appWidgetId = intent.getIntExtra(getPackageName() + Globals.EXTRA_WIDGET_ID,
				-2);

		setup = Globals.loadOneWidget(WidgetSetup.this, appWidgetId);

		// The buttons and fields must be found before setNumbers runs, because it enables,
		// disables and fills them.
		but_subx = (Button) findViewById(R.id.ButtonSubCol);
		but_addx = (Button) findViewById(R.id.ButtonAddCol);
		but_suby = (Button) findViewById(R.id.ButtonSubRow);
		but_addy = (Button) findViewById(R.id.ButtonAddRow);
		edit_x = (EditText) findViewById(R.id.EditTextCols);
		edit_y = (EditText) findViewById(R.id.EditTextRows);

		but_subx.setOnClickListener(clicklistner);
		but_suby.setOnClickListener(clicklistner);
		but_addx.setOnClickListener(clicklistner);
		but_addy.setOnClickListener(clicklistner);

		setNumbers();

		super.onResume();
	}
}
