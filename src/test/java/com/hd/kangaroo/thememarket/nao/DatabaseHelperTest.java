/*
 * Checks the topic table through the app's ORMLite DAO: a created row is found again by an eq
 * query on packageName, and an object carrying the same id updates that row in place.
 */
package com.hd.kangaroo.thememarket.nao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.hd.kangaroo.thememarket.bean.NDNewTopic;
import com.j256.ormlite.dao.Dao;

import com.hd.kangaroo.thememarket.AppState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

	@After
	public void closeHelper() throws Exception {
		AppState.reset();
	}

	@Test
	public void topicsAreReadBackByPackageAndUpdatedById() throws Exception {
		Dao<NDNewTopic, Integer> dao = DatabaseHelper.getHelper(RuntimeEnvironment.getApplication()).getNewslistDataDao();
		NDNewTopic topic = new NDNewTopic();
		topic.setTopicName("海洋主题");
		topic.setPackageName("com.hd.kangaroo.theme.ocean");
		topic.setUpdateTime("2026-12-10 09:30:00");
		dao.create(topic);

		NDNewTopic cached = dao.queryForFirst(dao.queryBuilder().where().eq("packageName", "com.hd.kangaroo.theme.ocean").prepare());
		assertEquals("海洋主题", cached.getTopicName());

		NDNewTopic fetched = new NDNewTopic();
		fetched.setPackageName("com.hd.kangaroo.theme.ocean");
		fetched.setUpdateTime("2026-12-14 08:00:00");
		fetched.setNew(false);
		// Copying the id makes update target the existing row; update returns the number of rows
		// changed, so 1 means exactly that row.
		fetched.setId(cached.get_id());
		assertEquals(1, dao.update(fetched));
		NDNewTopic row = dao.queryForId(cached.get_id());
		assertEquals("2026-12-14 08:00:00", row.getUpdateTime());
		assertFalse(row.isNew());
		// Still one row, so update changed the row instead of adding one.
		assertEquals(1, dao.countOf());
	}
}
