/*
 * End-to-end tests of the main screen under Robolectric against the shared StubServers server.
 * setUp rewrites the server's topics.tsv so the ocean row's update time is one hour ago, and
 * tearDown walks any started activity to destroy and then resets the app's singletons through
 * AppState. Each test starts MainActivity with start() and waits with await, which alternates
 * advancing the fake main looper with short real sleeps. Small helpers find the drawer layout, the
 * gallery child for a list position, a child's text and the path where an apk is expected on
 * external storage.
 */
package com.hd.kangaroo.thememarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.hd.kangaroo.thememarket.bean.NDNewTopic;
import com.hd.kangaroo.thememarket.nao.DatabaseHelper;
import com.hd.kangaroo.thememarket.util.RootData;
import com.hd.kangaroo.thememarket.widget.AutoViewSwitcher;
import com.hd.kangaroo.thememarket.widget.SlideOnePageGallery;
import com.hd.kangaroo.thememarket.widget.SlidingDrawerLayout;
import com.j256.ormlite.dao.Dao;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import stub.StubServer;
import stub.StubServers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1000dp-h800dp")
public class MainActivityTest {

	private StubServer server;
	/**
	 * Set only by start(), so tearDown skips the lifecycle calls in tests that never started an
	 * activity.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	/**
	 * Polled check; it may throw so reflective reads can run inside it.
	 */
	interface Condition { boolean holds() throws Exception; }

