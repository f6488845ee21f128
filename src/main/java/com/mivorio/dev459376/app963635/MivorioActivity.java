/*
 * Gives every screen subclass the same drawer frame: onCreate installs the drawer layout, lets the
 * subclass inflate its own layout into the content frame through the overridden
 * setContentView(int), fills the drawer list, and then picks drawer toggle or Up from the
 * subclass's answers. onPostCreate syncs the toggle and reports the theme's toolbar colours, and a
 * delayed callback posted in onCreate is cancelled in onDestroy.
 */
package com.mivorio.dev459376.app963635;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Base of every screen. The screen's layout (the setContentView() hook) goes into the content
 * part of a DrawerLayout whose drawer lists the top-level screens. A top-level screen whose
 * parents are reachable gets the drawer toggle in the action bar; a detail screen gets Up, which
 * finishes it.
 */
public abstract class MivorioActivity extends AppCompatActivity {

	/** How long after the start onDelayedAdLoad() is called. */
	private static final long AD_LOAD_DELAY_MS = 2000L;

	private DrawerLayout drawerLayout;
	private ActionBarDrawerToggle drawerToggle;
	/**
	 * Created while the activity is built on the main thread, so delayedAdLoad runs on that
	 * thread.
	 */
	private final Handler handler = new Handler();
	private final Runnable delayedAdLoad = new Runnable() {
		@Override
		public void run() {
			onDelayedAdLoad();
		}
	};

	/** Sets the screen's layout with setContentView(int). */
	protected abstract void setContentView();

	/** The top-level screens, by class name relative to the package. */
	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isParentReachable();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isToolbarEnabled();

	/** True when the screen colours the window itself; none of the screens does. */
	protected abstract boolean getHandleCustomWindowColor();

	/** Names of the screen for analytics; no analytics service is attached. */
	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Calls the AppCompat method directly, past this class's override, so the drawer frame
		// becomes the window content before the hook inflates into its content part.
		super.setContentView(R.layout.mivorio_drawer);
		setContentView();

		drawerLayout = (DrawerLayout) findViewById(R.id.mivorio_drawer_layout);
		// classes and the titles below are parallel arrays: row i of the drawer opens classes[i].
		final String[] classes = getResources().getStringArray(R.array.activity_000_classes);
		ListView drawerList = (ListView) findViewById(R.id.mivorio_drawer_list);
		drawerList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.activity_000_titles)));
		drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				drawerLayout.closeDrawers();
				// Tapping the row that AppIndexProvider gives for this screen only closes the
				// drawer instead of starting the screen again.
				if (position != AppIndexProvider.getIndex(MivorioActivity.this)) {
					startActivity(new Intent().setClassName(MivorioActivity.this, getPackageName() + "." + classes[position]));
				}
			}
		});

		ActionBar actionBar = getSupportActionBar();
		if (!isToolbarEnabled()) {
			actionBar.hide();
		}
		if (!isDetailActivity() && isParentReachable()) {
			drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.mivorio_drawer_open, R.string.mivorio_drawer_close);
			drawerLayout.addDrawerListener(drawerToggle);
		} else {
			// Without a toggle the drawer is locked closed, so it cannot be swiped open either.
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}
		// Home shows as the drawer indicator when there is a toggle and as Up on a detail screen;
		// otherwise it is hidden.
		actionBar.setDisplayHomeAsUpEnabled(drawerToggle != null || isDetailActivity());

		// Fires onDelayedAdLoad once, AD_LOAD_DELAY_MS after creation, unless onDestroy removes it
		// first.
		handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
	}

	/** The layout goes into the drawer's content frame. */
	@Override
	public void setContentView(int layoutResID) {
		// Adds the inflated views as children of mivorio_content, so this works only after
		// onCreate has set the drawer layout.
		getLayoutInflater().inflate(layoutResID, (ViewGroup) findViewById(R.id.mivorio_content));
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (drawerToggle != null) {
			// Matches the toggle's indicator to the drawer's open or closed state once that state
			// has been restored.
			drawerToggle.syncState();
		}
		// The bar's colours come from the theme, so they are known once the screen is created.
		int color = ThemeUtils.getThemeColor(this, ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme));
		onToolbarSwatchReady(color, ThemeUtils.getTitleColor(color));
	}

	@Override
	public void onDestroy() {
		// Keeps a pending onDelayedAdLoad from running on a destroyed screen.
		handler.removeCallbacks(delayedAdLoad);
		super.onDestroy();
	}

	public void setToolbarTitle(int titleResId) {
		getSupportActionBar().setTitle(titleResId);
	}

	/**
	 * Called once the action bar's background colour and title colour are known; -1 for a colour
	 * that is not.
	 */
	protected void onToolbarSwatchReady(int color, int textColor) {
	}

	/** Called once, a short while after the screen starts; the screens reload their banner here. */
	public void onDelayedAdLoad() {
	}

	/** The screens' onCreateOptionsMenu(Menu) ends here; show says whether the menu is shown. */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
		// Shown only when both AppCompat's own answer and show are true.
		return super.onCreateOptionsMenu(menu) && show;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// With a drawer, a tap on home toggles it and is consumed here; without one, AppCompat
		// routes home to onSupportNavigateUp.
		if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Up on a detail screen goes back to the screen it was opened from. */
	@Override
	public boolean onSupportNavigateUp() {
		finish();
		return true;
	}

	/** Tells whether the parent screens can be reached. */
	public static class ParentChecker {
		/**
		 * True when a class named in activity.getParentClassNamesArray() loads. style names the
		 * navigation style; the screens always ask for "material", the drawer.
		 */
		public boolean isReachable(MivorioActivity activity, String style) {
			// The first class that loads answers true; an empty array, or one where none load,
			// gives false.
			for (String name : activity.getParentClassNamesArray()) {
				try {
					Class.forName(activity.getPackageName() + "." + name);
					return true;
				} catch (ClassNotFoundException e) {
					// try the next one
				}
			}
			return false;
		}
	}
}
