/*
 * Lets the user choose what one widget slot shows: a launcher app, a shortcut from a
 * shortcut-providing activity, or one of the built-in functions. The widget id, the slot position
 * and the starting tab come from intent extras. Each tab switch runs loadGrid, which starts a
 * GridLoader; the loader fills pkgAppsList or others on a worker thread, then attaches an adapter
 * and a click listener. A click saves the choice through WidgetItem.saveOneItem, forces a widget
 * update and finishes the activity. A shortcut pick first runs the provider's creation activity
 * and saves in onActivityResult. App icons load per row through BitmapDownloaderTask, and the
 * ImageView tag records which task owns the row.
 */
package com.melroza.multicon;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SelectApk extends Activity {

	/**
	 * Static, so it is shared by every instance; it is the placeholder shown while an icon loads
	 * and the result of a BitmapDownloaderTask that lacks input.
	 */
	private static Drawable deficon = null;
	
	/**
	 * Holds the apps or the shortcuts, whichever tab loaded last; it is filled on the loader's
	 * worker thread and read on the UI thread by GridAdapterApps and the click listeners.
	 */
	private List<MyResolveInfo> pkgAppsList  = new ArrayList<MyResolveInfo>();
	private List<Other> others = new ArrayList<Other>();

	/**
	 * Both stay -1 when the activity has no intent, and become -2 when the intent lacks the extra.
	 */
	private int wid_id = -1; 
	private int wid_pos = -1;

	/**
	 * These codes travel both as the GridLoader parameter and as the ".show" intent extra.
	 */
	private static final int SHOW_APPS = 0;
	private static final int SHOW_CUTS = 1;
	private static final int SHOW_OTHER = 2;
	/**
	 * Request code for the shortcut-creation activity, matched in onActivityResult.
	 */
	private static final int CALLBACK_CUT = 1;
	
	private int showwhat = SHOW_APPS;

	/**
	 * Stays null when the BluetoothFix constructor throws, and then the functions tab leaves out
	 * the Bluetooth entry.
	 */
	private BluetoothFix bf = null;

	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent i = getIntent();
        if (i != null) {
        	wid_id = i.getIntExtra(getPackageName() + Globals.EXTRA_WIDGET_ID, -2);
        	wid_pos = i.getIntExtra(getPackageName() + Globals.EXTRA_WIDGET_POS, -2);
        	// The tab key is the package name plus the class name plus ".show", the same key
        	// loadGrid writes.
        	showwhat = i.getIntExtra(getPackageName() + SelectApk.class.getName() + ".show", SHOW_APPS);
        }
        setContentView(R.layout.selectapk);
		// A construction failure is only logged, so the activity still opens without Bluetooth
		// support.
		try {
			bf = new BluetoothFix(this);
		} catch (Exception e) {
			Log.e("h9k","No bluetooth");
		}
		// The icon is loaded only while the static is still null, so later instances reuse the
		// first drawable.
		if (deficon == null) {
            deficon = getResources().getDrawable(android.R.drawable.sym_def_app_icon);
		}
        ((Button) findViewById(R.id.ButtonApps)).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				loadGrid(SHOW_APPS);
			}
        });
        ((Button) findViewById(R.id.ButtonCuts)).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				loadGrid(SHOW_CUTS);
			}
        	
        });
        ((Button) findViewById(R.id.ButtonOther)).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				loadGrid(SHOW_OTHER);
			}
        	
        });
        loadGrid(showwhat);
    }
    
    /**
     * Only an OK result for CALLBACK_CUT is handled; a cancelled shortcut creation or any other
     * request leaves the activity open on its current list.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if ((requestCode == CALLBACK_CUT) && (resultCode == RESULT_OK)) {
			// Each missing piece (the intent, its extras, the shortcut intent) shows a toast and
			// returns without saving, so the user can pick again.
			if (data == null) {
	        	Toast.makeText(this, getString(R.string.app_name) + " No data.", Toast.LENGTH_SHORT).show();
				return;
			}
			Bundle b = data.getExtras();
			if (b == null) {
				Toast.makeText(this, getString(R.string.app_name) + " Empty data.", Toast.LENGTH_SHORT).show();
				return;
			}
			// The shortcut intent is only checked for presence; saveOneItem receives the whole
			// extras bundle, with package and class null.
			Intent ret = (Intent) b.get(Intent.EXTRA_SHORTCUT_INTENT);
			if (ret == null) {
	        	Toast.makeText(this, getString(R.string.app_name) + " Empty shortcut.", Toast.LENGTH_SHORT).show();
				return;
			}
			// The widget id and position are read again from the intent, with the same keys and
			// defaults as onCreate, before the save.
			Intent i = getIntent();
			if (i != null) {
				wid_id = i.getIntExtra(getPackageName() + Globals.EXTRA_WIDGET_ID, -2);
				wid_pos = i.getIntExtra(getPackageName() + Globals.EXTRA_WIDGET_POS, -2);
			}
			WidgetItem.saveOneItem(this, wid_id, wid_pos, null, null, b);
			Globals.forceUpdate(this, wid_id);
			finish();
		}
	}
    
    /**
     * Puts the screen into its loading state and starts a GridLoader for tab w. All three tab
     * buttons stay disabled until onPostExecute enables the two tabs not shown; when the loader
     * returns false they stay disabled and the list stays hidden.
     */
    private void loadGrid(int w) {
		Intent i = getIntent();
		if (i != null) {
			// Records the tab in the intent under the key onCreate reads.
			i.putExtra(getPackageName() + SelectApk.class.getName() + ".show", w);
		}
		ListView listview = (ListView) findViewById(R.id.ListView01);
		listview.setVisibility(View.INVISIBLE);
		ProgressBar pb = (ProgressBar) findViewById(R.id.ProgressBar02);
		pb.setProgress(0);
		// Resets the bar to 0 of 1 until the loader's progress updates set the real maximum.
		pb.setMax(1);
        ((Button) findViewById(R.id.ButtonApps)).setEnabled(false);
        ((Button) findViewById(R.id.ButtonCuts)).setEnabled(false);
        ((Button) findViewById(R.id.ButtonOther)).setEnabled(false);
		// A no-op listener replaces the previous tab's listener, so taps made while loading do
		// nothing.
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			}
		});
        // Cleared on the UI thread before the loader refills it in the background, with no adapter
        // left on the list to read it meanwhile.
        listview.setAdapter(null);
        pkgAppsList.clear();
        GridLoader gl = new GridLoader();
        gl.execute(w);
    }

	/**
	 * Orders entries by display name, ignoring case; for example "alarm" sorts before "Browser".
	 */
	class MyResolveInfoSorter implements Comparator<MyResolveInfo> {

		@Override
		public int compare(MyResolveInfo object1, MyResolveInfo object2) {
			return object1.namnet.compareToIgnoreCase(object2.namnet);
		}
		
	}
	
	/**
	 * Pairs a ResolveInfo with the name shown in the list: its label, or the activity class name
	 * when the label is null.
	 */
	class MyResolveInfo {
		ResolveInfo ri;
		String namnet;
		public MyResolveInfo(ResolveInfo r, PackageManager p) {
			ri = r;
			CharSequence cs = r.loadLabel(p);
			if (cs != null) {
				namnet = cs.toString();
			} else {
				namnet = r.activityInfo.name;
			}
		}
		/**
		 * Variant used for the apps tab that caches names in preferences under
		 * packageName@activityName. A cache hit skips loadLabel; a miss resolves the name and
		 * writes it, so later loads show the stored name even if the label changes afterwards.
		 */
		public MyResolveInfo(SharedPreferences pref, ResolveInfo r, PackageManager p) {
			ri = r;
			String cachename = r.activityInfo.packageName + "@" + r.activityInfo.name; 
			if (pref != null) {
				namnet = pref.getString(cachename, null);
			}
			if (namnet == null) {
				CharSequence cs = r.loadLabel(p);
				if (cs != null) {
					namnet = cs.toString();
				} else {
					namnet = r.activityInfo.name;
				}
				if (pref != null) {
					SharedPreferences.Editor editor = pref.edit();
					if (editor != null) {
						editor.putString(cachename, namnet);
						// commit writes synchronously; this runs on the loader's worker thread,
						// once for each name not yet cached.
						editor.commit();
					}
				}
			}
		}
	}
	
	/**
	 * Rows for the functions tab, showing each Other's name, description and icon bitmap from the
	 * selectapk_item2 layout.
	 */
	class GridAdapterOther extends BaseAdapter {
		@Override
		public int getCount() {
			return others.size();
		}
		@Override
		public Object getItem(int arg0) {
			return null;
		}
		@Override
		public long getItemId(int position) {
			return 0;
		}
		@Override
		public View getView(int pos, View convertView, ViewGroup par) {
			View v;
			// A recycled row is reused; a new row is inflated only when the list passes none.
			if (convertView == null) {
				v = getLayoutInflater().inflate(R.layout.selectapk_item2, null);
			} else {
				v = convertView;
			}
			// A position outside the list returns the row unfilled.
			if (others == null) return v;
			if (others.size() <= pos) return v;
			if (pos < 0) return v;
			TextView tv = (TextView) v.findViewById(R.id.TextView01);
			TextView tv2 = (TextView) v.findViewById(R.id.TextView02);
			ImageView iv = (ImageView) v.findViewById(R.id.ImageView01);
			Other ri = others.get(pos);
			if (tv != null) tv.setText(ri.name);
			if (tv2 != null) tv2.setText(ri.info);
			if (iv != null) {
				iv.setImageBitmap(ri.bitmap);
			}
			return v;
		}
	}
	
	/**
	 * One built-in function. apk holds the function code from WidgetItem, which the click listener
	 * saves in the package slot; the icon is loaded once, at construction on the loader thread.
	 */
	class Other {
		private Context context;
		public String name = "";
		public String info = "";
		public String apk;
		public Bitmap bitmap;
		public Other(Context c, String n, String fakeapk, String extrainfo) {
			name = n;
			context = c;
			apk = fakeapk;
			info = extrainfo;
			bitmap = WidgetItem.loadFunctionIcon(context, fakeapk, false, false);
		}
	}
	
	/**
	 * Shared by the apps and shortcuts tabs, since both fill pkgAppsList. Icons are not kept; each
	 * getView asks download for one.
	 */
	class GridAdapterApps extends BaseAdapter {

		private PackageManager pm;

		public GridAdapterApps(PackageManager p) {
			pm = p;
		}

		@Override
		public int getCount() {
			if (pkgAppsList == null) {
				return 0;
			} else {
				return pkgAppsList.size();
			}
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup par) {
			View v;
			if (convertView == null) {
				v = getLayoutInflater().inflate(R.layout.selectapk_item, null);
			} else {
				v = convertView;
			}
			if (pkgAppsList == null) return v;
			if (pkgAppsList.size() <= pos) return v;
			if (pos < 0) return v;
			TextView tv = (TextView) v.findViewById(R.id.TextView01);
			ImageView iv = (ImageView) v.findViewById(R.id.ImageView01);
			MyResolveInfo riri = pkgAppsList.get(pos);
			if (tv != null) tv.setText(riri.namnet);
			if (iv != null) {
				// download shows the default icon at once and replaces it when its task finishes,
				// unless the row has been rebound to another entry meanwhile.
				download(iv, riri.ri, pm);
			}
			return v;
		}
		
	}

	
	/**
	 * One load per loadGrid call. doInBackground fills the list on a worker thread and writes
	 * progmax and prognow, which onProgressUpdate reads on the UI thread; onPostExecute attaches
	 * the adapter and listener for the tab in what.
	 */
	class GridLoader extends AsyncTask<Integer, Void, Boolean> {

		int what = -1;

		private int progmax = 1;
		private int prognow = 0;
		private ProgressBar pb = null;
		/**
		 * Start time taken in onPreExecute, used to hold back the progress panel.
		 */
		private long runtid = 0;
		

		@Override
		protected Boolean doInBackground(Integer... params) {
			// Returning false skips all of onPostExecute's work, so the list stays hidden.
			if (params == null) return false;
			if (params.length == 0) return false;
			what = params[0];
			PackageManager pm = getPackageManager();
			if (pm == null) return false;
			publishProgress();
			if (what == SHOW_APPS) {
				Log.d("h9k", "Listloader thread, loading apps");
				long starttid = SystemClock.elapsedRealtime();
				Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
				mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				List<ResolveInfo> pkgAppsList_org = pm.queryIntentActivities(mainIntent, 0);
				Log.d("h9k", "Got applist: " + (SystemClock.elapsedRealtime() - starttid) + " ms");
				starttid = SystemClock.elapsedRealtime();
				int si = pkgAppsList_org.size();
				// prognow runs from 0 to si - 1, so the bar stops one short of full; with 40 apps
				// the last update shows 39 of 40.
				progmax = si;
				SharedPreferences pref = getSharedPreferences(Globals.PREFSAPK, Context.MODE_PRIVATE);
				for (int i = 0; i < si; ++i) {
					prognow = i;
					publishProgress();
					pkgAppsList.add(new MyResolveInfo(pref, pkgAppsList_org.get(i), pm));
				}
				Log.d("h9k", "Resolved names: " + (SystemClock.elapsedRealtime() - starttid) + " ms");
				starttid = SystemClock.elapsedRealtime();
				// Sorting happens before onPostExecute attaches the adapter, so the list never
				// shows the unsorted order.
				Collections.sort(pkgAppsList, new MyResolveInfoSorter());
				Log.d("h9k", "Sorted names: " + (SystemClock.elapsedRealtime() - starttid) + " ms");
				return true;
			}
			if (what == SHOW_CUTS) {
				Log.d("h9k", "Listloader thread, loading shortcuts");
				Intent mainIntent = new Intent(Intent.ACTION_CREATE_SHORTCUT, null);
				// Shortcut entries use the uncached name constructor.
				List<ResolveInfo> pkgAppsList_org = pm.queryIntentActivities(mainIntent, PackageManager.GET_INTENT_FILTERS | PackageManager.GET_RESOLVED_FILTER);
				int si = pkgAppsList_org.size();
				progmax = si;
				for (int i = 0; i < si; ++i) {
					prognow = i;
					publishProgress();
					pkgAppsList.add(new MyResolveInfo(pkgAppsList_org.get(i), pm));
				}
				Collections.sort(pkgAppsList, new MyResolveInfoSorter());
				return true;
			}
			if (what == SHOW_OTHER) {
				Log.d("h9k", "Listloader thread, loading others");
				// others is cleared here on the worker thread; loadGrid has already removed the
				// adapter that reads it.
				others.clear();
				others.add(new Other(SelectApk.this, WidgetItem.FUNCTIONS_NAME_EDIT, WidgetItem.FUNCTIONS_EDIT, WidgetItem.FUNCTIONS_DESC_EDIT));
				others.add(new Other(SelectApk.this, WidgetItem.FUNCTIONS_NAME_BLANK, WidgetItem.FUNCTIONS_BLANK, WidgetItem.FUNCTIONS_DESC_BLANK));
				others.add(new Other(SelectApk.this, WidgetItem.FUNCTIONS_NAME_PLANE, WidgetItem.FUNCTIONS_PLANE, WidgetItem.FUNCTIONS_DESC_PLANE));
				others.add(new Other(SelectApk.this, WidgetItem.FUNCTIONS_NAME_SYNC, WidgetItem.FUNCTIONS_SYNC, WidgetItem.FUNCTIONS_DESC_SYNC));
				// The Bluetooth entry is added only when BluetoothFix was built and exposes a
				// control, so the tab shows eight or nine functions.
				if ((bf != null) && (bf.mBluetoothControl != null))
					others.add(new Other(SelectApk.this, WidgetItem.FUNCTIONS_NAME_BLUETOOTH, WidgetItem.FUNCTIONS_BLUETOOTH, WidgetItem.FUNCTIONS_DESC_BLUETOOTH));
				others.add(new Other(SelectApk.this, WidgetItem.FUNCTIONS_NAME_LIGHT, WidgetItem.FUNCTIONS_LIGHT, WidgetItem.FUNCTIONS_DESC_LIGHT));
				others.add(new Other(SelectApk.this, WidgetItem.FUNCTIONS_NAME_MNET, WidgetItem.FUNCTIONS_MNET, WidgetItem.FUNCTIONS_DESC_MNET));
				others.add(new Other(SelectApk.this, WidgetItem.FUNCTIONS_NAME_RINGER, WidgetItem.FUNCTIONS_RINGER, WidgetItem.FUNCTIONS_DESC_RINGER));
				others.add(new Other(SelectApk.this, WidgetItem.FUNCTIONS_NAME_WIFI, WidgetItem.FUNCTIONS_WIFI, WidgetItem.FUNCTIONS_DESC_WIFI));
				return true;
			}
			// Any tab code other than the three known ones is logged and fails the load.
			Log.e("h9k", "Listloader thread, unknown type: " + what);
			return false;
		}
		
		/**
		 * For the first second after onPreExecute the progress panel stays hidden. The first later
		 * update that finds the bar caches it in pb and shows the panel; after that, updates only
		 * set max and progress, and loads under a second never show the panel.
		 */
		protected void onProgressUpdate(Void... values) {
			if (pb != null) {
				pb.setMax(progmax);
				pb.setProgress(prognow);
			} else {
				// For example, with runtid 5000, an update at 5400 does nothing, and one at 6200
				// shows the panel.
				if (SystemClock.elapsedRealtime() - runtid > 1000) {
					pb = (ProgressBar) findViewById(R.id.ProgressBar02);
					if (pb != null) {
						pb.setMax(progmax);
						pb.setProgress(prognow);
					}
					((LinearLayout) findViewById(R.id.LinearLayout02)).setVisibility(View.VISIBLE);
				}
			}
			super.onProgressUpdate(values);
		};
		
		protected void onPostExecute(Boolean result) {
			// result is unboxed here; doInBackground returns only true or false, never null.
			if (result == true) {
				LinearLayout ll = (LinearLayout) findViewById(R.id.LinearLayout02);
				ListView listview = (ListView) findViewById(R.id.ListView01);
				PackageManager pm = getPackageManager();
				// Each tab branch enables the two other tab buttons and leaves the current one
				// disabled.
				if (what == SHOW_APPS) {
			        ((Button) findViewById(R.id.ButtonApps)).setEnabled(false);
			        ((Button) findViewById(R.id.ButtonCuts)).setEnabled(true);
			        ((Button) findViewById(R.id.ButtonOther)).setEnabled(true);
					listview.setAdapter(new GridAdapterApps(pm));
					listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
						@Override
						public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
							// position indexes pkgAppsList directly, matching the adapter's order,
							// since getItem returns null.
							MyResolveInfo riri = pkgAppsList.get(position);
							// An app is saved as package and activity class, with no bundle.
							WidgetItem.saveOneItem(SelectApk.this, wid_id, wid_pos, riri.ri.activityInfo.packageName, riri.ri.activityInfo.name, null);
							Globals.forceUpdate(SelectApk.this, wid_id);
							finish();
						}
					});
				}
				if (what == SHOW_OTHER) {
					listview.setAdapter(new GridAdapterOther());
			        ((Button) findViewById(R.id.ButtonApps)).setEnabled(true);
			        ((Button) findViewById(R.id.ButtonCuts)).setEnabled(true);
			        ((Button) findViewById(R.id.ButtonOther)).setEnabled(false);
					listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
						@Override
						public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
							Other ri = others.get(position);
							// A function is saved with its code in the package slot, and class and
							// bundle null.
							WidgetItem.saveOneItem(SelectApk.this, wid_id, wid_pos, ri.apk, null, null);
							Globals.forceUpdate(SelectApk.this, wid_id);
							finish();
						}
					});
				}
				if (what == SHOW_CUTS) {
			        ((Button) findViewById(R.id.ButtonApps)).setEnabled(true);
			        ((Button) findViewById(R.id.ButtonCuts)).setEnabled(false);
			        ((Button) findViewById(R.id.ButtonOther)).setEnabled(true);
					listview.setAdapter(new GridAdapterApps(pm));
					listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
						@Override
						public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
							// A shortcut tap saves nothing yet; it starts the provider's creation
							// activity by explicit component, and onActivityResult saves what it
							// returns.
							MyResolveInfo riri = pkgAppsList.get(position);
							Intent intent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
							intent.setFlags(0);
							ComponentName name = new ComponentName(riri.ri.activityInfo.packageName, riri.ri.activityInfo.name);
							intent.setComponent(name);
							startActivityForResult(intent, CALLBACK_CUT);
						}
					});
				}
				// The panel is hidden and the list shown only on success.
				ll.setVisibility(View.INVISIBLE);
				listview.setVisibility(View.VISIBLE);
			}
			super.onPostExecute(result);
		}
		
		@Override
		protected void onPreExecute() {
			((LinearLayout) findViewById(R.id.LinearLayout02)).setVisibility(View.INVISIBLE);
			runtid = SystemClock.elapsedRealtime();
			super.onPreExecute();
		}

	}

	
	/**
	 * Loads the icon for the list item async.
	 * Handles duplicate views.
	 * @param imageView
	 * @param ri
	 * @param p
	 */
	public void download(ImageView imageView, ResolveInfo ri, PackageManager p) {
		// If the row already has a task for this same ResolveInfo, nothing restarts; otherwise the
		// row is tagged with a new task, shows the default icon and the task starts.
		if (cancelPotentialDownload(imageView, ri)) {
			BitmapDownloaderTask task = new BitmapDownloaderTask(imageView, p);
			DownloadedDrawable downloadedDrawable = new DownloadedDrawable(task);
			// The tag is set before execute, so the task's onPostExecute finds itself as the row's
			// owner.
			imageView.setTag(downloadedDrawable);
			imageView.setImageDrawable(deficon);
			task.execute(ri);
		}
	}
	
	// DownloadedDrawable
	// Tracks the view and its task and updates if needed.
	class DownloadedDrawable {
	    /**
	     * A weak reference keeps the tag from holding a finished task; once it is collected,
	     * getBitmapDownloaderTask returns null and the row counts as free.
	     */
	    private final WeakReference<BitmapDownloaderTask> bitmapDownloaderTaskReference;

	    public DownloadedDrawable(BitmapDownloaderTask bitmapDownloaderTask) {
	        bitmapDownloaderTaskReference = new WeakReference<BitmapDownloaderTask>(bitmapDownloaderTask);
	    }

	    public BitmapDownloaderTask getBitmapDownloaderTask() {
	        return bitmapDownloaderTaskReference.get();
	    }
	}
	/**
	 * Returns true if the current download has been canceled or if there
	 * was no download in progress on this image view. Returns false if the 
	 * download in progress deals with the same ResolveInfo. The download is not
	 * stopped in that case.
	 */
	private static boolean cancelPotentialDownload(ImageView imageView, ResolveInfo ri) {
		BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);
	
		if (bitmapDownloaderTask != null) {
			ResolveInfo ri2 = bitmapDownloaderTask.ri;
			// The check compares references, not contents. ri2 is null until the task's
			// doInBackground has set it, so a task still queued is cancelled even when it is for
			// the same entry.
			if ((ri2 == null) || (ri2 != ri)) {
				bitmapDownloaderTask.cancel(true);
			} else {
				// The same icon is already being loaded.
				return false;
			}
		}
		return true;
	}
	
	/**
	 * @param imageView Any imageView 
	 * @return Retrieve the currently active download task (if any) associated with this imageView. 
	 * null if there is no such task.
	 */
	private static BitmapDownloaderTask getBitmapDownloaderTask(ImageView imageView) {
		if (imageView != null) {
			// Relies on the tag being a DownloadedDrawable or null; any other tag would throw
			// ClassCastException.
			DownloadedDrawable dtask = (DownloadedDrawable) imageView.getTag();
			if (dtask != null) {
				return dtask.getBitmapDownloaderTask();
			}
		}
		return null;
	}

	
	class BitmapDownloaderTask extends AsyncTask<ResolveInfo, Void, Drawable> {
		public ResolveInfo ri = null;
	    private final WeakReference<ImageView> imageViewReference;
		private PackageManager pm;

	    public BitmapDownloaderTask(ImageView imageView, PackageManager p) {
			pm = p;
	        imageViewReference = new WeakReference<ImageView>(imageView);
	    }

	    @Override
	    protected Drawable doInBackground(ResolveInfo... params) {
			// Missing arguments or package manager yield the default icon instead of a load.
			if (params == null) return deficon;
			if (params.length == 0) return deficon;
			if (pm == null) return deficon;
			// ri is set here, on the worker thread, and cancelPotentialDownload compares it
			// against the row's next entry.
			ri = params[0];
			return ri.loadIcon(pm);
	    }

	    @Override
	    // Once the image is downloaded, associates it to the imageView
	    protected void onPostExecute(Drawable bitmap) {
	        if (isCancelled()) {
	            bitmap = null;
	        }

	        if (imageViewReference != null) {
	            ImageView imageView = imageViewReference.get();
	            if (imageView != null) {
		            BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);
			        // Change bitmap only if this process is still associated with it
		            if (this == bitmapDownloaderTask) {
		                imageView.setImageDrawable(bitmap);
		            }
	            }
	        }
	    }
	}
	
}
