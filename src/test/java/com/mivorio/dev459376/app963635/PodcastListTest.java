package com.mivorio.dev459376.app963635;

import static com.mivorio.dev459376.app963635.PodcastTestRig.P;
import static com.mivorio.dev459376.app963635.PodcastTestRig.X;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The podcast's episode list, with its feed, player and cache. */
@RunWith(RobolectricTestRunner.class)
public class PodcastListTest
{
	private PodcastTestRig rig;
	private ActivityController<Podcast_1580908184_2be5638071> controller;
	private Podcast_1580908184_2be5638071 screen;
	private RecyclerView list;

	@Before
	public void setUp() throws Exception
	{
		rig = new PodcastTestRig();
	}

	@After
	public void tearDown()
	{
		rig.close();
	}

	private void open() throws InterruptedException
	{
		controller = Robolectric.buildActivity(Podcast_1580908184_2be5638071.class).setup();
		screen = controller.get();
		list = (RecyclerView) screen.findViewById(R.id.recycler);
		rig.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == rig.episodes && list.getChildCount() > 0);
	}

	private View row(int position)
	{
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private String rowText(int position, int id)
	{
		return ((TextView) row(position).findViewById(id)).getText().toString();
	}

	@Test
	public void showsTheFeedsEpisodesKeepsTheScrollPositionAndRefreshes() throws Exception
	{
		rig.episodes = 40;
		open();
		assertEquals("Episode 1", rowText(0, R.id.row_title));
		list.scrollToPosition(30);
		rig.until(() -> list.findViewHolderForAdapterPosition(30) != null);
		int top = ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
		assertTrue(top > 0);
		controller.pause().stop().destroy();

		// Opened again: the saved list comes back at the same place
		open();
		assertEquals(top, ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition());

		// Refresh fetches the feed again, with the spinner until the new list is in
		rig.episodes = 41;
		Menu menu = PodcastTestRig.optionsMenu(screen);
		screen.onOptionsItemSelected(menu.findItem(R.id.refresh));
		assertNotNull(menu.findItem(R.id.refresh).getActionView());
		rig.until(() -> list.getAdapter().getItemCount() == 41);
		assertNull(menu.findItem(R.id.refresh).getActionView());
	}
}
