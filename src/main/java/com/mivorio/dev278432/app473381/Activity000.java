/*
 * Fills a list from the titles array and, on a tap, starts the activity named at the same position
 * in the sections array. The options menu adds a store item that runs a Market65297 intent. The
 * remaining overrides answer the base class's questions about parent, toolbar, window color and
 * analytics.
 */
package com.mivorio.dev278432.app473381;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home screen: lists the app's sections (activity_000_titles, with their classes in
 * activity_000_sections) and opens the one tapped; its menu opens the store link.
 */
public class Activity000 extends MivorioActivity {

	protected void setContentView() {
		setContentView(R.layout.activity_000_main);
		// Titles and sections must line up by index: tapping position 2 starts sections[2], and a
		// shorter sections array throws on that tap.
		final String[] sections = getResources().getStringArray(R.array.activity_000_sections);
		ListView list = (ListView) findViewById(R.id.sections);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.activity_000_titles)));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Each sections entry must be a full class name within this app's package.
				startActivity(new Intent().setClassName(Activity000.this, sections[position]));
			}
		});
		setToolbarTitle(R.string.app_name);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_000_options_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the market item is handled here; every other item falls through to the base class.
		if (item.getItemId() == R.id.market) {
			new Market65297().runIntent(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
	/**
	 * Static, so one checker is shared by every instance of this screen.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
	/**
	 * A top-level screen with a toolbar and the default window color, reported to analytics as
	 * Home.
	 */
	protected boolean isDetailActivity() { return false; }
	protected boolean isToolbarEnabled() { return true; }
	protected boolean getHandleCustomWindowColor() { return false; }
	protected String getActivityTitleForAnalytics() { return getString(R.string.app_name); }
	protected String getActivityTypeForAnalytics() { return "Home"; }
}