	/** Runs the main looper, as the device would, until the condition holds. */
	static void await(Condition condition) throws Exception {
		// The condition is checked before the deadline, so one that holds on entry returns at
		// once, and one that never holds fails with "timed out" after about 20 seconds.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Each round moves the looper's clock 200 ms, running timers and posts due by then,
			// and the 20 ms real sleep lets the app's own threads post back.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			Thread.sleep(20);
		}
	}

	@Before
	public void setUp() throws Exception {
		server = StubServers.get();
		// Mounted before every test so the app sees writable external storage from its first
		// frame.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The ocean theme was updated an hour ago on the server, so it counts as new.
		File topics = new File(StubServers.data(), "topics.tsv");
		// Group 1 keeps the ocean row's title and the two columns after it, and the next column
		// becomes the new stamp; a run at 10:00 writes 09:00 of the same day. The file stays
		// changed afterwards, and every setUp rewrites it.
		String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - 3600000));
		Files.write(topics.toPath(), new String(Files.readAllBytes(topics.toPath()), "UTF-8")
				.replaceFirst("(\t海洋主题\t[^\t]*\t[^\t]*\t)[^\t]*", "$1" + now).getBytes("UTF-8"));
	}

	@After
	public void tearDown() throws Exception {
		if (controller != null) {
			// pause, stop and destroy in that order take the screen through its full teardown,
			// which cancels its refresh timer as cachedThemeKeepsItsPicturesOffline checks.
			controller.pause().stop().destroy();
		}
		// Runs even when no activity was started, because dao() opens the database too.
		AppState.reset();
	}

	private Dao<NDNewTopic, Integer> dao() {
		// Goes through DatabaseHelper.getHelper on the current test application, so the test reads
		// and writes the same table as the app.
		return DatabaseHelper.getHelper(RuntimeEnvironment.getApplication()).getNewslistDataDao();
	}

	private void start() throws Exception {
		// setup takes the activity through create, start and resume, so its views exist when this
		// returns.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	private SlidingDrawerLayout layout() {
		return (SlidingDrawerLayout) activity.findViewById(R.id.layout);
	}

	private void awaitList() throws Exception {
		// Three is the server's full topic count, so this waits past any cached list until the
		// fetched one is in RootData.
		await(new Condition() { public boolean holds() { return RootData.getInstance().getNdNewTopicsList().size() == 3; } });
	}

	private void openDrawerWhenListed() throws Exception {
		awaitList();
		layout().getDrawer().open();
		// idle runs only what is due now, without moving the clock, so the drawer's open takes
		// effect before the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The shown thumbnail of the theme at this position. */
	private View thumbnail(int position) {
		SlideOnePageGallery gallery = (SlideOnePageGallery) activity.findViewById(R.id.gallery);
		// The gallery's children are only its laid-out items, so the position is shifted by the
		// first visible one; position 2 with first visible 1 is child 1.
		return gallery.getChildAt(position - gallery.getFirstVisiblePosition());
	}

	private String text(View item, int id) {
		return ((TextView) item.findViewById(id)).getText().toString();
	}

	private String localApk(String name) {
		// Where the app's downloads are expected: a themeLauncher folder on external storage.
		return Environment.getExternalStorageDirectory() + "/themeLauncher/" + name;
	}

	@Test
	public void themeListShowsCacheThenMergesTheFetchedList() throws Exception {
		// One cached row for the ocean package, marked not new, seeds the database so the first
		// frame can show it before any fetch.
		NDNewTopic cached = new NDNewTopic();
		cached.setTopicName("海洋主题(缓存)");
		cached.setPackageName("com.hd.kangaroo.theme.ocean");
		cached.setApk("http://127.0.0.1/apk/ocean.apk");
		cached.setUpdateTime("2026-12-01 00:00:00");
		cached.setNew(false);
		dao().create(cached);
		// Placing the forest apk where downloads go makes its button label differ from the ocean
		// one, which has no local file.
		new File(localApk("forest.apk")).getParentFile().mkdirs();
		Files.copy(new File("stubs/data/apk/forest.apk").toPath(), new File(localApk("forest.apk")).toPath());

		start();
		// Right after setup the list holds only the cached row, so the cache is shown before the
		// fetch returns.
		assertEquals(1, RootData.getInstance().getNdNewTopicsList().size());
		assertEquals("海洋主题(缓存)", RootData.getInstance().getNdNewTopicsList().get(0).getTopicName());

		awaitList();
		// A new or updated theme sways the handle until the drawer opens.
		assertNotNull(activity.findViewById(R.id.handle_btn).getAnimation());
		openDrawerWhenListed();
		assertNull(activity.findViewById(R.id.handle_btn).getAnimation());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.feedback).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.thumbnail_nonet).getVisibility());
		// The fetched title has replaced the cached one, and the one-hour-old stamp from setUp
		// makes the ocean thumbnail show its new tip.
		assertEquals("海洋主题", text(thumbnail(0), R.id.thumbnail_gallery_title));
		assertEquals(View.VISIBLE, thumbnail(0).findViewById(R.id.thumbnail_gallery_newtips).getVisibility());
		assertEquals("点击下载", text(thumbnail(0), R.id.thumbnail_gallery_download));
		assertEquals("森林主题", text(thumbnail(1), R.id.thumbnail_gallery_title));
		assertEquals(View.GONE, thumbnail(1).findViewById(R.id.thumbnail_gallery_newtips).getVisibility());
		assertEquals("应用主题", text(thumbnail(1), R.id.thumbnail_gallery_download));
		// Three rows in all: the cached ocean row was updated rather than duplicated, and the
		// other two were added.
		assertEquals(3, dao().countOf());

		// Seen: a tap opens the detail page and clears the mark; the next refresh keeps it seen.
		SlideOnePageGallery gallery = (SlideOnePageGallery) activity.findViewById(R.id.gallery);
		// performItemClick takes the gallery's item-click path without a touch; the started intent
		// carries the tapped list position as its position extra.
		gallery.performItemClick(thumbnail(0), 0, 0);
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(ThemeDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(0, detail.getIntExtra("position", -1));
		// With the network up, setting_net triggers a refresh; the wait needs both the in-memory
		// topic and its thumbnail to have lost the new mark, and the database row has to agree.
		activity.findViewById(R.id.setting_net).performClick();
		await(new Condition() { public boolean holds() {
			return RootData.getInstance().getNdNewTopicsList().get(0) != null && !RootData.getInstance().getNdNewTopicsList().get(0).isNew()
					&& thumbnail(0).findViewById(R.id.thumbnail_gallery_newtips).getVisibility() == View.GONE; } });
		List<NDNewTopic> ocean = dao().queryForEq("packageName", "com.hd.kangaroo.theme.ocean");
		assertEquals(1, ocean.size());
		assertFalse(ocean.get(0).isNew());
	}

	@Test
	public void noNetworkThenRetryThenSlowNetwork() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The original active network is kept so the retry below can restore it.
		NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network the app shows the no-network tip and the settings button instead
		// of a list.
		shadowOf(cm).setActiveNetworkInfo(null);
		start();
		final TextView tip = (TextView) activity.findViewById(R.id.nonet_tip);
		await(new Condition() { public boolean holds() { return tip.getVisibility() == View.VISIBLE; } });
		assertEquals("哎呀!你的网络好像被路过的喵星人关掉了!", tip.getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.setting_net).getVisibility());
		activity.findViewById(R.id.setting_net).performClick();
		// In that state setting_net opens the Wi-Fi settings; later the same button starts a
		// retry.
		assertEquals(android.provider.Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

		// The theme server answers no list: three tries fail and, with nothing cached, the slow tip shows.
		File topics = new File(StubServers.data(), "topics.tsv");
		File kept = new File(topics.getPath() + ".kept");
		// Moving topics.tsv aside leaves the server with no list to answer; the finally block puts
		// it back even when an assertion fails, since other tests share the file.
		Files.move(topics.toPath(), kept.toPath());
		try {
			shadowOf(cm).setActiveNetworkInfo(network);
			activity.findViewById(R.id.setting_net).performClick();
			// The progress bar shows at once on the retry, before any try has ended.
			assertEquals(View.VISIBLE, activity.findViewById(R.id.nonet_pb).getVisibility());
			await(new Condition() { public boolean holds() { return tip.getText().toString().startsWith("你的网速太慢了"); } });
			assertEquals(View.GONE, activity.findViewById(R.id.setting_net).getVisibility());
		} finally {
			Files.move(kept.toPath(), topics.toPath());
		}
		// With the file back, one more click fetches again and the list arrives normally.
		activity.findViewById(R.id.setting_net).performClick();
		openDrawerWhenListed();
		assertEquals(View.GONE, activity.findViewById(R.id.thumbnail_nonet).getVisibility());
	}

	@Test
	public void detailShowsTheTappedThemeAndCyclesItsPictures() throws Exception {
		start();
		openDrawerWhenListed();
		((SlideOnePageGallery) activity.findViewById(R.id.gallery)).performItemClick(thumbnail(1), 1, 1);
		// Tapping item 1, the forest theme, started an intent that is replayed here into a real
		// ThemeDetailActivity.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		ThemeDetailActivity detail = Robolectric.buildActivity(ThemeDetailActivity.class, intent).setup().get();
		final SlideOnePageGallery pages = (SlideOnePageGallery) detail.findViewById(R.id.detail_gallery);
		// The detail gallery selects its item only after layout, so the test waits for a selected
		// view before reading it.
		await(new Condition() { public boolean holds() { return pages.getSelectedView() != null; } });
		assertEquals(1, pages.getSelectedItemPosition());
		assertEquals("森林主题", text(pages.getSelectedView(), R.id.detail_gallery_title));
		final AutoViewSwitcher pictures = (AutoViewSwitcher) pages.getSelectedView().findViewById(R.id.detail_gallery_images);
		assertEquals(2, pictures.getViewList().size());
		final View first = pictures.getCurrentView();
		// A change of current view shows that the pictures advance on their own timer.
		await(new Condition() { public boolean holds() { return pictures.getCurrentView() != first; } });
		// Opening the detail page has cleared the forest row's new flag in the database.
		assertFalse(dao().queryForEq("packageName", "com.hd.kangaroo.theme.forest").get(0).isNew());
	}

	@Test
	public void cachedThemeKeepsItsPicturesOffline() throws Exception {
		start();
		awaitList();
		SlidingDrawerLayout destroyed = layout();
		// The first activity is destroyed here, not in tearDown, so its dead layout's timer can be
		// inspected.
		controller.pause().stop().destroy();
		// The destroyed screen's refresh timer is stopped, so it posts no more refreshes.
		Field timer = SlidingDrawerLayout.class.getDeclaredField("timer");
		timer.setAccessible(true);
		// java.util.Timer.schedule throws IllegalStateException once the timer is cancelled, so
		// reaching fail means the timer was still live.
		try {
			((Timer) timer.get(destroyed)).schedule(new TimerTask() { public void run() { } }, 0);
			fail();
		} catch (IllegalStateException e) {
		}
		// The database helper and image loader are reset while the topic rows stay in the database
		// file, so the second start has to read them from there.
		AppState.reset();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no network, all three topics must come from the cache and the pictures must still
		// cycle.
		shadowOf(cm).setActiveNetworkInfo(null);
		start();
		assertEquals(3, RootData.getInstance().getNdNewTopicsList().size());
		// Position 2 is passed directly, the same extra that a gallery tap sends.
		ThemeDetailActivity detail = Robolectric.buildActivity(ThemeDetailActivity.class,
				new Intent().putExtra("position", 2)).setup().get();
		final SlideOnePageGallery pages = (SlideOnePageGallery) detail.findViewById(R.id.detail_gallery);
		await(new Condition() { public boolean holds() { return pages.getSelectedView() != null; } });
		final AutoViewSwitcher pictures = (AutoViewSwitcher) pages.getSelectedView().findViewById(R.id.detail_gallery_images);
		assertEquals(2, pictures.getViewList().size());
		final View first = pictures.getCurrentView();
		await(new Condition() { public boolean holds() { return pictures.getCurrentView() != first; } });
	}

	@Test
	public void downloadThenInstallOrApply() throws Exception {
		// A broken earlier download of the sunset theme, and the forest theme installed.
		File broken = new File(localApk("sunset.apk"));
		broken.getParentFile().mkdirs();
		// A text file sits where the sunset download would go, so the app finds a local file that
		// is no apk.
		FileOutputStream out = new FileOutputStream(broken);
		out.write("not an apk".getBytes());
		out.close();
		PackageInfo forest = new PackageInfo();
		forest.packageName = "com.hd.kangaroo.theme.forest";
		ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		// Installing the forest package with a launcher activity lets the app find that theme and
		// start its main screen.
		packages.installPackage(forest);
		ComponentName forestMain = new ComponentName("com.hd.kangaroo.theme.forest", "com.hd.kangaroo.theme.forest.Main");
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		packages.addActivityIfNotPresent(forestMain);
		packages.addIntentFilterForActivity(forestMain, launcher);

		start();
		openDrawerWhenListed();
		final Button ocean = (Button) thumbnail(0).findViewById(R.id.thumbnail_gallery_download);
		assertEquals("点击下载", ocean.getText().toString());
		ocean.performClick();
		// The ocean click downloads from the server; the wait ends when the app starts its
		// installer intent.
		await(new Condition() { public boolean holds() { return shadowOf(activity).peekNextStartedActivity() != null; } });
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The installer intent points at the downloaded file under themeLauncher, and the button
		// label has changed once the file exists.
		assertEquals(new File(localApk("ocean.apk")).getAbsolutePath(), install.getData().getPath());
		assertEquals("应用主题", ocean.getText().toString());
		assertTrue(Files.readAllBytes(new File(localApk("ocean.apk")).toPath()).length > 0);

		((Button) thumbnail(2).findViewById(R.id.thumbnail_gallery_download)).performClick();
		// For the invalid sunset file the app shows a toast and deletes the file instead of
		// installing it.
		await(new Condition() { public boolean holds() { return "安装文件无效,请重新下载".equals(ShadowToast.getTextOfLatestToast()); } });
		assertFalse(new File(localApk("sunset.apk")).exists());

		Button forestButton = (Button) thumbnail(1).findViewById(R.id.thumbnail_gallery_download);
		assertEquals("应用主题", forestButton.getText().toString());
		forestButton.performClick();
		// The installed forest theme is started through its launcher component rather than
		// downloaded again.
		assertEquals(forestMain, shadowOf(activity).getNextStartedActivity().getComponent());
	}

	@Test
	public void feedbackIsSentAndListed() throws Exception {
		start();
		openDrawerWhenListed();
		// Feedback already on the shared server is counted first, since earlier tests may have
		// posted some.
		int sent = server.feedbacks().size();
		activity.findViewById(R.id.feedback).performClick();
		// An empty message is refused with a toast, and nothing is sent.
		activity.findViewById(R.id.feedback_content_send).performClick();
		assertEquals("请填写反馈内容", ShadowToast.getTextOfLatestToast());

		((EditText) activity.findViewById(R.id.feedback_content)).setText("希望有更多节日主题");
		activity.findViewById(R.id.feedback_content_send).performClick();
		final ListView replies = (ListView) activity.findViewById(R.id.feedback_reply_listview);
		// The reply list gains the user's message at once, before the server answers, and the
		// input is cleared.
		assertEquals(1, replies.getAdapter().getCount());
		await(new Condition() { public boolean holds() { return replies.getChildCount() == 1; } });
		assertEquals("希望有更多节日主题", text(replies.getChildAt(0), R.id.umeng_fb_reply_content));
		assertEquals(View.VISIBLE, replies.getChildAt(0).findViewById(R.id.fb_reply_user).getVisibility());
		assertEquals("", ((EditText) activity.findViewById(R.id.feedback_content)).getText().toString());
		final int before = sent;
		await(new Condition() { public boolean holds() { return server.feedbacks().size() == before + 1; } });
		assertEquals("希望有更多节日主题", server.feedbacks().get(before).get("feedBack"));

		// The next message goes out with the number that the first answer gave.
		final Field sno = SlidingDrawerLayout.class.getDeclaredField("userFeedbackSno");
		sno.setAccessible(true);
		// The server answers with its new feedback count, which the layout keeps in
		// userFeedbackSno; with 4 earlier entries the first message gets 5 and the second goes out
		// with feedSno 5.
		await(new Condition() { public boolean holds() throws Exception { return sno.getInt(layout()) == before + 1; } });
		// back leaves the reply list so the input can be used again.
		activity.findViewById(R.id.back).performClick();
		((EditText) activity.findViewById(R.id.feedback_content)).setText("图标再大一点");
		activity.findViewById(R.id.feedback_content_send).performClick();
		await(new Condition() { public boolean holds() { return server.feedbacks().size() == before + 2; } });
		assertEquals("图标再大一点", server.feedbacks().get(before + 1).get("feedBack"));
		assertEquals(String.valueOf(before + 1), server.feedbacks().get(before + 1).get("feedSno"));
	}
}
