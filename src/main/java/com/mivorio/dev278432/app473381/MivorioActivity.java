package com.mivorio.dev278432.app473381;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: the subclass's setContentView() hook, the toolbar title and colors, the
 * up navigation to the home screen, the analytics screen name and the delayed ad load.
 */
public abstract class MivorioActivity extends AppCompatActivity {

	/** Sets the screen's layout; called from onCreate before the subclass looks up its views. */
	protected abstract void setContentView();

	protected abstract String[] getParentClassNamesArray();

	protected abstract boolean isParentReachable();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	/** Called once the toolbar's colors are known: the primary color and the accent color. */
	protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
	}

	/** Called after the screen is shown, so ads load without holding up the first frame. */
	public void onDelayedAdLoad() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout comes first, before the action bar and the subclass's views are used.
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			if (isToolbarEnabled()) {
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			} else {
				actionBar.hide();
			}
		}
		// Posting defers the ad load until after onCreate and the first layout pass; a screen that
		// is already finishing by then loads no ads.
		getWindow().getDecorView().post(new Runnable() {
			public void run() {
				if (!isFinishing()) {
					onDelayedAdLoad();
				}
			}
		});
	}

	/** The screen's views are all in place now: hands it the toolbar's colors. */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		TypedArray colors = obtainStyledAttributes(new int[] { R.attr.colorPrimary, R.attr.colorAccent, R.attr.colorPrimaryDark });
		// -1 is opaque white, the color used when the theme lacks the attribute.
		int toolbarColor = colors.getColor(0, -1);
		int accentColor = colors.getColor(1, -1);
		if (getHandleCustomWindowColor()) {
			// Without a dark primary color the status bar takes the toolbar color.
			getWindow().setStatusBarColor(colors.getColor(2, toolbarColor));
		}
		// The colors are read into ints first, so the array can be recycled before the callback.
		colors.recycle();
		onToolbarSwatchReady(toolbarColor, accentColor);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The screen name reads type then title, e.g. "Detail: News".
		Analytics.setScreen(this, getActivityTypeForAnalytics() + ": " + getActivityTitleForAnalytics());
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	/** The subclass has inflated its own items; showShared is kept for the screens' signature. */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showShared) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			// Only the first parent class is used.
			Intent intent = new Intent().setClassName(this, getParentClassNamesArray()[0]);
			// CLEAR_TOP with SINGLE_TOP brings back an open parent instead of stacking a new one;
			// finish then drops this screen.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Tells whether a screen can go up to its parent: a parent class exists and is another screen. */
	static class ParentChecker {
		boolean isReachable(Activity activity, String style) {
			// The activity must be a MivorioActivity, or the cast throws.
			String[] parents = ((MivorioActivity) activity).getParentClassNamesArray();
			// A screen that names itself as its parent has no up navigation.
			if (parents == null || parents.length == 0 || parents[0].equals(activity.getClass().getName())) {
				return false;
			}
			try {
				// The parent must be an Activity class present in the app.
				return Activity.class.isAssignableFrom(Class.forName(parents[0]));
			} catch (ClassNotFoundException e) {
				return false;
			}
		}
	}
}
