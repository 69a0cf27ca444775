package com.elvovel;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 8, jobs 1-2: the team news list of the home screen and the news detail. */
@RunWith(RobolectricTestRunner.class)
public class NewsListTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void homeNewsTabListsTheTeamNewsAndLoadsTheNextPageAtTheEnd() {
		HomeActivity home = NewsFlow.launch();
		NewsListFragment news = NewsFlow.fragment(home, NewsListFragment.class);
		CollectionInfo info = news.getCollectionInfo();
		StandIn.await(() -> info.getCollection() != null);
		assertEquals(5, info.getCollection().length());
		assertEquals(7, info.getRecords());

		ListView list = NewsFlow.list(news.getView(), R.id.list);
		list.setSelection(4);
		StandIn.await(() -> info.getCollection().length() == 7);
		assertEquals("Season preview", info.getCollection().optJSONObject(6).optString("news_title"));
	}
}
