/*
 * Builds adapter views off-screen under Robolectric. For SimpleMenuAdapter it checks that title
 * and detail text are bound into list rows and that a recycled row is rebound. For SlideAdapter it
 * checks that pages are created inside a container, that the start button reports the page
 * position, and that destroyItem removes the page.
 */
package com.obdavio.commons.adapter;

import static org.junit.Assert.*;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {
	/**
	 * The application context is enough to inflate the platform layouts these adapters use.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void simpleMenuAdapterBuildsRows() {
		List<SimpleMenuAdapter.MenuItem> items = new ArrayList<SimpleMenuAdapter.MenuItem>(Arrays.asList(
				new SimpleMenuAdapter.MenuItem("Devices", "3 online"), new SimpleMenuAdapter.MenuItem("About")));
		SimpleMenuAdapter adapter = new SimpleMenuAdapter(context, items, android.R.layout.simple_list_item_2,
				0, android.R.id.text1, android.R.id.text2, 0);
		// The adapter still reports 2 items after the caller's list is cleared, so it keeps its
		// own copy of the items.
		items.clear();
		assertEquals(2, adapter.getCount());

		// A null convertView makes the adapter inflate a new row.
		View row = adapter.getView(0, null, null);
		TextView detail = (TextView) row.findViewById(android.R.id.text2);
		assertEquals("Devices", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
		assertEquals("3 online", detail.getText().toString());
		assertEquals(View.VISIBLE, detail.getVisibility());

		// a recycled row shows the new item and hides the empty detail
		assertSame(row, adapter.getView(1, row, null));
		assertEquals("About", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
		// The "About" item was made with the one-argument constructor, so it has no detail, and
		// the detail view of the reused row is hidden with GONE.
		assertEquals(View.GONE, detail.getVisibility());
	}

	@Test
	public void slideAdapterBuildsPages() {
		// SparseIntArray keeps its keys sorted, so page positions follow the order of the drawable
		// ids, not the order of insertion. This is why the position is looked up with indexOfKey
		// below.
		SparseIntArray images = new SparseIntArray();
		// A value of 0 marks a page with no start image, as the check at the end of this test
		// relies on.
		images.put(android.R.drawable.ic_menu_info_details, 0);
		images.put(android.R.drawable.ic_menu_add, android.R.drawable.ic_media_play);
		SlideAdapter adapter = new SlideAdapter(context, images, android.R.layout.activity_list_item,
				android.R.id.icon, android.R.id.icon);
		// A one-element array lets the anonymous listener write a result that the test can read
		// afterwards.
		final int[] started = { -1 };
		adapter.setOnStartButtonClickedListener(new SlideAdapter.OnStartButtonClickedListener() {
			@Override
			public void onClicked(int position) {
				started[0] = position;
			}
		});
		assertEquals(2, adapter.getCount());

		FrameLayout pager = new FrameLayout(context);
		int last = images.indexOfKey(android.R.drawable.ic_menu_add);
		Object page = adapter.instantiateItem(pager, last);
		// instantiateItem adds the page to the container as its first child and returns that same
		// view as the key object.
		assertTrue(adapter.isViewFromObject(pager.getChildAt(0), page));
		((View) page).findViewById(android.R.id.icon).performClick();
		assertEquals(last, started[0]);
		adapter.destroyItem(pager, last, page);
		assertEquals(0, pager.getChildCount());

		// a page without a start image hides its button
		View first = (View) adapter.instantiateItem(pager, 1 - last);
		// The button is INVISIBLE rather than GONE, so it keeps its place in the layout.
		assertEquals(View.INVISIBLE, first.findViewById(android.R.id.icon).getVisibility());
	}
}
